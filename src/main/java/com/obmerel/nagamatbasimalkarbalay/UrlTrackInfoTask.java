/*
 * AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread, and it
 * skips onPostExecute for a cancelled task. The URL is passed as the first execute parameter.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URL. A track that can't be read is reported with no tags.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, String[]> {
    private final GetTrackInfoListener listener;

    public UrlTrackInfoTask(GetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Only the first parameter is used. None, or a null one, gives four null tags without
        // creating a retriever.
        final String url = params != null && params.length > 0 ? params[0] : null;
        if (url == null) {
            return new String[4];
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // the form with headers is the one that accepts network URLs
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return new String[4];
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // tags always has four entries here, so indexes 0 to 3 always exist.
        if (listener != null) {
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
