/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives a bound
 * playback service and a bound download-cache service from it. onCreate builds the list from
 * resource arrays, or asks a playlist manager service to load a saved file. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of that. When the
 * playback service connects, the activity and the service settle on one shared list and any
 * deferred auto-play runs. Receivers then keep the seek bar, title, buttons and list in step with
 * service broadcasts, or swap in a list the manager has loaded or expanded. Context-menu group ids
 * choose per-track actions, and the set-as-sound actions stash their request so they can resume
 * after permission prompts.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener and both adapter listeners so the transport buttons and the list
 * adapter call back into this one object; refreshPlaylistView passes this activity to the adapter
 * three times, once per role.
 */
public class Audio31332 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the only rule is that
     * each key is unique in the bundle and the same string is used on both sides.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. The "getting info"
     * progress dialog is shown first and is replaced by the track info dialog when the fetch ends.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it stays
     * apart from the 1 to 3 codes used for the storage permission request.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable queries it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists yet; it is saved in
     * the bundle, and it is compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Created when the cache service connects and cancelled in onStop, so at most one sync runs
     * per binding.
     */
    private CacheSyncTask cacheSyncTask;
    ///MARK Service management variables ----------------------------------------------------------
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set only from the binder in onServiceConnected, and nulled in onDestroy; every use in this
     * class checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheManager cacheManager;
    private boolean cacheBound;
    int trackInfoScrollY; // used for saving and restoring scroll position
    /**
     * Text shown by the track info dialog. The onTrackInfo listener or fillTrackInfo fills it,
     * onPrepareDialog reads it, and it is saved in the bundle so a dialog rebuilt after rotation
     * shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    ///MARK Variables related to displaying track info dialog -------------------------------------
    TrackInfoTask trackInfoTask;
    /**
     * Restored from the bundle and read by isNewHtml; a live item whose url equals this value
     * skips the metadata fetch and shows empty metadata instead.
     */
    volatile String lastBadHtml;
    /**
     * True when a saved playlist file exists; the list then comes from the manager service, and
     * onStop writes it back.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    /**
     * True while the track info dialog should be on screen; the OK and cancel handlers clear it,
     * and onCreate reads it to choose how stale a saved playlist may be.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private Toast toast = null;
    /**
     * Runs when the playback service binds, and brings the service's list and this activity's list
     * into agreement before any UI sync or deferred play.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference whose get() can return null, so
            // later steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // The current-time view blinks while the service is paused on this list; this restores
            // that blinking after a rebind.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours is adopted, so the screen shows the
                // live index and state; a non-empty list that does not match is left alone so
                // other audio keeps playing, and only an empty or absent service list is replaced
                // with ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // update the current playlist
                        playlist = servicePlaylist;

                        // Zero start index and auto-start off make the hand-over itself start
                        // nothing; playback only begins from an explicit play intent.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Deferred auto-play from the AutoPlayTrack extra. For example, a launch with
                // AutoPlayTrack = 3 plays track 3 here and then stores -1, so a later rebind does
                // not start it again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }

            // Indicator colours depend on getShuffleMode and getRepeatMode, which fall back to the
            // service's modes when no preference can be read.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binds: points it at the shared cache file, folds in this
     * activity's own cache file if it has one, then starts a background state sync.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            final AudioCacheService cacheService = audioCacheService;
            final String filename = "audio_cache.dat";
            // When the service already has a map under another file name, that map is saved under
            // its old name before switching, so its entries are not lost; with a map but no name
            // the switch is called with true, and with no map at all it is called with false.
            if (filename.length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!filename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.switchCache(filename, true);
                        } else {
                            // save old map to old file and switch to new
                            AudioCacheService.putCache(cacheService.currentFilename, cacheService.cacheMap);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.switchCache(filename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(filename, false);
                }
            }

            // A separate per-activity cache file, unless isNotFound reports it, is handed to
            // AudioCacheLoader with extras asking it to merge into the current cache and delete
            // the file afterwards.
            final String localFilename = "Audio31332_cache.dat";
            if (localFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, localFilename) && !localFilename.equals(cacheService.currentFilename)) {
                Intent loadIntent = new Intent(cacheService, AudioCacheLoader.class);
                loadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FILENAME", localFilename);
                loadIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.MERGE_AND_DELETE", true);
                cacheService.startService(loadIntent);
            }

            // The sync task reads this activity's playlist and both services, so it is started
            // only once the cache service is bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio31332.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheManager is cleared together with the binding flag so nothing keeps using a
            // cache helper after the service goes away.
            cacheManager = null;
        }
    };
    /**
     * Each tick flips the current-time view between visible and invisible, so two ticks make one
     * full blink; startTitleBlink and stopTitleBlink start and stop the ticks.
     */
    private final TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Start-up tint values; applyColorTheme overwrites both before any control is tinted in
     * onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Polls the service position once a second while it plays. The runnable reposts itself only
     * when isPlaying is true, so a pause or stop ends the loop on its own; a position of -1 shows
     * as 0:00.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null)
                return;

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Lowercases the type word and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track. For example, title "Song", artist "A", no album and
     * year "1999" gives "Song (A, 1999)", and a shareable item then adds a space and its url. With
     * no title the url alone is used; with neither, the result is "".
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    message = audioItem.url;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present, and a comma goes only between two fields that are both present; album
                // "B" with no artist or year gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // The url is added only for shareable items, so local files do not leak a path
                // into the message.
                if (audioItem.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }

                message = title;
            }
        }

        // An empty message returns "" rather than a formatted sentence, because callers test for
        // length 0 to pick their own fallback text.
        return message.length() == 0 ? "" : getString(R.string.listening_to, message);
    }

    /**
     * A set-as-sound request waiting on a permission answer. The code is 1, 2 or 3 for ringtone,
     * notification or alarm, matching the context-menu groups, and the type holds the track
     * position that setAsSound receives. Both go back to -1 once the request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Needs WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at once; if not, it asks,
     * after a confirm dialog when the system suggests a rationale. The answer comes back in
     * onRequestPermissionsResult carrying only the code, which is why the code and position are
     * stashed first.
     */
    private void requestSetAsSound(final int code, final int type) {
        pendingRequestCode = code;
        pendingRequestType = type;

        final String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stashed code, which equals the code argument, as the
                                // permission request code, so onRequestPermissionsResult can map
                                // it back to a sound type.
                                ActivityCompat.requestPermissions(Audio31332.this, new String[]{permission}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, code);
            }
        } else {
            // Maps the request code to a RingtoneManager type: 1 is ringtone, 2 notification, 3
            // alarm. Other codes do nothing, but they still clear the pending state.
            switch (code) {
                case 1:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, retints the
     * indicator, stores the mode under PLAYLIST_MODE, and shows a toast when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // if switching to shuffle mode, shuffle the list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffled = false;

                // give the service playlist the activity playlist's order when the sizes match
                if (playlist != null && playlist.originalItems != null) {
                    // For example, 10 original items here and 10 items in the service list copies
                    // the order over; if the service had 12 items, it shuffles its own list
                    // instead. An empty service list also takes the copy.
                    if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.originalItems.size() == servicePlaylist.items.size()) {
                        servicePlaylist.originalItems = new ArrayList<>(playlist.originalItems);
                        shuffled = true;
                    }
                }

                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously, so the next getShuffleMode, even in a new instance, reads
        // the mode just set.
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * Shuffle only changes the tint and keeps the current drawable; sequential and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the list, updates the indicator, stores the enum
     * name under REPEAT_MODE so loadRepeatModePref can valueOf it back, and shows a toast when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses its own "repeat one" drawable and the active tint; ALL_TRACKS uses the plain
     * repeat drawable and the active tint; OFF and any other mode use the plain drawable and the
     * inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; dismissing with back
     * goes to the cancel listener instead, and both paths must clear any pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is created lazily and reused, with only its text updated, rather than a new one
     * per message; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * serviceBound holds from onServiceConnected until onStop or a disconnect. serviceBindPending
     * stops onStart and playTrackAt from calling bindService again while a bind is still in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * startProgressWhenReady records a spinner request made before the options menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    /**
     * True only when the bound service holds a list that matches this activity's list; UI updates
     * from the service are gated on it so audio from another list does not drive this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Gates for the per-track context-menu entries and for handling them in onContextItemSelected;
     * the share flag also decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service is on this list, play otherwise. Views are looked up lazily because they may not
     * exist until the stub is inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final int flag = playing && isPlayingThisPlaylist() ? View.VISIBLE : View.GONE;

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(flag == View.VISIBLE ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(flag == View.VISIBLE ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds both services and registers three local receivers. Each step is guarded, so onStart
     * can repeat without double-binding or double-registering until onStop clears the guards.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not yet running.
            final Intent serviceIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // arrive; onStop unregisters each receiver and nulls it so the next onStart registers it
        // again.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.broadcast.STATE_CHANGED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // synchronize with service
        updateSeekBar();
    }

    /**
     * Reads the saved first row from this activity's own preferences file; a missing value scrolls
     * to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }
    }

    /**
     * Called on pause and before a refresh. It stores the first fully visible row and, when there
     * is a list, its playback state and current index. A position of -1, which happens when no row
     * is fully visible, such as in an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1) {
                firstIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancelling the fetch keeps its listener from trying to show a dialog on a destroyed
     * activity; dropping the service reference makes later null checks fail closed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager already reports a save or expand running,
     * then cancels the cache sync, unbinds both services, unregisters receivers and hides the
     * spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio31332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached view references are dropped here; setTrackTitle and updateSeekBar look them up
        // again by id when they next need them.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    private LinearLayoutManager layoutManager;

    /**
     * The order matters here: the broadcast manager must exist before onStart registers receivers,
     * the controls stub must be inflated before buttons are wired, and the RecyclerView must be
     * set up before any playlist is shown or auto-played.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(getApplicationContext());

        setToolbarTitle(R.string.Audio31332_activity_title);

        // The stub is inflated into the music_controls layout; with NO_ID as the inflated id, the
        // new root keeps whatever id that layout declares.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class's position in activity_000_classes for ActivityTitles, which supplies
        // the share fallback title. For example, an array of "Main" and "Audio31332" in package p
        // matches p.Audio31332 at index 1; without a match it stays -1.
        if (activityIndex == -1) {
            final String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            final String className = this.getClass().getName();
            final String packagePrefix = getPackageName() + ".";
            for (int i = 0, n = activityClassNames.length; i < n; i++) {
                if (className.equals(packagePrefix + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // restoringSavedState ends up true when the info dialog was showing or a fetch was in
        // progress, and that then selects the zero max-age load below.
        boolean restoringSavedState = false;
        if (bundle != null) {
            restoringSavedState = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringSavedState;
            lastBadHtml = bundle.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            restoringSavedState = trackInfoItem != null || restoringSavedState;
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            // The title is restored straight away, before the service connects, so the screen does
            // not flash the no-track text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; the value is used once, in onServiceConnected or
            // refreshPlaylistView, whichever sees a bound service with a playlist first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // When the manager is idle, the list source is chosen here: a saved file is loaded on a
        // background service with the spinner shown, and the result arrives as a broadcast;
        // without a file, the list is built now from four resource arrays. When the manager is
        // busy, its pending broadcast will deliver the list, so no second load starts.
        if (!Audio31332_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasSavedPlaylist(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // reload a saved list older than 24 hours, unless restoring the track info dialog
                startPlaylistLoad(!showingTrackInfo && !restoringSavedState ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                final Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same id, so both builds describe the same list to
                // matches and to the manager.
                builder.id = "Audio31332/playlist_0";
                builder.expandState = Playlist.Builder.ExpandState.RESOURCES;
                final Resources res = getResources();
                builder.setTracks(res.getStringArray(R.array.Audio31332_track_files),
                        res.getStringArray(R.array.Audio31332_track_titles),
                        res.getStringArray(R.array.Audio31332_track_descriptions),
                        res.getStringArray(R.array.Audio31332_track_types));
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch while the manager is busy recomputes the flags from the file; a
            // recreated activity already restored them from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.hasSavedPlaylist(this);
            }
            if (Audio31332_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar text colour is known yet, so colours come from the toolbar theme.
        applyColorTheme(-1);
    }

    boolean playFirstPending;

    /**
     * The info dialog inflates its own view and keeps it in trackInfoView for onPrepareDialog; OK
     * and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater infl = LayoutInflater.from(this);
                trackInfoView = infl.inflate(R.layout.audio_track_info, null);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // dialog title
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog
                            // builds a fresh progress dialog rather than reusing this cancelled
                            // one.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Looks the view up lazily and does nothing if the layout has no current-time view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown so
     * onPrepareDialog knows what to fetch, cleared when the fetch ends or is cancelled, and saved
     * in the bundle so a rotation restarts the fetch.
     */
    AudioItem trackInfoItem;

    /**
     * Initializes the specified dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, including when a dialog is recreated after rotation. The info
        // branch fills and shows or hides each section. The progress branch starts the fetch that
        // matches the item's kind and returns early, so the removal at the end runs only when no
        // item is set.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Only fills the view once showingTrackInfo is true, because the field values
                // belong to the last completed fetch.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead of a
                        // blank row.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together, so a missing
                    // field leaves no empty heading behind; the same pattern repeats for album,
                    // year, stream status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; trackInfoScrollY comes from the bundle, or is 0 for a new
                            // dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream metadata instead of file tags. A url equal to
                    // lastBadHtml, or a null url, skips the fetch and shows the item's own fields.
                    if (item.source.isLive()) {
                        if (isNewHtml(item.url)) {
                            trackInfoItem = item;

                            final MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.MetadataListener() {
                                @Override
                                public final void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            });
                            // Kept in trackInfoTask so a cancel of the progress dialog or
                            // onDestroy can stop it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.url);
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;

                    // Called when a file tag read finishes. It clears the fetch state, swaps the
                    // progress dialog for the info dialog, uses the tag title or falls back to the
                    // item title when that is empty, leaves the stream status empty, and takes the
                    // description from the item.
                    final TrackInfoTask.GetTrackInfoListener listener = new TrackInfoTask.GetTrackInfoListener() {
                        @Override
                        public final void onTrackInfo(String title, String artist, String album, String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;

                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Bundled asset tracks are read through an asset file descriptor; any other
                    // non-live item is read by url.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            final String url = item.url;
                            // For example, folder "audio" and url "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves "a.mp3".
                            final String folder = playlist.audioFolder;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the fallback below.
                            assetTask.execute(getAssets().openFd(path));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Falls back to showing the item's own title and description with no
                            // tag data.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    final UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                    trackInfoTask = urlTask;
                    urlTask.execute(item.url);
                    return;
                }
                // No item to fetch, such as a restored progress dialog whose item was lost; the
                // dialog is removed on a later pass of the main loop rather than from inside its
                // own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Fills the info fields for a live stream. The empty metadata object is recognised by
     * identity, and then only the item title is used. Otherwise the title gains the song on its
     * own line; for example, "Radio X" and song "Tune" become "Radio X", a blank line, then
     * "Tune", and the status block lists online state, listeners and bitrate.
     */
    private void fillTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        String text;
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String eol = System.getProperty("line.separator");

            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + eol + eol + metadata.getSongTitle() : item.title;

            text = new StringBuilder()
                    .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit)).append(eol)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(eol)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(eol)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            text = "";
        }
        trackInfoShoutcast = text;
        // Artist, album and year are cleared so values from an earlier file track do not show for
        // a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The fetch state is cleared at once, and the dialog swap is posted to the handler, which was
     * created with the activity, so the view work runs on the thread that owns the activity's
     * views.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false, so it never
     * triggers a fetch.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reports false while the cache service is unbound, even if the file exists, so the sync task
     * never judges files without a cache.
     */
    private boolean cachedFileExists(final String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Named preferences that hold the shuffle and repeat modes; the list position uses
     * getPreferences instead, a file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmerel.nagamatbasimalkarbalay.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * An absent key yields SEQUENTIAL. The result is null only when no preferences object is
     * returned, and the stored string must be an enum name, which setShuffleMode writes with
     * name().
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * An absent key yields OFF, and the result is null only when no preferences object is
     * returned; setRepeatMode stores values with name(), so valueOf can read them back.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The stored preference wins, so the list and service fallbacks apply only when preferences
     * cannot be read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Retints both indicators from the effective modes; it is called after binding and after a
     * list is replaced, when the modes may have changed.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes
     * without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stashes the request, confirms with the user, then opens the system write-settings screen for
     * this package. The return lands in onActivityResult, which resumes through requestSetAsSound
     * and may still ask for storage permission.
     */
    private void requestWriteSettingsAccess(final int code, final int type) {
        pendingRequestCode = code;
        pendingRequestType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmerel.nagamatbasimalkarbalay"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private int lastRotation = -1;
    private boolean retainingInstance;
    int activityIndex = -1;

    // gets played when service is up and running
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio31332_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so a returning user lands on the same rows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Coming back from the background with a saved list, the manager's status decides: EXPANDED
     * rebuilds from resources and saves, and SAVED reloads the file if it is older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.reset();
            final PlaylistStatus state = Audio31332_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that a configuration change is keeping this instance; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is saved only while a fetch is running. The scroll offset is read from the
     * live view only while the dialog is showing; otherwise no offset is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAds.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A toolbar colour of -1 means none was supplied, so the controls keep their background; the
     * text colour is passed on, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    private int toolbarColor;

    /**
     * activeColor comes from the given text colour, or else from the toolbar theme's text colour.
     * inactiveColor is the theme's secondary colour derived from it, or the same as active without
     * a theme. Both indicators start inactive, and updateModeIndicators retints the active ones
     * later.
     */
    private void applyColorTheme(final int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getTheme(this, toolbarThemeResId), activeColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The checks run in order: writable external storage, a playlist, a valid position, not a live
     * stream, and for ringtones a phone radio. Only then does SetRingtoneService get the item, its
     * folder and the RingtoneManager type; its outcome comes back as a broadcast.
     */
    private void setAsSound(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named, and any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings return is handled here. If access is now granted and a request is
     * pending, the set-as-sound flow resumes; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestSetAsSound(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ones requestSetAsSound sends. An empty grantResults, as when the
     * request is interrupted, counts as a denial. The pending state is cleared for every code,
     * including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    // true unless the device reports no phone radio
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio, so only a device that reports
        // PHONE_TYPE_NONE is refused a ringtone.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requires a read-write mount; a read-only card fails here, although the cache sync accepts
     * one for checking files.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * With the menu built, the refresh item's action view becomes the progress layout; before
     * that, the request is remembered and onCreateOptionsMenu shows it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * staleTimeout is the maximum age in milliseconds passed to the manager. Callers use one day
     * or 0.
     */
    private void startPlaylistLoad(long staleTimeout) {
        // Asks the manager service to load the saved playlist file with the given maximum age; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.action.LOAD", null, this, Audio31332_PlaylistManager.class);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.FILENAME", "Audio31332_playlist.json");
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.MAX_AGE_MILLISECS", staleTimeout);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static slot before the service starts, because
     * the service picks the list up from there rather than from the intent.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.action.SAVE", null, this, Audio31332_PlaylistManager.class);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.FILENAME", "Audio31332_playlist.json");
        Audio31332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty list with the same id and modes in the manager's slot, sends the four
     * resource array ids for it to fill in, and asks it to save when done. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio31332_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio31332/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio31332_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio31332_track_files);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio31332_track_titles);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio31332_track_descriptions);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio31332_track_types);
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.FILENAME", "Audio31332_playlist.json");
        intent.putExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and swaps the list otherwise, then restores the scroll.
     * With a bound service it also runs deferred auto-play, which plays only when the service is
     * stopped, or paused on a different list; && binds before ||.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // For example, with AutoPlayTrack = 2 while the service is playing another list,
            // nothing plays, yet autoPlayTrack is still reset so the request is not retried.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Hands a newly loaded list to the service. If the service holds a different list object whose
     * fields differ from ours, and it does not match the new list either, the service is left
     * alone. Otherwise the new list takes the index of the track now playing, the service's
     * playback state, and then replaces the service list.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                final Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    // A null activity list fails instanceof and counts as different.
                    if (current instanceof Playlist) {
                        if (!EqualsHelper.equal(servicePlaylist.ownerClass, current.ownerClass)
                                || !EqualsHelper.equal(servicePlaylist.id, current.id)
                                || !EqualsHelper.equal(servicePlaylist.expandMode, current.expandMode)
                                || !EqualsHelper.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.equal(servicePlaylist.expandState, current.expandState)
                                || !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsHelper.equal(servicePlaylist.lastModified, current.lastModified)
                                || !EqualsHelper.equal(servicePlaylist.items, current.items)
                                || !EqualsHelper.equal(servicePlaylist.originalItems, current.originalItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the track that is playing current in the new list
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        newIndex = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {
                                final String currentUrl = currentItem.url;
                                if (newPlaylist.items != null && currentUrl != null) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; i++) {
                                        if (currentUrl.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                            newIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // With no match, or an index outside the new list, the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the list cursor, hands the list to the service and sends a play intent for that index.
     * Before a bind exists, the same intent is used to bind, and the UI syncs on connect; when
     * bound, the seek bar syncs now.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropped so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields directly. It reconciles each
     * track's cache entry with files on storage and with what the service is playing, and returns
     * whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio31332 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                final String state = Environment.getExternalStorageState();
                // A read-only mount still allows checking whether cached files exist.
                final boolean isStorageReady = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                final boolean onWifi = ConnectivityChecker.isOnWifi();

                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the empty item is compared instead, so no
                    // track in this list counts as current.
                    final AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String url = trackItem.url;
                            // Urls are compared after normalizeUrl and without case.
                            final boolean isCurrentTrack = playingItem != null && trackItem.url != null && playingItem.url != null && AudioItem.normalizeUrl(trackItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem item = activity.audioCacheService.getItem(url);
                                // A pinned entry whose file cannot be confirmed has its flag
                                // cleared. A DOWNLOADED entry gets the flag set when its file is
                                // there, or falls back to NONE when it is not.
                                if (item.pinned) {
                                    if (!(isStorageReady && activity.cachedFileExists(item.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageReady && activity.cachedFileExists(item.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Reads the state from the entry fetched above, so a status set
                                // earlier in this same pass is not seen here.
                                final CacheItem.CacheState itemState = item.state;
                                // On wifi, queued remote tracks that are not live streams are
                                // started, so queued downloads wait for wifi.
                                if (onWifi && itemState == CacheItem.CacheState.QUEUED) {
                                    // queue up any downloads not already in progress
                                    if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    // update any state changes to media currently not playing
                                    if (!isPlayingPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (isPlayingPlaylist && isCurrentTrack) {
                                // mark the state of the current track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }

                } else {
                    // With no playback service bound, only the pinned and downloaded check runs,
                    // because no track can be current.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        final AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String url = trackItem.url;
                            if (activity.audioCacheService.hasItem(url)) {
                                final CacheItem item = activity.audioCacheService.getItem(url);

                                if (item.pinned) {
                                    if (!(isStorageReady && activity.cachedFileExists(item.path))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isStorageReady && activity.cachedFileExists(item.path)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            // A cancelled task does not redraw, and the RecyclerView may already be gone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Share is forced onto the toolbar with its icon, or removed when disabled. The refresh item
     * is kept and remembered only when the list can be refreshed, and a spinner request made
     * before this point is applied now.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio items that match the effective modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL shows as on.
     */
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem itemToBeChecked = shuffleModeSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToBeChecked != null)
                    itemToBeChecked.setChecked(true);
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem itemToBeChecked = repeatModeSubMenu.findItem(itemId);
                if (itemToBeChecked != null)
                    itemToBeChecked.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, and shuffle changes, which set handled to false, also reach the
     * superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved before expanding, so the rebuilt list can scroll back to
                // it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share: {
                String shareMessage = "";

                // Prefers the service's live title and shareable url. If the service has no track,
                // it describes the list's current item; with neither, it falls back to the
                // activity title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track position and the group id chooses the action, as set up by
     * onCreateTrackMenu; an id of -1 goes to the superclass.
     */
    @Override
    public final boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                // Each of the three set-as-sound groups first needs write-settings access from API
                // 23 on, then storage permission, and both prompts resume with the stashed code
                // and position.
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(1, itemIndex);
                        } else {
                            requestWriteSettingsAccess(1, itemIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, itemIndex);
                        } else {
                            requestWriteSettingsAccess(2, itemIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, itemIndex);
                        } else {
                            requestWriteSettingsAccess(3, itemIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                String trackTitle = describeTrack(item);
                                // An item that yields no description is shared as "listening to"
                                // plus the activity's title.
                                String shareMessage = trackTitle.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : trackTitle;

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: // show track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Builds a PLAY intent for this track, carrying the playlist id, manager prefix,
                // title, and a pending load intent so the service can reload the list. It is
                // wrapped in a PendingIntent that the cache service fires after the download, and
                // each PendingIntent gets its own request code.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                            final int requestCode = RequestCodes.next();

                            String title = trackItem.title;
                            Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TRACK_INDEX", itemIndex);
                            intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_MANAGER_PREFIX", Audio31332_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio31332_PlaylistManager.buildLoadIntent(this, "Audio31332_playlist.json");
                            intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (startIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(trackItem.url, false, true, startIntent);
                                } else {
                                    Intent serviceIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", trackItem.url);
                                    serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(serviceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 14:
                case 15: // play the track
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is on this list and this row is its
                // current track; the menu does nothing for any other row.
                case 16: // pause
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18: { // rewind and clear the saved position
                    if (audioService != null && playlist != null) {
                        boolean invalidate = false;
                        // On the current track the service seeks to 0 and the stored resume index
                        // is reset; on any other track only the stored index is reset. Either way
                        // the list is redrawn to show the change.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemIndex(playlist.getItemKey(itemIndex), 0);
                            }
                            invalidate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getItemKey(itemIndex), 0);
                            invalidate = true;
                        }
                        if (invalidate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: // delete cached download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            // Without a bound cache service, the delete goes as a DELETE intent,
                            // which starts the service to do it.
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(trackItem.url);
                            }
                        }
                    }
                    break;

                case 12: // download to device
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        // Only remote tracks that are not live can be downloaded; without a bound
                        // cache service, the request goes as a DOWNLOAD intent with auto-play off.
                        if (trackItem != null && trackItem.isRemote() && !trackItem.source.isLive()) {
                            if (audioCacheService == null) {
                                final Intent intent = new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(trackItem.url);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            final AudioCacheService cacheService = audioCacheService;
                            final String url = audioItem.url;
                            if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                                final CacheItem.CacheState state = cacheService.cacheMap.getState(url);
                                // Only a queued or downloading entry is cancelled. The downloader
                                // gets the url, the current time and the cache file name that owns
                                // the entry.
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    final Intent cancelIntent = new Intent("com.obmerel.nagamatbasimalkarbalay.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.AUDIO_CACHE_FILENAME", cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }

        return true;
    }

    PlayerType playerType = PlayerType.STREAM;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded list replaces the
     * current one, a missing file triggers an expand from resources, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // initialize flag before list is rebuilt
                final boolean isPlayingTheSameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The loaded file's modes are overwritten with the effective ones, so a file
                // written earlier cannot undo a later shuffle or repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loaded = Audio31332_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saves again so the file carries the modes just applied.
                    savePlaylistFile();

                    // set the playlist on the service
                    if (isPlayingTheSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }

            } else if ("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // initialize flag before list is rebuilt
                final boolean isPlayingTheSameList = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist expanded = Audio31332_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save follows here, because expandPlaylist asked the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isPlayingTheSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String data = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.STATUS");
                if (data != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has any visible effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(data);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the text even when the view is missing, so onSaveInstanceState and later comparisons
     * see it.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Broadcasts from the playback service are ignored unless the service is playing this list;
     * after any state change the list is redrawn so row icons follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obmerel.nagamatbasimalkarbalay.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.STATE");

                // The STATE extra is the name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }

                        // Pause shows while the track prepares, so the user can cancel before
                        // sound starts.
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateSeekBar also restarts the one-second position polling for the new
                        // playing state.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.obmerel.nagamatbasimalkarbalay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obmerel.nagamatbasimalkarbalay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.obmerel.nagamatbasimalkarbalay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. When the service is stopped and a real
                // title is showing, the new text is blanked instead, so a stopped player does not
                // show a stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.obmerel.nagamatbasimalkarbalay.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.obmerel.nagamatbasimalkarbalay.broadcast.ERROR".equals(action)) {
                // Service error messages replace the title line.
                final String data = intent.getStringExtra("com.obmerel.nagamatbasimalkarbalay.extra.ERROR_MESSAGE");
                if (data != null) {
                    setTrackTitle(data);
                }
            }
        }
    }

    /**
     * Registered in onStart for the set-ringtone results, though neither action changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.obmerel.nagamatbasimalkarbalay.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Synchronizes the seek bar, times, title and play/pause buttons with the service
     */
    private void updateSeekBar() {
        // Fetched fresh on every call, because onStop nulls it. When the service is absent or on
        // another list, everything resets to the no-track state; otherwise the bar takes the
        // track's duration and position, and a new change listener replaces the old one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title is shown only when the view is not cached yet or shows the
            // placeholder, so an error message or restored status text stays visible.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }

            int position = audioService.getPosition();
            String currentTime;
            if (position != -1) {
                seekBar.setProgress(position);
                currentTime = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTime = "0:00";
            }
            setCurrentTimeText(currentTime);

            int totalTime = audioService.getDuration();
            // A duration of -1 shows 0:00.
            setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only while the service is on this list; the
                // time label follows the thumb either way.
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private final Handler handler = new Handler();
    private boolean titleBlinkVisible = false;

    /**
     * The first tick is posted one interval ahead and running is set, so repeated calls do not
     * stack extra tick chains.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            if (!titleBlinker.running) {
                titleBlinker.handler.postDelayed(titleBlinker.tickRunnable, titleBlinker.intervalMillis);
                titleBlinker.running = true;
            }
        }
    }

    /**
     * Blinking may end on the hidden phase, so the view is forced visible; nothing happens if the
     * time view was never looked up.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands the list to the service and starts at the list's current index, or 0 without a
     * list. Previous and next go to the service when it plays this list; otherwise they only move
     * the list's cursor and redraw it.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.obmerel.nagamatbasimalkarbalay.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.prev: {
                if (this.isPlayingThisPlaylist()) {
                    final Intent skipPrevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(skipPrevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case R.id.next: {
                if (this.isPlayingThisPlaylist()) {
                    final Intent skipNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(skipNextIntent);

                } else if (playlist != null) {
                    playlist.advance(Playlist.Trigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, two taps
            // from OFF give ALL_TRACKS with the "repeating all songs" toast.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Track info appears only when the row has an item, whose title
     * becomes the header.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only where hasPhoneRadio() holds, matching the check in
        // setAsSound.
        if (ringtoneMenuEnabled && hasPhoneRadio()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
