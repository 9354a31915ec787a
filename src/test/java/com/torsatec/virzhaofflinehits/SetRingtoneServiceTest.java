/*
 * Checks a ringtone service against a small media-store provider registered under the media
 * store's authority. One test runs the service twice on a bundled track, then checks the copied
 * file, the single media-store row, the default notification sound and the broadcasts. The other
 * checks that a remote URL with no local copy ends in an error. setUp gives each test a fresh
 * provider and a local receiver. The tests read the outcome from the provider's rows and from the
 * list of received action names, after idling the main looper.
 */
package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /** The device's media store as an app targeting API 28 sees it: rows by file path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows are kept in insert order, and a row's id is its position plus one; since delete
         * removes nothing, ids never shift.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The returned id is the new size, so the first insert gets id 1, which the first test
            // expects at the end of the default notification URI.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the selection and matches only the DATA column against the first argument,
            // so the path must come as args[0]; each match yields its 1-based id, and no match
            // yields an empty cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID});
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getAsString(MediaStore.MediaColumns.DATA).equals(args[0])) {
                    cursor.addRow(new Object[] {i + 1});
                }
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // The id parsed from the URI maps back to its row through the same id-minus-one rule,
            // and the new values replace that row wholesale.
            rows.set((int) ContentUris.parseId(uri) - 1, values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes nothing and reports zero rows, which keeps every id tied to its position.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public boolean onCreate() {
            return true;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY, so the service's resolver calls on media store
        // URIs reach this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR");
        // Records each action in arrival order; the tests look entries up by index.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void copiesTheTrackToNotificationsAndMakesItTheDefaultNotificationSoundOnce() throws Exception {
        // A bundled track, as a screen sends it.
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM",
                        new AudioItem("track1.wav", "Chime", "", AudioItem.TrackType.FILE))
                .putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER", "Audio530189")
                .putExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        // Handled twice on the test thread: a single expected row means the repeat run finds the
        // copy's row by path and updates it instead of inserting.
        service.onHandleIntent(intent);
        service.onHandleIntent(intent);
        // Runs work posted to the main looper, such as queued local broadcasts, before the checks
        // read the recorded actions.
        ScreenHost.idle();

        byte[] data = context.getAssets().open("Audio530189/track1.wav").readAllBytes();
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        assertEquals(1, mediaStore.rows.size());
        ContentValues row = mediaStore.rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Chime", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        // With one row inserted, the default notification sound is the audio content URI for the
        // copy's path with id 1 appended, while the ringtone default stays unset.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()) + "/1",
                String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION)));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // Index 1 holds the second run's broadcast, so the repeat run also reports success.
        assertEquals("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET", broadcasts.get(1));
    }

    @Test
    public void aRemoteTrackWithNoLocalCopyIsAnError() {
        // A remote URL goes straight to setSound; no server is started at that address.
        SetRingtoneService.setSound(context, "http://127.0.0.1/song.mp3", "Song", false, null,
                RingtoneManager.TYPE_RINGTONE);
        ScreenHost.idle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // The first recorded action is the error, and no ringtone default was written.
        assertEquals("com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR", broadcasts.get(0));
    }
}
