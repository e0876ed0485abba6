/*
 * Records a finished download in a named audio cache as a foreground IntentService, then reports
 * the outcome by local broadcast. It prefers the map that AudioCacheService holds for the file, so
 * that map sees the change. Otherwise it loads the file, or starts an empty map when the file does
 * not exist yet, and in every case saves the file afterwards. The broadcast returns KEY, PATH,
 * AUTOPLAY and the PendingIntent whatever the result, so the receiver can still act on the
 * request.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that belongs to another cache file than the current one: SET_DOWNLOADED
 * marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves that file, then
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or CANCELLED or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // set when the service is stopped while an update waits or runs
    private volatile boolean cancelled;

    /**
     * The name given to super names the worker thread that handles one update after another.
     */
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // It reuses the saver's notification and id, so only one cache notification is shown at a
        // time.
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent after a restart, is ignored without a broadcast.
        if (null == intent || !"com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY");
        String path = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.PATH");

        String result;
        try {
            // the map in use for that file, else the file itself, else a new map
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (null == cache) {
                try {
                    // This map is read fresh and belongs to nobody else, so saving it below only
                    // changes the file.
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // The flag is read before any change, so a cancelled update leaves both the map and
            // the file untouched.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                // The path and pinned flag are set before the status. The status listener then
                // already sees a complete, downloaded entry.
                cache.setPath(key, path);
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // The save runs even when the map is the shared one, so the file is up to date
                // without waiting for AudioCacheSaver.
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        // It is null when the request carried no autoplay intent, and it is passed on as it came.
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT");
        // The result word completes the action, for example
        // "...AudioCacheUpdater.broadcast.CANCELLED".
        Intent resultIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY", key);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PATH", path);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false));
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT", autoplayIntent);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
