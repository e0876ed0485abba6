/*
 * Plays the host's part of Android for the tests: it launches the launcher activity, delivers
 * started-service intents to services it creates and keeps bound, and runs queued AsyncTask and
 * IntentService work only when pump() is called. pump() repeats the main looper, the background
 * tasks, the service deliveries and the unbinding of self-stopped services until a round finds
 * nothing left. advance() moves the clock in 250 ms steps with a pump after each. Robolectric's
 * private records are reached by reflection through field() and declared(). Process, MediaProvider
 * and ManagedDialogs are put in place by configuration and stand in for process start, the media
 * store and managed dialogs.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the host's part of Android, and no more, for the start and the tests: launches the
 * launcher activity as a launcher does, creates each service the app starts and delivers the
 * started intents to it (PendingIntents that the app sends arrive the same way), lets
 * Robolectric connect bind calls to the real service's binder, runs AsyncTasks and IntentService
 * work, gives MediaPlayer its media info (every source lasts 10 s: the decoder's part), keeps
 * the media store and prepares managed dialogs as Android does.
 */
public final class Host {
    /**
     * The duration in ms that ShadowMediaPlayer reports for every source.
     */
    public static final int TRACK_MILLIS = 10000;
    /**
     * Marks the host's own bind intents so that pump never delivers them as started services.
     */
    private static final String KEEP_ALIVE = "host.KEEP_ALIVE";

    public final ActivityController<Audio31332> controller;
    private final Application app = RuntimeEnvironment.getApplication();
    // a started service is held by a binding of the host's own until it stops itself
    private final Map<Class<?>, ServiceConnection> started = new LinkedHashMap<>();
    /**
     * IntentServices whose looper is already paused, so each instance is paused only once.
     */
    private final Set<Service> pausedLoopers = new HashSet<>();
    /**
     * AsyncTask work queued by the overridden executor; pump runs it on the test thread.
     */
    private final ArrayDeque<Runnable> backgroundTasks = new ArrayDeque<>();
    /**
     * One counter for all services, so every delivery gets a higher start id than the one before.
     */
    private int startId;

