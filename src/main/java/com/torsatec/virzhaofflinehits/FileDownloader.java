package com.torsatec.virzhaofflinehits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Fetches FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras.
 */
public class FileDownloader extends IntentService {

    /** URIs asked to stop. Filled on the main thread, since a download holds the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.torsatec.virzhaofflinehits.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelled.add(intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.FROM_URI");
        if ("com.torsatec.virzhaofflinehits.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A mark no download took was for a URI not downloading here; it is answered so the
            // cache does not keep the item queued.
            if (cancelled.remove(fromUri)) send("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        if (cancelled.remove(fromUri)) {
            send("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        send("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADING", intent);
        File file = new File(intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.torsatec.virzhaofflinehits.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + fromUri);
                return;
            }
            // The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.torsatec.virzhaofflinehits.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(type)) {
                    sendError(intent, "Unacceptable type " + type + " " + fromUri);
                    return;
                }
            }
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    if (cancelled.remove(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Twice a second at most: the platform drops notification updates that come
                    // faster.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        Intent progress = answer("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.PROGRESS", intent);
                        progress.putExtra("com.torsatec.virzhaofflinehits.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.torsatec.virzhaofflinehits.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (stopped) {
                file.delete();
                send("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.CANCELLED", intent);
            } else {
                send("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // A part file is no copy, so it goes.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** The event with the request's extras, so the cache finds its URI, path, cache file and autoplay intent. */
    private Intent answer(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer(action, request));
    }

    private void sendError(Intent request, String message) {
        Intent intent = answer("com.torsatec.virzhaofflinehits.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.torsatec.virzhaofflinehits.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
