package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, adds the copy to the media store and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET when done, ERROR when the track could not be copied or
 * set.
 */
public class SetRingtoneService extends IntentService {
    private static final String ACTION_RINGTONE_SET = "com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.torsatec.virzhaofflinehits.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_ITEM");
        if (item == null) {
            return;
        }
        setSound(this, item.uri, item.title, item.isAsset(),
                intent.getStringExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.AUDIO_FOLDER"),
                intent.getIntExtra("com.torsatec.virzhaofflinehits.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * @param uri    the track's file: a name under the assets' folder when asset is true, else a
     *               path or file: URI
     * @param title  the title the media store shows, the file name when null or empty
     * @param folder the bundled tracks' folder under assets
     * @param type   RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    static void setSound(Context context, String uri, String title, boolean asset, String folder, int type) {
        boolean set = false;
        try {
            File file = copyToSharedStorage(context, uri, asset, folder, type);
            Uri soundUri = addToMediaStore(context, file, title, type);
            if (soundUri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(context, type, soundUri);
                set = true;
            }
        } catch (IOException e) {
            // Unreadable track or no room in shared storage: reported as ERROR below.
        } catch (SecurityException e) {
            // Changing the system's sound settings was not allowed: reported as ERROR below.
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR));
    }

    private static File copyToSharedStorage(Context context, String uri, boolean asset, String folder, int type)
            throws IOException {
        if (uri == null || uri.length() == 0) {
            throw new IOException("No track");
        }
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
        InputStream in = null;
        OutputStream out = null;
        try {
            if (asset) {
                in = context.getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
            } else {
                Uri parsed = Uri.parse(uri);
                // Only a file on the device can be copied; a remote address has no local copy here.
                if (parsed.getScheme() != null && !"file".equals(parsed.getScheme())) {
                    throw new IOException("Not a local file: " + uri);
                }
                in = new FileInputStream(parsed.getPath());
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    private static Uri addToMediaStore(Context context, File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        ContentResolver resolver = context.getContentResolver();
        // A copy set before is in the store already: its entry is updated, since the store takes
        // each file once.
        Uri soundUri = null;
        Cursor cursor = resolver.query(contentUri, new String[] {MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[] {path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
            }
            cursor.close();
        }
        if (soundUri != null) {
            resolver.update(soundUri, values, null, null);
            return soundUri;
        }
        return resolver.insert(contentUri, values);
    }
}
