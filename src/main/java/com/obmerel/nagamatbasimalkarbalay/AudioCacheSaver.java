/*
 * Writes one named audio cache map to the app's files as a foreground IntentService, then reports
 * the outcome by local broadcast. The map is looked up in AudioCacheService's table by the same
 * FILENAME it is saved under. If no map is registered under that name, the save reports ERROR.
 * onDestroy sets a volatile cancelled flag, which is checked before the write starts.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to that file of the app's files and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME. It is started with startForegroundService, so it shows
 * a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // set when the service is stopped while a save waits or runs
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, in the "audio_cache" channel that
     * AudioCacheService creates before it starts them.
     */
    static Notification getForegroundNotification(Context context) {
        // The saver and the updater both post this notification under the same id, so the second
        // one replaces the first.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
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
        // startForeground runs before super queues the intent, which is as early as the service
        // can answer the startForegroundService call that started it.
        startForeground(R.id.audio_cache_save_notification, getForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        String filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);

        String result;
        // A name with no registered map is reported as ERROR, the same word used for a failed
        // write.
        if (null == cache) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        // The result word completes the action, for example "...AudioCacheSaver.broadcast.SAVED".
        Intent resultIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(resultIntent);
    }
}
