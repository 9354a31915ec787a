package com.torsatec.virzhaofflinehits;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's items by the URI they are downloaded from. Methods are synchronized because the
 * screens' sync tasks, the cache's workers and the main thread all use the same map.
 */
public class AudioCacheMap {

    /** The service's marker for "no map"; nothing is ever stored in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told whether a file deleted for this map went. */
    public interface DeleteListener {
        void onDeleted(String fileName, String path, boolean didDelete);
    }

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fileName) {
        return items.containsKey(fileName);
    }

    /** The item, or an empty one when the file is not tracked. */
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fileName) {
        return getItem(fileName).state;
    }

    public synchronized boolean isDownloaded(String fileName) {
        return getItem(fileName).downloaded;
    }

    public synchronized String getPath(String fileName) {
        return getItem(fileName).path;
    }

    public synchronized void setPath(String fileName, String path) {
        track(fileName).path = path;
    }

    public synchronized void setDownloaded(String fileName, boolean downloaded) {
        track(fileName).downloaded = downloaded;
    }

    public synchronized void setProgress(String fileName, int progress) {
        track(fileName).progress = progress;
    }

    /** Only a real change reaches statusListener, since each one marks the cache for saving. */
    public synchronized void setState(String fileName, CacheItem.CacheState state) {
        CacheItem item = track(fileName);
        if (item.state == state) return;
        item.state = state;
        if (statusListener != null) statusListener.onStatusChanged(fileName, state);
    }

    /** Where downloads are kept: the app's own files, which need no storage permission. */
    public String getDirectory() {
        Context context = AppContext.get();
        if (context == null) return "";
        return new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * The path a download of the URI goes to. The hash keeps URIs that end in the same file name
     * apart, and the same URI always gets the same path, whichever map asks.
     */
    public String makePath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        name = Integer.toHexString(fileName.hashCode()) + (name != null ? "_" + name.replace('/', '_') : "");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Adds the other map's items; where both hold a URI, this map's item stays unless only the other's is downloaded. */
    public void mergeFrom(AudioCacheMap other) {
        CacheItem[] theirs;
        // Copied first, so the two maps are never locked at once.
        synchronized (other) {
            theirs = other.items.values().toArray(new CacheItem[0]);
        }
        synchronized (this) {
            for (CacheItem item : theirs) {
                CacheItem mine = items.get(item.fileName);
                if (mine == null || (item.downloaded && !mine.downloaded)) items.put(item.fileName, item);
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Reads what writeTo wrote into a map with no listeners; the service attaches its own. */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            map.items.put(item.fileName, item);
        }
        return map;
    }

    private CacheItem track(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem(fileName);
            items.put(item.fileName, item);
        }
        return item;
    }
}
