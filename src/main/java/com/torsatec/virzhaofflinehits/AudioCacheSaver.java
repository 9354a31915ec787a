package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and answers
 * SAVED, CANCELLED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so the platform stops the app unless this goes to
        // the foreground at once. The channel is the one the cache service made; the id is this
        // service's own, so ending it leaves the download notification alone.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            // The map left the registry after the save was asked for: there is nothing to write.
            result = "com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.CANCELLED";
        } else {
            try (OutputStream out = new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
                map.writeTo(out);
                result = "com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                result = "com.torsatec.virzhaofflinehits.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.torsatec.virzhaofflinehits.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
