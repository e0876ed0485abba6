/*
 * Fetches the title, artist and similar tags of a packaged audio track off the main thread. It
 * hands the four results to a listener on the main thread. doInBackground points a
 * MediaMetadataRetriever at the slice of the APK that the asset descriptor describes. readTags
 * collects the tags into a four-element array. onPostExecute spreads that array over the
 * listener's four arguments.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the APK's assets. The descriptor handed to execute is
 * closed once read. A track that can't be read is reported with no tags.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final GetTrackInfoListener listener;

    public AssetTrackInfoTask(GetTrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... params) {
        // A call with no descriptor, or a null one, yields four null tags rather than an error.
        final AssetFileDescriptor afd = params != null && params.length > 0 ? params[0] : null;
        if (afd == null) {
            return new String[4];
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select just this asset inside the packaged file, so the
            // retriever does not read the whole APK.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            release(retriever);
            return new String[4];
        } finally {
            // The finally block closes the descriptor on every path, whether the tags were read or
            // the read failed.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        if (listener != null) {
            // The array always has four slots, because both the failure paths and readTags supply
            // them; each slot goes to the listener in order.
            listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
        }
    }
}
