/*
 * Subclasses read in doInBackground and then call readTags. Its array holds title, artist, album
 * and year at indexes 0 to 3, the order onTrackInfo takes them in. release wraps the retriever's
 * checked IOException so callers don't have to handle it.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks behind the track info dialog. The activity keeps the running one
 * so that it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the tags read from a track. Each one is null when the track has no such tag or
     * could not be read.
     */
    public interface GetTrackInfoListener {
        void onTrackInfo(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set, then
     * releases it. The result always holds four entries.
     */
    static String[] readTags(final MediaMetadataRetriever retriever) {
        final String[] tags = new String[4];
        // A null retriever yields four nulls.
        if (retriever != null) {
            tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The release comes after all four reads, so the caller may not use the retriever once
            // readTags returns.
            release(retriever);
        }
        return tags;
    }

    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // The failure is only printed, so the tags already read are still returned.
            e.printStackTrace();
        }
    }
}
