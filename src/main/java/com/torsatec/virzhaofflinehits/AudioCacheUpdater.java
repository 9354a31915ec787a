package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the service's current one, and answers SAVED, CANCELLED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the platform stops the app unless this goes to
        // the foreground at once. The channel is the one the cache service made; the id is this
        // service's own, so ending it leaves the download notification alone.
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.KEY");
        String result;
        try {
            // A map still registered under the name is newer than its file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) map = read(filename);
            if (map == null) {
                // The file is gone, merged into another one: there is nothing to mark.
                result = "com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setPath(key, intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.PATH"));
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                    map.writeTo(out);
                }
                result = "com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException e) {
            result = "com.torsatec.virzhaofflinehits.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back: KEY, PATH and the autoplay ones the service acts on.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
            return AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
