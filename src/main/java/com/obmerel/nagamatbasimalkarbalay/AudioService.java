/*
 * Plays a Playlist through one MediaPlayer and reports to clients by local broadcast. Clients
 * drive it by starting it with the action strings its getters return, and bind to it to read its
 * state. Each track goes through startTrack and setSource, then an asynchronous prepare.
 * onPrepared starts the track and makes the service foreground, and the completion and error
 * listeners move on, stop or fail. setState mirrors every change into the playlist and broadcasts
 * it. The playlist manager reaches the static instance from worker threads. Its calls are posted
 * to the main thread so the fields are only touched there. A play for a list the service does not
 * hold waits for that list to be loaded, then starts from the receiver.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound service that plays the tracks of a Playlist with one MediaPlayer on the main
 * thread. The activity binds it to read its state and starts it with the actions its getters
 * return; every change of state is reported through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The same id is reused for every track, so each startForeground replaces the notification
     * with the new title.
     */
    private static final int NOTIFICATION_ID = 1;

    // the running instance, told by the playlist manager of the lists it loads or replaces
    private static volatile AudioService instance;

    /**
     * The track that play starts at when its intent names no track of the list.
     */
    public int startIndex;

    // a play that waits for its list still starts by itself; setAutoStart(false) cancels it
    private boolean autoStart;
    /**
     * It stays null until a client hands a list over or a waiting play takes one; the public
     * getters fall back to defaults while it is null.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Set by setSource for every track; isStreaming also requires that playback is under way.
     */
    private boolean streaming;
    /**
     * Kept from the last play intent that set it, and echoed in every state broadcast.
     */
    private int playerType;
    // id of a playing list that the manager expanded anew; the list handed over next replaces it
    private String replacedId;
    // download, then play: the play intent and the list loaded for it
    private Intent pendingPlay;
    private Playlist loadedPlaylist;
    private PlaylistManagerReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            // a stop while preparing has already reset the player
            if (state != PlaybackState.Preparing)
                return;
            // start begins the prepared track, and the state changes only after playback has
            // begun.
            mp.start();
            setState(PlaybackState.Playing);
            // Only a playing track makes the service foreground; stop undoes it.
            startForeground(NOTIFICATION_ID, buildNotification());

            final Intent textIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            textIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.NOW_PLAYING_TEXT", getTitle());
            broadcast(textIntent);
        }
    };

    /**
     * At a track's end the list moves on by its repeat mode; when it is finished, playback stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            // advance answers whether there is a next track under the list's repeat mode. When it
            // says no, or there is no list, playback stops.
            if (null != playlist && playlist.advance(Playlist.Trigger.TRACK_ENDED)) {
                startTrack();
            } else {
                stop();
            }
        }
    };

    // true keeps MediaPlayer from calling onCompletion after the error
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // fail stops the player and broadcasts an error naming the track.
            fail();
            return true;
        }
    };

    /**
     * Called on the manager's worker thread with a list it loaded. The running service takes it
     * when it matches the list it plays, or keeps it for a play that waits for that list.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The static field is read once into a local, so the whole call uses the same instance
        // even if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (null != service && null != loaded) {
            // The work is posted to the main looper, so pendingPlay, playlist and the other fields
            // are only touched on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // A waiting play is served first. The list is only stored here, and the
                    // receiver starts it once the manager's broadcast arrives.
                    if (null != service.pendingPlay && null != loaded.id
                            && loaded.id.equals(service.pendingPlay.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_ID"))) {
                        service.loadedPlaylist = loaded;
                    } else if (null != service.playlist && service.playlist.matches(loaded)) {
                        service.takePlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called on the manager's worker thread when it has expanded template into a new list. A
     * running service that plays a list of that id takes the new list, with the playing track
     * current, when it is handed over.
     */
    public static void onPlaylistReplaced(final Playlist template) {
        final AudioService service = instance;
        if (null != service && null != template) {
            service.handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (null != service.playlist && service.playlist.matches(template)) {
                        // Only the id is noted. setPlaylist swaps in the new list the next time a
                        // list with that id is handed over.
                        service.replacedId = template.id;
                    }
                }
            });
        }
    }

    public String getPlayAction() {
        return "com.obmerel.nagamatbasimalkarbalay.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.obmerel.nagamatbasimalkarbalay.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.obmerel.nagamatbasimalkarbalay.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.obmerel.nagamatbasimalkarbalay.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.obmerel.nagamatbasimalkarbalay.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A hand-over matching a noted replacement goes through takePlaylist, which keeps the
        // playing track current in the new list. Any other list is taken as it is.
        if (null != newPlaylist && null != replacedId && replacedId.equals(newPlaylist.id)) {
            replacedId = null;
            takePlaylist(newPlaylist);
        } else {
            playlist = newPlaylist;
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /**
     * Milliseconds into the track, -1 while no track is prepared.
     */
    public int getPosition() {
        // The position is read only from a prepared player, because isPrepared excludes Preparing
        // and Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Preparing counts as playing: the track starts as soon as it is ready.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming && isPlaying();
    }

    public boolean hasTrack() {
        return null != currentItem && state != PlaybackState.Stopped;
    }

    /**
     * The track's title, its address when it has none, or "no track".
     */
    public String getTitle() {
        if (null == currentItem)
            return getString(R.string.no_track);
        return null != currentItem.title && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // The position broadcast goes out as soon as the seek is requested, with the position
            // that was asked for.
            player.seekTo(millis);

            final Intent positionIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.broadcast.POSITION_CHANGED");
            positionIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.SEEK_POSITION", millis);
            broadcast(positionIntent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns a fresh ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published and the handler created before any manager callback can
        // arrive, since the callbacks use both.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android O; low importance keeps playback silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_player" must match the one buildNotification uses.
            NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The static field is cleared first, so manager callbacks that come after this are
        // ignored.
        instance = null;
        if (null != managerReceiver) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        if (null != player) {
            // release frees the player for good; a new one is made if the service is created
            // again.
            player.release();
            player = null;
        }
        // a client may still hold this instance: nothing is prepared any more
        state = PlaybackState.Stopped;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = null != intent ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // A play intent without PLAYER_TYPE keeps the type the service already has.
            playerType = intent.getIntExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYER_TYPE", playerType);
            // download, then play may name a list that the service does not hold
            final String playlistId = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_ID");
            if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent);
            } else {
                // With no list at all, findTrack gives startIndex and play returns without doing
                // anything.
                play(findTrack(playlist, intent));
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track can be paused; a pause while preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // skip acts only when previous or advance actually moved the list.
            skip(null != playlist && playlist.previous());
        } else if (getNextAction().equals(action)) {
            skip(null != playlist && playlist.advance(Playlist.Trigger.MANUAL));
        }
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX of the list, or startIndex when the intent names no track of it. A TITLE that
     * is not the title of that track finds the track by title, as the list may have changed
     * since the index was taken.
     */
    private int findTrack(Playlist list, Intent intent) {
        // Take index 3 and TITLE "B", where track 3 is titled "C" and track 1 is titled "B": the
        // search returns 1. With no title match, a valid 3 stays 3, and an invalid index falls
        // back to startIndex.
        int index = intent.getIntExtra("com.obmerel.nagamatbasimalkarbalay.extra.TRACK_INDEX", -1);
        final String title = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.TITLE");
        // getItem(index) is reached only when isValidIndex holds, thanks to the short-circuit.
        if (null != title && null != list && (!list.isValidIndex(index) || !title.equals(list.getItem(index).title))) {
            for (int i = 0, n = list.size(); i < n; i++) {
                if (title.equals(list.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        return null != list && list.isValidIndex(index) ? index : startIndex;
    }

    /**
     * The track already in the player resumes when paused and goes on when playing; any other
     * track starts from its beginning.
     */
    private void play(int index) {
        if (null == playlist || !playlist.isValidIndex(index))
            return;
        // The list's current index is updated even when the same track goes on, so list and player
        // agree.
        playlist.setCurrentIndex(index);
        // hasTrack is false once the service has stopped, so a play after a stop always starts the
        // track anew.
        if (hasTrack() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                // start on a paused player resumes from the paused position.
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        // This also covers the case where the same track is already preparing: it prepares again
        // from the start.
        startTrack();
    }

    /**
     * After previous or next moved the list: a stopped service only reports its state, so the
     * rows redraw; else the new current track plays.
     */
    private void skip(boolean moved) {
        if (!moved)
            return;
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            startTrack();
        }
    }

    /**
     * Opens the list's current track and prepares it; onPrepared starts it.
     */
    private void startTrack() {
        // The list must be non-null and have a current item. Every caller guarantees a list: play
        // checks it, and advance or previous can only have moved an existing one.
        currentItem = playlist.getCurrentItem();
        // One player is reused for every track. reset returns it to the idle state in which
        // setDataSource is allowed again.
        if (null == player) {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
        } else {
            player.reset();
        }
        // Clients hear about the new track before the Preparing state is broadcast.
        broadcast(new Intent("com.obmerel.nagamatbasimalkarbalay.broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            // openFd can throw IOException for a missing asset, and setDataSource or prepareAsync
            // can throw runtime exceptions; both end in fail.
            streaming = setSource(currentItem);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * An asset opens from the list's audio folder, a downloaded remote file from the audio cache,
     * anything else streams from its URL. Returns whether the track comes from the network.
     */
    private boolean setSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            final String folder = playlist.audioFolder;
            // With audioFolder "audio" and url "a.mp3" the asset opened is "audio/a.mp3"; with no
            // folder it is "a.mp3".
            final AssetFileDescriptor afd = getAssets().openFd(null != folder && folder.length() > 0 ? folder + "/" + item.url : item.url);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed whether setDataSource succeeded or threw.
                afd.close();
            }
            return false;
        }
        // A null map here means that cache file is not loaded, and the track streams.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // Live streams are never played from the cache. The file's existence is checked too, so a
        // pinned entry whose file is gone streams instead. isCached also marks the entry as
        // recently used.
        if (!item.source.isLive() && null != cache && cache.isCached(item.url) && new File(cache.getPath(item.url)).exists()) {
            player.setDataSource(cache.getPath(item.url));
            return false;
        }
        player.setDataSource(item.url);
        return true;
    }

    private void stop() {
        if (null != player) {
            // reset rather than release keeps the player for the next track.
            player.reset();
        }
        // true removes the playback notification along with the foreground status.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then says which track could not be opened or played. The error comes after the
     * state, which clears the title line.
     */
    private void fail() {
        // The title is taken from the current item, which stop leaves in place.
        final String title = getTitle();
        stop();
        final Intent errorIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.broadcast.ERROR");
        errorIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title));
        broadcast(errorIntent);
    }

    private boolean isPrepared() {
        // Only Playing and Paused have a player that has finished preparing.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * The list keeps the state too, for the activity that saves it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (null != playlist) {
            // The list holds the same state, so saving the list also saves where playback stood.
            playlist.playbackState = newState;
        }
        final Intent stateIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.broadcast.STATE_CHANGED");
        stateIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.STATE", newState.name());
        // Every state broadcast repeats the player type, so receivers can ignore states meant for
        // another player.
        stateIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYER_TYPE", playerType);
        broadcast(stateIntent);
    }

    private void broadcast(Intent intent) {
        // Receivers must list the DEFAULT category in their filter to match, as the filter in
        // waitForPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Another copy of the list that plays becomes the service's list, with the playing track
     * current in it.
     */
    private void takePlaylist(Playlist newPlaylist) {
        // When nothing is playing, the new list keeps its own current index.
        if (hasTrack()) {
            for (int i = 0, n = newPlaylist.size(); i < n; i++) {
                if (AudioItem.isSameTrack(currentItem, newPlaylist.getItem(i))) {
                    // The first track that isSameTrack matches becomes current.
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
        newPlaylist.playbackState = state;
        playlist = newPlaylist;
    }

    /**
     * A tap opens the screen that owns the list.
     */
    private Notification buildNotification() {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(getTitle())
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (null != playlist && null != playlist.ownerClass) {
            // ownerClass is a class name in this package; the "fromNotification" extra goes to
            // that screen.
            final Intent openIntent = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true);
            // The request code is fixed at 0 with FLAG_UPDATE_CURRENT, so each new notification
            // replaces the extras of the one pending intent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /**
     * Download, then play, for a list the service does not hold: the manager is asked to load it,
     * and the track plays when the manager reports that list loaded.
     */
    private void waitForPlaylist(Intent intent) {
        // A newer waiting play replaces an older one. The old play's stored list is dropped, and
        // autoStart is turned back on.
        pendingPlay = intent;
        loadedPlaylist = null;
        autoStart = true;

        final String prefix = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_MANAGER_PREFIX");
        if (null != prefix) {
            // Only one manager receiver is registered at a time; the previous one is removed
            // before the new one goes in.
            if (null != managerReceiver) {
                broadcastManager.unregisterReceiver(managerReceiver);
            }
            // The prefix identifies the manager, and its "broadcast.PLAYLIST_LOADED" action says
            // which list it finished.
            final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            managerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(managerReceiver, filter);
        }

        final PendingIntent loadIntent = intent.getParcelableExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_LOAD_INTENT");
        if (null != loadIntent) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting play, since no load will ever answer
                // it. The receiver stays registered until the next waiting play or onDestroy.
                pendingPlay = null;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both fields are set on the main thread, where local broadcasts are delivered too.
            final Intent play = pendingPlay;
            final Playlist loaded = loadedPlaylist;
            // A track plays only once onPlaylistLoaded has stored the list for the waiting play
            // and this broadcast names that same list.
            if (null != play && null != loaded
                    && loaded.id.equals(intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.PLAYLIST_ID"))) {
                pendingPlay = null;
                loadedPlaylist = null;
                // After setAutoStart(false) the waiting play is dropped without playing.
                if (autoStart) {
                    autoStart = false;
                    // The loaded list is taken as it is, and findTrack picks the track from the
                    // original play intent.
                    playlist = loaded;
                    play(findTrack(loaded, play));
                }
            }
        }
    }
}
