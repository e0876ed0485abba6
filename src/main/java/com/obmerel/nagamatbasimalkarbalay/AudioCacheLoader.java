/*
 * Loads a saved audio cache map on an IntentService worker thread. Each FILENAME is read through
 * AudioCacheMap.load. A successful map is put into AudioCacheService's table before a local
 * broadcast reports the outcome, so the receiver can fetch it by name. MERGE_AND_DELETE is copied
 * from the request to the result untouched; what it does is up to the receiver. onDestroy runs on
 * the main thread and sets the volatile cancelled flag, which the worker checks once the file has
 * been read.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files, registers the map with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and MERGE_AND_DELETE to AudioCacheService's AudioCacheLoaderReceiver.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // set when the service is stopped while a load runs
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        // The name given to super names the worker thread on which IntentService runs the intents
        // one at a time.
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load that is still in progress sees this flag. A map read after the service is
        // stopped is then dropped rather than registered.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");

        String result;
        // FileNotFoundException is caught before the broader IOException, so a file that was never
        // saved is told apart from one that could not be read.
        try {
            AudioCacheMap cache = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // registered before the broadcast, because the receiver takes it from the table
                AudioCacheService.putCache(filename, cache);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        // The result word becomes the end of the broadcast action. A failed load, for example,
        // sends "...AudioCacheLoader.broadcast.ERROR".
        Intent resultIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast." + result);
        // The DEFAULT category is added, so only receivers whose filter lists that category match
        // this broadcast.
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE", false));
        broadcastManager.sendBroadcast(resultIntent);
    }
}
