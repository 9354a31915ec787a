package com.torsatec.virzhaofflinehits;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current index and the order they play in. The id looks like
 * "Audio530190/playlist_..."; its part before the last '/' is the assets folder of the bundled
 * files.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** The screens build their playlists from their resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** MANUAL is the user's next; AUTOMATIC is the player's at the end of a track. */
    public enum TrackAdvance {
        MANUAL,
        AUTOMATIC
    }

    public final String id;
    public final String folder;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String category;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    // Item indexes in the order they play while shuffled.
    private final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = 0;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.folder = folderOf(id);
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    private static String folderOf(String id) {
        int slash = (id != null) ? id.lastIndexOf('/') : -1;
        return (slash > 0) ? id.substring(0, slash) : "";
    }

    private static String assetPath(String folder, String name) {
        return (folder.length() > 0) ? folder + "/" + name : name;
    }

    /**
     * The path in the assets of a bundled file of this playlist.
     */
    String assetPath(String name) {
        return assetPath(folder, name);
    }

    /**
     * True when an entry of the arrays is a playlist file, so the tracks are known only after
     * PlaylistExpander.expand has read it.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("playlist".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the same id, whether or not the same object.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same object, so changes to one show in the other.
     */
    public boolean isEqualTo(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /**
     * Makes a new play order for shuffle mode.
     */
    public void shuffle() {
        Collections.shuffle(order);
    }

    // The current index's place in the play order, and the item index at a place.
    private int position() {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order; past the last only when repeating all tracks. At the
     * end of a track repeated alone the index stays. False when there is no next track.
     */
    public boolean next(TrackAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first only when repeating all tracks.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * A playlist saved as JSON in the app's files: a first line with the time it was written, so a
     * manager can reject a stale file before reading the rest, and a second line with the playlist.
     * The state lets another thread cancel a read and shows whether the job failed.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState {
            QUEUED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile PlaylistFileState state = PlaylistFileState.QUEUED;
        public long timestamp;
        private final Playlist playlist;
        private String filename;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == PlaylistFileState.QUEUED;
        }

        public boolean isRunning() {
            return state == PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean hasError() {
            return state == PlaylistFileState.FAILED;
        }

        // A cancel set from another thread is never overwritten.
        private void setState(PlaylistFileState newState) {
            if (state != PlaylistFileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the time the file was written into timestamp.
         */
        public void load(Context context, String filename) throws IOException {
            this.filename = filename;
            JSONObject header = readLine(context, 0);
            if (header != null) {
                timestamp = header.optLong("timestamp");
            }
        }

        /**
         * Reads the playlist of the file load opened; null if cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            JSONObject json = readLine(context, 1);
            if (json == null) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.valueOf(item.getString("type"))));
                }
                Playlist result = new Playlist(json.optString("id", null), items);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.artwork = json.optString("artwork", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                return result;
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }

        private JSONObject readLine(Context context, int lineIndex) throws IOException {
            if (isCancelled()) {
                return null;
            }
            setState(PlaylistFileState.RUNNING);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                try {
                    String line = reader.readLine();
                    for (int i = 0; i < lineIndex && line != null; i++) {
                        line = reader.readLine();
                    }
                    if (line == null) {
                        throw new EOFException(filename);
                    }
                    JSONObject json = new JSONObject(line);
                    setState(PlaylistFileState.DONE);
                    return json;
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            setState(PlaylistFileState.RUNNING);
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", System.currentTimeMillis());
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                }
                json.put("items", items);
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(header + "\n" + json + "\n");
                } finally {
                    writer.close();
                }
                setState(PlaylistFileState.DONE);
            } catch (IOException e) {
                setState(PlaylistFileState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(PlaylistFileState.FAILED);
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from a screen's four resource arrays (files, titles, descriptions, types).
     * An entry of type "file" or "stream" is a track; one of type "playlist" is an M3U, bundled in
     * the playlist's folder or over HTTP, whose tracks expand replaces it with. The managers run
     * expand on their worker thread, and cancel stops it from the main thread.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String description;
        public String artwork;
        public String author;
        public String category;
        public PlaylistSource source;
        public String ownerClassName;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.PlaylistFileState state = PlaylistFile.PlaylistFileState.QUEUED;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        public PlaylistExpander(Context context, String id, String title) {
            this(context);
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == PlaylistFile.PlaylistFileState.QUEUED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.PlaylistFileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.PlaylistFileState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.PlaylistFileState.CANCELLED;
        }

        private void setState(PlaylistFile.PlaylistFileState newState) {
            if (state != PlaylistFile.PlaylistFileState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Adds the tracks of the four arrays; the screens call it only for arrays that are not
         * expandable, so nothing is read from the network on their thread.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * A playlist file that cannot be read fails the whole expansion, so no playlist with
         * missing tracks is saved.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            setState(PlaylistFile.PlaylistFileState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    if ("playlist".equals(trackTypes[i])) {
                        addPlaylistFile(files[i], descriptions[i]);
                    } else {
                        AudioItem.TrackType type = "stream".equals(trackTypes[i]) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                setState(PlaylistFile.PlaylistFileState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistFile.PlaylistFileState.FAILED);
            }
            return this;
        }

        /**
         * An M3U's entries are files: names beside it, or URLs. An #EXTINF line gives the next
         * entry's title; without one the entry's name is its title.
         */
        private void addPlaylistFile(String file, String description) throws IOException {
            boolean remote = new AudioItem(file, null, null, AudioItem.TrackType.FILE).isRemote();
            InputStream input = remote ? new URL(file).openStream() : context.getAssets().open(assetPath(folderOf(id), file));
            BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            try {
                String title = null;
                for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = (comma >= 0) ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Names in a remote M3U are relative to its URL.
                        String uri = remote ? new URL(new URL(file), line).toString() : line;
                        items.add(new AudioItem(uri, (title != null) ? title : line, description, AudioItem.TrackType.FILE));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistFile.PlaylistFileState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.category = category;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
