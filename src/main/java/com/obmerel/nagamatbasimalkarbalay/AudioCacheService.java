/*
 * Keeps an in-memory AudioCacheMap of downloaded audio items and coordinates four helper services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater). It starts them with
 * intents and hears their replies as local broadcasts. Requests arrive either as onStartCommand
 * actions or as calls on the bound AudioCacheManager methods, and each one changes item state in
 * cacheMap; internalStatusListener rebroadcasts those changes and stamps lastChangeTime. A
 * download counter keeps the service in the foreground with a progress notification, and replies
 * for pending downloads lower it, saving the cache if it changed and leaving the foreground at
 * zero. Cache maps are handed to the helper services through a static map keyed by cache file
 * name, and savingFilename and loadingFilename let replies for other saves or loads be ignored.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The binder from onBind wraps this instance, so bound clients reach the same enqueueDownload,
 * deleteItem and item accessors that onStartCommand dispatches to. LocalBroadcastManager delivers
 * to the inner receivers on the main thread, which is also the thread onStartCommand runs on, so
 * those paths update the counters and file name fields from a single thread.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * This field is declared before cacheMap, and Java runs field initialisers in textual order,
     * so the AudioCacheMap built at the cacheMap field already receives a non-null listener.
     * Moving this below cacheMap would hand null to that constructor. The same listener is
     * reattached in switchCache and in the merge path of the loader receiver, whenever another map
     * becomes current.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onItemDeleted(String fromUri, String path, boolean success) {
            // On failure the ERROR broadcast carries the uri under the FILE extra and a message
            // formatted with the path, the same shape that deleteItem produces when its own delete
            // fails.
            if (success) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * This is the size argument for every AudioCacheMap constructed in this class: the field
     * initialiser, onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    // caches shared with the saver and loader services, keyed by file name
    private static Map<String, AudioCacheMap> caches;

    String currentFilename = "";
    /**
     * Only the delete listener can be attached at this point. internalStatusListener is declared
     * further down and is still null while this initialiser runs, so onCreate attaches it
     * afterwards.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private String savingFilename;
    private String loadingFilename;
    /**
     * This field is only read and cleared in this class. When it is non-empty as a save ends, the
     * saver receiver starts a load for that name, and startLoad clears it once that name is being
     * loaded.
     */
    private String queuedFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The count is used only as a threshold. When it drops to zero or below it is reset to zero,
     * saveIfChanged runs (in the receiver paths) and stopForeground(true) removes the
     * notification.
     */
    private int activeDownloads;

    // marks the cache as changed and broadcasts every status change of an item
    private StatusListener internalStatusListener = new StatusListener() {
        // This runs for each status change that cacheMap reports while this listener is attached
        // (from onCreate, switchCache or the merge path). The state goes out by enum name, so a
        // READY change is broadcast with the STATUS extra set to "READY" and the uri in the FILE
        // extra.
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // Stamping the time here is what makes hasUnsavedChanges true, so any reported status
            // change leads saveIfChanged to start a save the next time it runs.
            lastChangeTime = System.currentTimeMillis();

            Intent statusIntent = new Intent();
            statusIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.STATUS", state.name());
            statusIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);

            // The local broadcast is sent first, then the optional external listener is told.
            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, state);
            }
        }
    };

    private StatusListener externalListener;

    // broadcast manager
    LocalBroadcastManager broadcastManager;

    /**
     * Built once and reused. Every setContentText or setProgress call changes this shared builder,
     * so a value set for one notification carries into later builds until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * This set is null whenever it is empty: addPending creates it, and each removal path sets it
     * back to null once the last uri leaves. isPending treats null as "nothing pending".
     */
    private Set<String> pendingDownloads;

    /**
     * Set in onCreate. It creates the notification channel on newer platforms and posts the
     * progress updates that replace the foreground notification.
     */
    private NotificationManager notificationManager;

    /**
     * Every call counts one more active download. Receivers, and enqueueDownload when it hands
     * nothing to the downloader, decrement the count, clamp it at zero, and leave foreground when
     * it reaches zero.
     */
    private void showForeground(Notification foregroundNotification) {
        ++activeDownloads;
        // The id matches the one used by notificationManager.notify in the PROGRESS branch, so
        // progress updates replace this foreground notification rather than adding a second one.
        startForeground(R.id.audio_download_notification, foregroundNotification);
    }

    /**
     * A null or empty filename is ignored, and a null cache removes the entry rather than storing
     * it. This matters because ConcurrentHashMap rejects null keys and values. The map is created
     * on first use because it is static and outlives any single service instance.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (null != cache) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }


    /**
     * The flag is read from the private preferences file "AudioCacheService" under "notfound_"
     * plus the name, defaulting to false, and markNotFound is the writer. For example, after
     * markNotFound(ctx, "b"), isNotFound(ctx, "b") returns true. An empty name returns false
     * without reading, and the name must not be null because length() is called on it first.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sp) {
                return sp.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * A save is skipped while one for the same name is still in flight, judged by savingFilename,
     * which the saver replies clear. savingStartTime is recorded so that SAVED can copy it into
     * lastSaveTime. Example: a change at t=100 and a save started at t=200 give lastSaveTime=200
     * on SAVED, so nothing is unsaved; a change at t=250 during that save leaves 250 > 200, so the
     * cache still counts as changed.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (null != filename && filename.length() > 0 && null != cache) {
            if (!filename.equals(savingFilename)) {
                Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cache is registered before the saver is started, so it is already in the
                // static map when that service is started and looks it up by the FILENAME extra
                // through getCache.
                putCache(filename, cache);
                saveIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                // ContextCompat.startForegroundService uses startForegroundService on API 26 and
                // later, where the started service is expected to call startForeground soon after
                // starting.
                ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCache has created the map, and
     * for names never registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return (null != filename && filename.length() > 0 && null != caches) ? caches.get(filename) : null;
    }

    /**
     * apply() writes the preference asynchronously, but the in-memory value is visible to
     * isNotFound right away. A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sp) {
                SharedPreferences.Editor spEditor = sp.edit();
                if (null != spEditor) {
                    spEditor.putBoolean("notfound_" + filename, true);
                    spEditor.apply();
                }
            }
        }
    }

    /**
     * This is set only when a matching SAVED reply arrives, and then to savingStartTime rather
     * than to the reply time, so changes made while the save ran still count as unsaved.
     */
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * Stamped by status changes and by loads that merge or switch maps. Comparing it against
     * lastSaveTime is the service's whole notion of "dirty".
     */
    private long lastChangeTime;

    /**
     * Runs from onDestroy and when the download counter reaches zero. The data is written to
     * currentFilename, and startSaving does nothing while that name is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    /**
     * Both times start at zero, so a fresh instance reports no unsaved changes until the first
     * status change or load stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate registers on API 26 and later.
     * Ongoing and only-alert-once let the repeated progress rebuilds update the notification
     * quietly.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A duplicate uri is kept once by the set, so the add made in enqueueDownload and the second
     * add made when the DOWNLOADING reply arrives still leave a single entry.
     */
    private void addPending(String fromUri) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * The current cacheMap is saved under whatever name is given, so a name other than
     * currentFilename writes the current data under that name.
     */
    final void save(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * These delegating setters, like the getters below, quietly do nothing once onDestroy has set
     * cacheMap to null.
     */
    public final void setItemIndex(String fromUri, int index) {
        if (null != cacheMap) {
            cacheMap.setIndex(fromUri, index);
        }
    }

    public final void setItemStatusAt(String fromUri, int index, CacheItem.CacheState state) {
        if (null != cacheMap) {
            cacheMap.setStatusAt(fromUri, index, state);
        }
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState state) {
        if (null != cacheMap) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    /**
     * Sent both for downloads that belong to the current cache and for updater SAVED replies about
     * other cache files.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Example with moveData true and the current map A: if "b" is already registered, it gets this
     * service's listeners, A's data is merged into it, and it becomes current. If "b" is not
     * registered, a new empty map is registered under "b" and a load is started; the LOADED reply
     * for "b" later calls switchCache again with the same name.
     */
    final void switchCache(String filename, boolean moveData) {
        AudioCacheMap cache = getCache(filename);
        if (null == cache) {
            // no cache for this file yet: start with an empty one and load it
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            // The constructor only takes the delete listener, so the status listener is set by
            // hand; without it this map's changes would neither broadcast nor mark the cache
            // dirty.
            cacheMap.statusListener = internalStatusListener;

            putCache(filename, cacheMap);
            startLoad(filename);
        } else {
            // A map taken from the static map may have been made without this service's listeners,
            // so both are set before it becomes current.
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;
            // The identity check keeps a map from being merged into itself when switching to the
            // file that is already current.
            if (moveData && null != cacheMap && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;

        }
        // This is set last in both branches. Downloads started afterwards carry this name as
        // AUDIO_CACHE_FILENAME, and the receiver compares it to decide whether a reply is current.
        currentFilename = filename;
    }

    /**
     * Queues a download unless it is already pending or the file is already cached.
     *
     * @param fromUri   Uri to download
     * @param overwrite download again even if the file is cached
     * @param autoplay  whether the autoplay intent is sent after the download
     * @param intent    intent sent for autoplay, may be null
     */
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        // A uri that is already pending returns true before showForeground, so a repeated request
        // does not raise the counter a second time.
        if (isPending(fromUri)) return true;

        // The counter is raised before anything is known. The check at the end gives it back when
        // no download ended up pending for this uri.
        showForeground(getNotificationBuilder().setContentText("").build());

        boolean started = false;

        if (null != cacheMap) {
            if (null != fromUri && fromUri.length() > 0) {
                // The cached flag alone is not trusted. Example: an item flagged cached whose file
                // was removed leaves started false, so it falls through and downloads again when a
                // connection is available.
                if (!overwrite && cacheMap.isCached(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    File existingFile = new File(path);
                    if (existingFile.exists()) {
                        // Setting READY reaches internalStatusListener, which broadcasts a
                        // STATUS_CHANGE before ALREADY_IN_CACHE is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                        broadcastAlreadyInCache(fromUri, path);
                        started = true;

                    }
                }
                // When the device is offline and the file is not usable, nothing is queued and the
                // method returns false after giving back the counter.
                if (!started && ConnectivityChecker.isConnected()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                    // The result of mkdirs is ignored, and an existing directory is fine. The
                    // directory has to exist before the downloader writes into it.
                    File path = new File(cacheMap.getDirectory());
                    path.mkdirs();

                    // The new path is stored first and then read back through getPath for the
                    // TO_PATH extra, so the downloader gets the path the map holds.
                    String location = cacheMap.createPath(fromUri);
                    cacheMap.setPath(fromUri, location);

                    // hand over to FileDownloader
                    Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);

                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", fromUri);
                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", autoplay);
                    // The replies echo this name, which is how a reply is matched to its cache. If
                    // the user switches cache before the reply arrives, the receiver sees it as
                    // not current and routes it to AudioCacheUpdater.
                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TIMESTAMP", System.currentTimeMillis());

                    if (null != intent) {
                        downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT", intent);
                    }

                    downloadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.OVERWRITE", false);

                    // Responses of type text/html are listed as unacceptable for the downloader.
                    ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                    unacceptableMIMETypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.obmerel.nagamatbasimalkarbalay.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMIMETypes);

                    startService(downloadIntent);

                    // The uri is added after startService and before the pending check below, so a
                    // download that was handed off keeps its count.
                    addPending(fromUri);

                    started = true;
                }
            }
        }

        // Nothing was handed to the downloader: the count taken above is given back, so the
        // foreground notification does not stay.
        if (!isPending(fromUri)) {
            // Example: with the counter at 0, showForeground makes it 1. An already-cached file is
            // never added to pending, so this makes it 0 again, stopForeground runs, and the
            // method still returns true.
            --activeDownloads;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return started;
    }

    /**
     * Plain download: the cached copy is reused when present, there is no autoplay, and no
     * PendingIntent is passed.
     */
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * A true result only means a cached item was found while connected. The outcome of an existing
     * file arrives later as a DELETED or ERROR broadcast from the FileDeleter callback, and while
     * offline nothing is changed and false is returned.
     */
    public final boolean deleteItem(final String fromUri) {
        boolean started = false;
        if (null != cacheMap) {
            if (null != fromUri && fromUri.length() > 0) {
                if (ConnectivityChecker.isConnected()) {
                    if (cacheMap.isCached(fromUri)) {
                        final String path = cacheMap.getPath(fromUri);
                        if (null != path && path.length() > 0) {
                            final File existingFile = new File(path);
                            if (existingFile.exists()) {
                                // delete. after, remove from cache & status
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean deleted) {
                                        if (deleted) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }).execute(path);
                            } else {
                                // When the file is already gone, the flag and status are reset
                                // without a DELETED broadcast; only the status change is broadcast
                                // through the listener.
                                cacheMap.setCached(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            }
                        }
                        started = true;
                    }
                }
            }
        }
        return started;
    }

    /**
     * With no map (after onDestroy) an empty item is returned rather than null, and the getters
     * below likewise return false or "".
     */
    public final CacheItem getItem(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isCached(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getItemPath(String fromUri) {
        if (null != cacheMap) {
            return cacheMap.getPath(fromUri);
        } else {
            return "";
        }
    }

    public final String getItemFileName(String path) {
        if (null != cacheMap) {
            return cacheMap.getFileName(path);
        } else {
            return "";
        }
    }

    /**
     * A repeated request for the name already loading is dropped. loadingFilename is cleared by
     * the matching LOADED, CANCELLED, FILE_NOT_FOUND or ERROR reply, which allows the same name to
     * be loaded again.
     */
    final void startLoad(String filename) {
        if (null != filename && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(loadIntent);

                // A queued request for this same name is satisfied by this load, so it is cleared
                // to keep the saver receiver from starting it a second time.
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }

            }
        }

    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (null != cacheMap) {
            cacheMap.setCached(fromUri, flag);
        }
    }

    /**
     * The FILE extra is empty and no message is attached, so listeners get an error they cannot
     * tie to an item.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The first argument goes under the FILE extra, and the callers in this class pass a uri
     * there, not a cache file name.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILE", filename);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final boolean isPending(String fromUri) {
        return null != pendingDownloads && null != fromUri && pendingDownloads.contains(fromUri);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);

    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder around this same service instance. onUnbind below returns
        // true, so the platform calls onRebind on later binds.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper dereferences this field, so nothing may broadcast before onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26 on. The id must match the builder's
        // "audio_cache", and IMPORTANCE_LOW with lights, vibration and badge off keeps progress
        // updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initialiser has already built a map, so this only replaces a null value or the
        // EMPTY map.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }

        // This has to run on every create, because the field initialiser could not attach the
        // listener; see the cacheMap field.
        cacheMap.statusListener = internalStatusListener;

        // The null checks make each registration happen once per instance. onDestroy unregisters
        // the receivers and nulls them again.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // savingFilename starts as null. Resetting it to "" here and in onDestroy lets the
                // first save of any name pass the equals check in startSaving.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // All receivers are unregistered before saveIfChanged below, so any reply to that final
        // save is not handled by this instance, and lastSaveTime stays as it was.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may stay reachable through the static caches map after the service is gone, so
        // detaching the listeners stops it from calling back into this destroyed instance.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        // From here on, the null checks in the public methods turn them into no-ops or empty
        // results.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry one of the actions below; a null action would throw here,
        // and an unknown action does nothing. START_NOT_STICKY means the platform does not restart
        // the service with a null intent.
        String intentAction = intent.getAction();
        String filename;
        String fromUri;
        if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.START")) {
            // nothing to do, the service is set up in onCreate
        } else if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
            // With no FILENAME extra, the current cache file is saved. If that name is also empty,
            // startSaving ignores the request.
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is newer than
            // lastSaveTime; without it, the save is unconditional.
            boolean onlyIfChanged = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
            if ((null == filename || filename.length() == 0) && null != currentFilename && currentFilename.length() > 0) {
                // no file name given: load the current one
                filename = currentFilename;
            }
            startLoad(filename);
        } else if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.SET_ITEM")) {
            // set item
        } else if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.DOWNLOAD")) {
            fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT");
            enqueueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (intentAction.equals("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.DELETE")) {
            fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The service is not recreated after the process is killed; pending state lives only in
        // memory and is lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * This receiver handles every downloader reply for this app, including downloads that were
     * started for a cache file other than the current one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            String fromUri;
            String filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME");
            // A reply counts as current when the downloader echoes the cache file name that was
            // current when the download started and that name is still current. Otherwise it is
            // handled here only if the uri is in the current map.
            boolean isCurrent = null != filename && filename.equals(currentFilename);

            if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        String path = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH");

                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // The DOWNLOADING reply also marks the uri pending, so a download the
                        // current map knows about still releases the counter on its final reply.
                        addPending(fromUri);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        String path = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH");

                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT");
                            if (null != autoplayIntent) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the uri is removed from the pending set, because
                        // isPending turns false once it is removed.
                        boolean isPending = isCurrent || isPending(fromUri);

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        // Current replies release a count even when the uri was never added to
                        // pending here.
                        if (isPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }

                    // the download belongs to another cache file: let the updater store it there
                    if (!isCurrent) {

                        // This branch runs for every reply that is not current, even one the block
                        // above has already applied to the current map, so such an item is updated
                        // in both places.
                        String path = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH");
                        if (null != filename && !filename.isEmpty() && null != fromUri && !fromUri.isEmpty() && null != path && !path.isEmpty()) {

                            Intent updaterIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                // All of the downloader's extras are copied, including AUTOPLAY
                                // and AUTOPLAY_INTENT, so the autoplay settings travel with the
                                // updater request.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.PROGRESS".equals(action)) {

                fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        // Both sizes default to 0 when missing and are cast to int for the
                        // progress bar. Example: total 5,000,000 and progress 1,250,000 show a bar
                        // one quarter full.
                        long progressBytes = intent.getLongExtra("com.obmerel.nagamatbasimalkarbalay.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obmerel.nagamatbasimalkarbalay.extra.TOTAL_BYTES", 0);

                        String toPath = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TO_PATH");
                        // Only the last path segment is shown. "/x/y/a.mp3" gives "a.mp3",
                        // "C:\\d\\b.mp3" falls back to the backslash and gives "b.mp3", a name
                        // with no separator is shown whole, and a null path shows "".
                        String file = "";
                        if (null != toPath) {
                            file = toPath;
                            int offset = file.lastIndexOf('/');
                            if (offset < 0) {
                                offset = file.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                file = file.substring(offset + 1);
                            }
                        }

                        Notification updateNotification = getNotificationBuilder().setContentText(file).setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Reusing the foreground id replaces the notification started by
                        // showForeground in place.
                        notificationManager.notify(R.id.audio_download_notification, updateNotification);
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        // The CANCELLED status reaches the listener's broadcast, but this branch
                        // sends no other broadcast of its own.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(fromUri)) {

                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }

                        }
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        // A non-empty ERROR_MESSAGE from the downloader is forwarded with the uri
                        // in the FILE extra. Without one, the generic error with an empty FILE is
                        // sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.ERROR_MESSAGE");
                        if (null != errorMessage && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(fromUri)) {
                            if (null != pendingDownloads) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            }
        }
    }

    /**
     * Replies arrive from AudioCacheSaver for saves started by startSaving. SAVED, CANCELLED and
     * ERROR each clear savingFilename, but only when they name the save in flight.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String filename;

            String action = intent.getAction();

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
                // Replies for a file other than the one being saved are ignored. Only a confirmed
                // SAVED updates lastSaveTime, to the time that save started.
                if (null != filename && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets startSaving accept another save of the same file.
                    savingFilename = "";

                    // A load held in queuedFilename starts only after the current save ends,
                    // whether it succeeded, was cancelled or failed.
                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime untouched, so the cache still counts as changed
            // and saveIfChanged will try again.
            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (null != queuedFilename && queuedFilename.length() > 0) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Replies arrive from AudioCacheLoader. Loads flagged MERGE_AND_DELETE fold another cache file
     * into the current one, and other loads are accepted only for currentFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String filename;

            String action = intent.getAction();

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");

                if (null != filename && filename.length() > 0) {
                    // Example with current file "a" and a merge load of "b": map B takes in A's
                    // data, becomes current and is registered under "a". The file for "b" is then
                    // deleted, notfound_b is set, and "b" is dropped from the static map.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean postSave = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (null != cache) {
                                // merge the current cache into the loaded one and make it current
                                cache.deleteListener = deleteListener;
                                cache.statusListener = internalStatusListener;
                                // The identity check avoids merging the current map into itself.
                                if (cache != cacheMap && null != cacheMap) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // The merged map is registered under the current name, so the next
                                // save writes it to "a" and not to "b".
                                putCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);


                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // the merged file is no longer needed
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the name not found lets isNotFound report it afterwards,
                                // even though the delete result is ignored.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0 && null != caches) {
                                    caches.remove(filename);
                                }

                                postSave = true;
                            }
                        }

                        if (postSave) {
                            // Stamping the change time makes the merged data count as unsaved, so
                            // the next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // moveData is true, so anything recorded in the previous map while the
                        // load ran is merged into the loaded one.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // A normal load also counts as a change, so the data merged into it is
                        // written back by the next save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }

                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");

                // Only a cancel for the load in flight is broadcast; one for any other name is
                // ignored.
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE", false);

                // For a merge load, a missing file just records the name as not found, with no
                // error broadcast. Otherwise an error is broadcast only for the load in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (null != filename && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are ignored, so they neither broadcast nor clear
                // loadingFilename.
                if (!mergeAndDelete && null != filename && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Replies arrive from AudioCacheUpdater for downloads that were stored into a cache file other
     * than the current one, started in the DOWNLOADED branch above.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    String path = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a uri still pending here releases a count. Either way DOWNLOADED is
                    // broadcast, and autoplay has already been sent above.
                    if (isPending(fromUri)) {

                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    } else {
                        // For a uri that is no longer pending the count is left alone, because it
                        // was already released elsewhere or never taken.
                        broadcastDownloaded(fromUri, path);
                    }

                }
            }

            // A cancel or error from the updater broadcasts nothing. It only clears the pending
            // uri and releases its count, which may end the foreground state and start a save.
            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY");
                if (null != fromUri && fromUri.length() > 0) {
                    if (isPending(fromUri)) {

                        if (null != pendingDownloads) {

                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.obmerel.nagamatbasimalkarbalay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.KEY");

                if (null != fromUri && fromUri.length() > 0) {
                    if (isPending(fromUri)) {

                        if (null != pendingDownloads) {

                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }

        }
    }



}