    /**
     * The application of every test (robolectric.properties): each test is a new process, so the
     * statics that a process would start without are cleared.
     */
    public static class Process extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            try {
                // Each pair is a class name and a static field; Field.set(null, null) clears a
                // static field, so each test starts as a new process would.
                for (String[] name : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                        {Audio31332_PlaylistManager.class.getName(), "currentPlaylist"},
                        {AudioCacheService.class.getName(), "caches"}, {AudioService.class.getName(), "instance"}}) {
                    Field field = Class.forName(name[0]).getDeclaredField(name[1]);
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's media store: it takes the _data rows of an app that targets SDK 28, which
     * Robolectric's fake provider refuses.
     */
    public static class MediaProvider extends ContentProvider {
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Each insert gets the next id, 1, 2 and so on, appended to the uri it was given.
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Android's showDialog (robolectric.properties): a managed dialog that already exists is
     * prepared again each time it is shown; Robolectric's prepares it only when it is created.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            // Only a dialog that already exists is prepared here; the superclass creates and
            // prepares a new one.
            if (dialog != null)
                ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                        ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                        ClassParameter.from(Bundle.class, args));
            return super.showDialog(id, args);
        }
    }

    private Host(ActivityController<Audio31332> controller) {
        this.controller = controller;
    }

    /**
     * Launches the MAIN/LAUNCHER activity of the manifest; extras, when not null, join its intent.
     */
    public static Host launch(Intent extras) {
        // Robolectric then creates the service a bind names and connects its real binder
        System.setProperty("robolectric.bindRealServices", "true");
        // Every data source reports a 10000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // MediaProvider is registered under the authority "media".
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null)
            launch.putExtras(extras);
        // Fails at once if the manifest's launcher activity is not Audio31332.
        if (!Audio31332.class.getName().equals(launch.getComponent().getClassName()))
            throw new IllegalStateException("the launcher is " + launch.getComponent());
        Host host = new Host(Robolectric.buildActivity(Audio31332.class, launch));
        // AsyncTasks are queued instead of run, so pump decides when they happen.
        ShadowPausedAsyncTask.overrideExecutor(host.backgroundTasks::add);
        // setup takes the activity through create, start and resume; the pump then settles
        // whatever that started.
        host.controller.setup();
        host.pump();
        return host;
    }

    public Audio31332 activity() {
        return controller.get();
    }

    /**
     * The track list the screen shows.
     */
    public Playlist playlist() {
        // The activity's private playlist field, read by reflection.
        return (Playlist) field(activity(), "playlist");
    }

    /**
     * Runs everything that is pending until nothing is left.
     */
    public void pump() {
        // Gives up after 200 rounds, so work that keeps scheduling more work ends in an exception
        // instead of a hang.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            while (!backgroundTasks.isEmpty()) {
                backgroundTasks.poll().run();
                busy = true;
            }
            // All queued intents are drained before any is delivered; services those deliveries
            // start are seen in the next round.
            List<Intent> intents = new ArrayList<>();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
                intents.add(intent);
            for (Intent intent : intents) {
                // bindService intents are recorded in the same queue, so the host's keep-alive
                // binds and binds that already have a binder are skipped.
                if (!KEEP_ALIVE.equals(intent.getAction()) && !isBindIntent(intent)) {
                    deliver(intent);
                    busy = true;
                }
            }
            // A copy of the keys is walked because entries are removed inside the loop.
            for (Class<?> cls : new ArrayList<>(started.keySet())) {
                Service service = service(cls.asSubclass(Service.class));
                if (service instanceof IntentService) {
                    // Runs the work queued on the IntentService's paused looper.
                    shadowOf(serviceLooper((IntentService) service)).idle();
                }
                // A service that stopped itself, or is gone, loses the host's keep-alive binding,
                // which lets it be destroyed.
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    app.unbindService(started.remove(cls));
                    busy = true;
                }
            }
            // Returns only after a round that did nothing and left the main looper idle.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle())
                return;
        }
        throw new IllegalStateException("the app never settles");
    }

    /**
     * Moves the clock on in steps, so players progress and finish, and pumps after each step.
     */
    public void advance(long millis) {
        // Steps of at most 250 ms: 600 runs as 250, 250, then 100, each followed by a pump.
        for (long left = millis; left > 0; left -= 250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, left)));
            pump();
        }
    }

    /**
     * The live instance of a service, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // Bound services are found by ComponentName in ShadowInstrumentation's records, and each
        // record holds the instance in its service field.
        Object record = boundRecords().get(new ComponentName(app, cls));
        return record != null ? (T) field(record, "service") : null;
    }

    public void click(int viewId) {
        activity().findViewById(viewId).performClick();
        pump();
    }

    /**
     * Chooses an item of a track's context menu: the group names the action, the item id is the
     * track's position.
     */
    public boolean context(int group, int position) {
        // The item id carries the track's position and the group id the action, which is how the
        // activity reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = activity().onContextItemSelected(item);
        pump();
        return handled;
    }

    public boolean option(int itemId) {
        boolean handled = shadowOf(activity()).clickMenuItem(itemId);
        pump();
        return handled;
    }

    /**
     * Recreates the activity for a new orientation. Robolectric's showDialog keeps dialogs apart
     * from Android's managed dialogs, so the platform's part is done here: the old activity's
     * dialogs go with it, and those that were showing are shown again by the new one.
     */
    @SuppressWarnings("unchecked")
    public void rotate() {
        Map<Integer, Dialog> showing = new LinkedHashMap<>();
        // The dialogs that are showing are collected before the change, because the change
        // replaces the activity.
        for (Map.Entry<Integer, Dialog> entry : ((Map<Integer, Dialog>) field(shadowOf(activity()), "dialogForId")).entrySet())
            if (entry.getValue().isShowing())
                showing.put(entry.getKey(), entry.getValue());
        Configuration configuration = new Configuration(activity().getResources().getConfiguration());
        // Any orientation other than landscape becomes landscape, and landscape becomes portrait.
        configuration.orientation = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(configuration);
        for (Map.Entry<Integer, Dialog> entry : showing.entrySet()) {
            // The old activity's dialog is dismissed, then the new activity shows the same id
            // again.
            entry.getValue().dismiss();
            activity().showDialog(entry.getKey());
        }
        pump();
    }

    public void restart() {
        // pause and stop, then restart, start and resume, with a pump after each half, as when the
        // app goes to the background and comes back.
        controller.pause().stop();
        pump();
        controller.restart().start().resume();
        pump();
    }

    /**
     * What the screen shows: the title, a line per row, the controls.
     */
    public String screen() {
        Audio31332 activity = activity();
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getTitle()).append(" ==\n");
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = recycler.getAdapter();
        // A fresh holder is created and bound for each row, so every row is listed whatever the
        // layout has drawn.
        for (int i = 0, n = adapter != null ? adapter.getItemCount() : 0; i < n; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            out.append(i + 1).append(". ").append(text(holder.itemView, R.id.row_title));
            String status = text(holder.itemView, R.id.row_status);
            // The status appears in brackets only when the row shows one.
            out.append(status.length() > 0 ? "  [" + status + "]" : "").append('\n');
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        out.append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n')
                .append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
                .append(text(activity.getWindow().getDecorView(), R.id.time_total))
                .append("  seek ").append(seekBar.getProgress()).append('/').append(seekBar.getMax()).append('\n')
                .append(shown(activity, R.id.prev, "Prev")).append(shown(activity, R.id.play, "Play"))
                .append(shown(activity, R.id.pause, "Pause")).append(shown(activity, R.id.next, "Next"))
                .append(shown(activity, R.id.indicator_shuffle, "Shuffle")).append(shown(activity, R.id.indicator_repeat, "Repeat"));
        return out.toString();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A missing or hidden view gives "", so hidden text never reaches screen().
        return view != null && view.getVisibility() == View.VISIBLE ? String.valueOf(view.getText()) : "";
    }

    private static String shown(Audio31332 activity, int id, String word) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? "[" + word + "] " : "";
    }

    /**
     * Creates the service when it is not running, then hands it the intent. IntentService work
     * waits for pump(), so cancelling can reach queued work as on a device.
     */
    private void deliver(Intent intent) {
        Class<? extends Service> cls;
        try {
            // The intent's component names the class, which must be a Service.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + intent.getComponent(), e);
        }
        // On the first start, a keep-alive bind with BIND_AUTO_CREATE makes Robolectric create the
        // service; idling connects it before it is looked up.
        if (!started.containsKey(cls)) {
            ServiceConnection keepAlive = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            app.bindService(new Intent(KEEP_ALIVE, null, app, cls), keepAlive, Context.BIND_AUTO_CREATE);
            started.put(cls, keepAlive);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Service service = service(cls);
        // add returns true only the first time, so each IntentService's looper is paused once, and
        // its work then waits for pump.
        if (service instanceof IntentService && pausedLoopers.add(service))
            shadowOf(serviceLooper((IntentService) service)).pause();
        // Clears the shadow's self-stopped flag, so a stopSelf from earlier work does not make
        // pump unbind a service that has just been given new work.
        setField(shadowOf(service), "selfStopped", false);
        service.onStartCommand(intent, 0, ++startId);
    }

    private boolean isBindIntent(Intent intent) {
        Object record = boundRecords().get(intent.getComponent());
        // An intent counts as a bind when its component has a record whose binders map holds an
        // equal intent; FilterComparison compares the intents without their extras.
        return record != null && ((Map<?, ?>) field(record, "binders")).containsKey(new Intent.FilterComparison(intent));
    }


    private Map<?, ?> boundRecords() {
        Object shadow = org.robolectric.shadow.api.Shadow.extract(ShadowInstrumentation.getInstrumentation());
        // The records are private fields of Robolectric's bound-service bookkeeping, reached
        // through the instrumentation's shadow.
        return (Map<?, ?>) field(field(shadow, "realBoundServices"), "records");
    }

    private static Looper serviceLooper(IntentService service) {
        return (Looper) field(service, "mServiceLooper");
    }

    private static void setField(Object owner, String name, Object value) {
        try {
            declared(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object field(Object owner, String name) {
        try {
            return declared(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Object owner, String name) {
        // The search walks up through the superclasses, since a field may be declared on a parent
        // class, such as a shadow's base class.
        for (Class<?> cls = owner.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("no field " + name + " in " + owner.getClass());
    }
}
