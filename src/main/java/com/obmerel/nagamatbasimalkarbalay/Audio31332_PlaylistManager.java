/*
 * Runs playlist loading, template expansion and saving on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Load, expand and save each set a status first. That
 * status is kept in a volatile field and also committed to SharedPreferences, so the static is…
 * helpers can query it from any component. Loaded or expanded playlists go into a static field
 * shared across service instances: expand reads it as the template, and save writes it to a file.
 * Cancel intents are caught in onStartCommand on the main thread, which sets a flag and marks the
 * active loader or expander while the worker may still be busy.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio31332_PlaylistManager extends IntentService {
    /**
     * The package is read at runtime, so every action, broadcast and extra name below follows
     * whatever package this class lives in.
     */
    private static final String PACKAGE_NAME = Audio31332_PlaylistManager.class.getPackage().getName();

    // intent action prefixes
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio31332.PlaylistManager.";

    // intent actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // intent broadcasts
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // intent extras
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //String
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //long
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //String
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //int
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //int
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //int
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //int
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //boolean
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //String

    // status SharedPreferences name & keys
    private static final String STATUS_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives a single service instance for as long as the process lives; it is set
     * by successful load and expand, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * This is the in-memory copy of the status; setStatus keeps it and the persisted value equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;


    public Audio31332_PlaylistManager() {
        super("Audio31332_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMillis > 0; the caller still has to start the service with the returned intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio31332_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns null on cancellation, staleness, a missing file or an IO error, setting STALE,
     * NOT_FOUND or ERROR_LOADING for the last three. On cancellation the status is left unchanged,
     * so onHandleIntent decides that case. The loader is stored in the field so a cancel arriving
     * mid-load can mark it.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;

        Playlist playlist = null;
        try {
            // load playlist
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!cancelled && !loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoadState.CANCELLED) { // not cancelled
                long age = now - loader.timestamp;

                // if too old, return null
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // instantiate playlist object
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist before onHandleIntent stores it as current
                // and broadcasts.
                AudioService.onPlaylistLoaded(playlist);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Yields UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
     * the stored text names no enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_PREFS_STATUS_KEY)) {
            String statusName = preferences.getString(STATUS_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    public static String getActionPrefix () {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * and nothing is written. Otherwise the loader field is replaced by one wrapping the playlist,
     * and onDestroy leaves it untouched because the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return; // loader not instantiated

        try {
            // save playlist
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Assigns the field, then persists the same value.
        saveStatus(this.status = status);
    }

    /**
     * Receivers get the filename that was written, so they can match the broadcast to their own
     * request.
     */
    private void broadcastPlaylistSaved(String filename){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;

        editor.putString(STATUS_PREFS_STATUS_KEY, status.name());
        editor.commit();
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read only the persisted status, so callers need a Context but no reference to
     * a running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // obtain local broadcaster instance from support library utility
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // the loader is left alone while the current playlist is being saved
        if (status != PlaylistStatus.SAVING) {
            // if loading, mark load state as cancelling
            if (loader != null &&
                    (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.LOADING))
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLING;
        }

        // if expanding, cancel expansion
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)
            return;
        final String action = intent.getAction();


        if (ACTION_LOAD.equals(action)) {
            // LOADING is set before the filename is validated, so isLoadingOrExpanding reports
            // true for the whole time this intent is being handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the caller gives no max age.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result alone does not say why; the cancellation test below tells a cancel
            // apart from the other failures.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // A playlist that came back is with AudioService already, so a cancel after that comes
            // too late. An expander left over from an earlier EXPAND in this instance also counts.
            if (playlist == null && (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return; // cancelled
            }

            if (playlist != null) {
                // loaded ok, broadcast success
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The shared current playlist is replaced before the broadcast, so receivers that
                // call getCurrentPlaylist see the new one.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }else {
                // playlist does not exist, is older than max age, or error loading

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The status name tells receivers why nothing loaded, for example STALE or
                // NOT_FOUND.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }

        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The new playlist is built from string-array resources and takes its id, version and
            // display fields from the current playlist.
            Playlist template = currentPlaylist;

            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = template.id;

            // The ids default to 0. resources.getStringArray throws Resources.NotFoundException
            // for an id that does not exist, so callers must supply all four ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, so saving is
            // attempted and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist playlist = null;
            // This handles a cancel that arrived before the expansion started.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            }else {
                // initialise expander with template ID and version
                Resources resources = this.getResources();
                if (resources != null) {

                    // The expander is stored in the field so onStartCommand can cancel it while
                    // expand is running.
                    expander = new Playlist.PlaylistExpander(template.id, template.version);

                    if (expander != null) {
                        String[] fileNames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        expander.title = template.title;
                        expander.description = template.description;
                        expander.subtitle = template.subtitle;
                        expander.imageName = template.imageName;

                        playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // This is checked even when a playlist was built, so a cancel during expand discards
            // the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // expanded ok, broadcast success
                setStatus(PlaylistStatus.EXPANDED);

                // notify the audio service that the template playlist was replaced
                AudioService.onPlaylistReplaced(template);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
                // The save runs after the EXPANDED broadcast, so receivers first get that
                // broadcast and then a SAVED or error broadcast. Meanwhile the status moves from
                // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                if (saveAfter) savePlaylist(playlist, filename);

            }else{
                // expansion resulted in null
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // When the filename is valid, savePlaylist sets SAVING again. For invalid input it
            // sets ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // cancelling is handled in onStartCommand
        if (ACTION_CANCEL.equals(action)) {
            // By the time the queue reaches a cancel, onStartCommand has already acted on it.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect even while the worker is busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // if loading, mark load state as cancelling
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLING;

            // if expanding, cancel expansion
            if (expander != null)
                expander.cancel();

            // stopSelf without a start id asks the service to stop, and onDestroy then cancels any
            // pending work.
            stopSelf();
        }

        // The superclass still queues the cancel intent, and onHandleIntent returns at once for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The status name is always attached. Filename and playlist id are attached only when they are
     * non-null, so receivers must handle either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
