/*
 * doInBackground turns the stream URL into a /7.html address and reads that page up to a size
 * limit. It hands the text to StreamMetadata.parse. onPostExecute then delivers the result,
 * putting the empty value in place of null, so the listener never receives null.
 */
package com.obmerel.nagamatbasimalkarbalay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station statistics from its Shoutcast server's /7.html page, at the
 * stream URL's scheme, host and port. The listener gets StreamMetadata.empty() when the station
 * can't be reached or answers with something else.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Reading stops once the page holds this many bytes. The last 4096-byte read can carry it to
     * at most 16384 + 4095 = 20479 bytes.
     */
    private static final int MAX_PAGE_BYTES = 16384;

    /**
     * Called on the main thread with the station's statistics.
     */
    public interface MetadataListener {
        void onMetadata(StreamMetadata metadata);
    }

    private final MetadataListener listener;

    public MetadataFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // A call with no argument, or a null one, gives the empty metadata without touching the
        // network.
        final String streamUrl = params != null && params.length > 0 ? params[0] : null;
        if (streamUrl == null) {
            return StreamMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(streamUrl);
            final URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer 7.html to browsers only
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200, even another 2xx, counts as no statistics.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int n;
            // isCancelled is checked before each read, so a cancelled task stops reading and
            // parses what it already has.
            while (!isCancelled() && page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                page.write(buffer, 0, n);
            }
            in.close();
            return StreamMetadata.parse(page.toString("UTF-8"));
        } catch (IOException e) {
            // A MalformedURLException from a bad stream URL is an IOException and lands here too.
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (listener != null) {
            listener.onMetadata(metadata != null ? metadata : StreamMetadata.empty());
        }
    }
}
