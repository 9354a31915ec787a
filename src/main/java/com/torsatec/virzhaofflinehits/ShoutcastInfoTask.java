package com.torsatec.virzhaofflinehits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page at its server's root. The page body is one
 * comma list: current listeners, status, peak listeners, max listeners, unique listeners,
 * bitrate, song title (the title may itself hold commas).
 */
final class ShoutcastInfoTask extends AsyncLoader<String, TrackMetadata> {

    interface ResultCallback {
        /** The status read, or null after onError. */
        void onResult(TrackMetadata metadata);

        /**
         * The stream uri as given, with -1 when the page could not be fetched (no connection, no
         * such page, a read failure) or -3 when the page holds no status list.
         */
        void onError(String uri, int code);
    }

    private final ResultCallback callback;
    private String uri;
    private int error;

    ShoutcastInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        uri = uris[0];
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            // SHOUTcast servers answer 7.html only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A silent server would otherwise keep the loading dialog up for good.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                in.close();
                page = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = -1;
            return null;
        }
        // The list is the page's only text once the tags are gone.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length == 7) {
            try {
                return new TrackMetadata(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                        Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                        Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
            } catch (NumberFormatException e) {
                // Not a status list after all.
            }
        }
        error = -3;
        return null;
    }

    // Not called for a cancelled load, so a cancelled load reports nothing.
    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            callback.onError(uri, error);
        }
        callback.onResult(metadata);
    }
}
