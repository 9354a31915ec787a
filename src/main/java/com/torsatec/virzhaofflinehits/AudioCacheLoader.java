package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME, registers the map under that name with AudioCacheService,
 * and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FILENAME");
        String result;
        try (InputStream in = new BufferedInputStream(openFileInput(filename))) {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(in));
            result = "com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.torsatec.virzhaofflinehits.AudioCacheLoader.broadcast.ERROR";
        }
        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go back: FILENAME, and MERGE_AND_DELETE, which tells the service to
        // merge this map into its current one rather than switch to it.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
