/*
 * Checks how Audio31332_PlaylistManager loads, expands, saves and cancels the saved track list,
 * and how the activity reacts, by recording every status broadcast the manager sends. Each test
 * writes the list file directly or through saveList, launches Host and drains queued work with
 * pump before asserting. The heard list then holds the broadcasts in the order they were sent. The
 * first line of the screen text is the list's first row, and the saved JSON file shows what the
 * manager wrote.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The saved track list: Audio31332_PlaylistManager's load, expand, save and cancel, and the
 * activity's answers, on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the list file in the app's private files folder; saved() and write() go through
     * getFileStreamPath with the same name, so they reach the file the manager reads.
     */
    private static final String FILE = "Audio31332_playlist.json";
    private static final String PREFIX = "com.obmerel.nagamatbasimalkarbalay.Audio31332.PlaylistManager.";
    private static final String EXTRA = "com.obmerel.nagamatbasimalkarbalay.PlaylistManager.extra.";

    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test, so this starts empty every time; tests clear
     * it again when only later broadcasts matter.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Every status the manager can send is matched, so an unexpected broadcast shows up in
        // heard and fails the ordered comparisons.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Adding 10 skips "broadcast." after the prefix, so the entry is the bare status
                // name plus the STATUS extra when there is one; for example, a NOT_LOADED
                // broadcast carrying STALE is recorded as "PLAYLIST_NOT_LOADED STALE".
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /**
     * A saved list of two tracks, the second current, saved age milliseconds ago.
     */
    private void saveList(long age) throws Exception {
        // The tracks are in reverse order with their own titles, so the rows show whether the
        // saved list or the expanded one is on screen.
        Playlist list = new Playlist.Builder(app).setTracks(new String[]{"track2.mp3", "track1.mp3"},
                new String[]{"Saved B", "Saved A"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        list.id = "Audio31332/playlist_0";
        // With index 1 current, the current item is "Saved A" while the first row reads "Saved B".
        list.setCurrentIndex(1);
        new Playlist.PlaylistLoader(list).save(app, FILE);
        JSONObject json = saved();
        // The timestamp is rewritten after saving, so a test can age the list; a two-day age makes
        // the manager report it as STALE.
        json.put("timestamp", System.currentTimeMillis() - age);
        write(json.toString());
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
    }

    private void write(String text) throws Exception {
        Files.write(app.getFileStreamPath(FILE).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void send(Host host, String action, String filename) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio31332_PlaylistManager.class);
        // With a null name no FILENAME extra is sent, which is how CANCEL is sent.
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        app.startService(intent);
    }

    private static String rows(Host host) {
        // Index 1 is the second line of the screen text, which these tests expect to be the first
        // row, such as "1. Saved B".
        return host.screen().split("\n")[1];
    }

    @Test
    public void aSavedListIsLoadedAndOffersRefresh() throws Exception {
        saveList(0);
        Host host = Host.launch(null);
        assertEquals("1. Saved B", rows(host));
        assertEquals("Saved A", host.playlist().getCurrentItem().title);
        assertTrue(heard.contains("PLAYLIST_LOADED"));
        assertNotNull(Host.field(host.activity(), "refreshMenuItem"));
    }

    @Test
    public void aStaleListIsExpandedFromTheTrackArraysAndSaved() throws Exception {
        // 2 * 86400000 ms is two days, so the loaded list counts as stale and is expanded and
        // saved again instead of being shown.
        saveList(2 * 86400000L);
        Host host = Host.launch(null);
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals("1. Morning Tone", rows(host));
        // The expanded list has four tracks, where the saved one had two.
        assertEquals(4, saved().getJSONArray("items").length());
    }

    @Test
    public void aCorruptListIsExpandedInstead() throws Exception {
        // Unterminated JSON makes the load fail with ERROR_LOADING, and the activity then expands
        // the list.
        write("{\"timestamp\": 1, \"items\": [");
        Host host = Host.launch(null);
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
        assertEquals("1. Morning Tone", rows(host));

        send(host, "LOAD", "missing.json");
        host.pump();
        // NOT_FOUND has to come third from the end, so two more broadcasts follow it after the
        // failed load.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", heard.get(heard.size() - 3));
    }

    @Test
    public void refreshShowsProgressUntilExpandedThenSaves() throws Exception {
        saveList(0);
        Host host = Host.launch(null);
        MenuItem refresh = (MenuItem) Host.field(host.activity(), "refreshMenuItem");
        host.activity().onOptionsItemSelected(refresh);
        // Between the selection and pump, the refresh item carries an action view, which stands
        // for the progress shown while the expansion runs.
        assertNotNull(refresh.getActionView());

        heard.clear();
        host.pump();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertNull(refresh.getActionView());
        assertEquals("1. Morning Tone", rows(host));
        // Index 3, the fourth saved item, is the live stream track.
        assertEquals("Live Radio", saved().getJSONArray("items").getJSONObject(3).getString("title"));
    }

    @Test
    public void theListIsSavedOnStop() throws Exception {
        saveList(0);
        Host host = Host.launch(null);
        // Prev moves the current index from 1 to 0, and stopping the activity has to write that
        // index to the file.
        host.click(R.id.prev);
        host.controller.pause().stop();
        host.pump();
        assertEquals(0, saved().getInt("currentIndex"));
    }

    @Test
    public void restartReloadsASavedListAndExpandsAnExpandedOne() throws Exception {
        saveList(0);
        Host host = Host.launch(null);
        host.controller.pause().stop();
        host.pump();
        saveList(0);
        // The file is rewritten with a title that differs from the one in memory, so the row after
        // restart proves that the file was read again.
        write(saved().toString().replace("Saved B", "Saved again"));
        host.controller.restart().start().resume();
        host.pump();
        assertEquals("1. Saved again", rows(host));

        host.controller.pause().stop();
        host.pump();
        // The preferences are named after the prefix without its trailing dot; a stored status of
        // EXPANDED makes the next restart expand the list instead of loading it.
        app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
        host.controller.restart().start().resume();
        host.pump();
        assertEquals("1. Morning Tone", rows(host));
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        saveList(0);
        Host host = Host.launch(null);
        heard.clear();
        send(host, "LOAD", FILE);
        // CANCEL is queued before pump runs the load, so the only broadcast is the cancellation
        // and no LOADED follows.
        send(host, "CANCEL", null);
        host.pump();
        assertEquals("[ERROR CANCELLED_LOADING]", heard.toString());

        heard.clear();
        send(host, "EXPAND", FILE);
        send(host, "CANCEL", null);
        host.pump();
        assertEquals("[ERROR CANCELLED_EXPANDING]", heard.toString());
    }

    @Test
    public void theManagerReportsWhatItCannotDo() throws Exception {
        Host host = Host.launch(null);
        // An empty filename is expected to fail with ERROR_LOADING.
        send(host, "LOAD", "");
        host.pump();
        // With no current playlist, SAVE has nothing to write, so it reports ERROR_SAVING and the
        // file is never created.
        Audio31332_PlaylistManager.setCurrentPlaylist(null);
        send(host, "SAVE", FILE);
        host.pump();
        send(host, "EXPAND", FILE);
        host.pump();
        assertEquals("[ERROR ERROR_LOADING, ERROR ERROR_SAVING, ERROR ERROR_EXPANDING]", heard.toString());
        // The last error is kept as the stored status, which readStatus returns.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio31332_PlaylistManager.readStatus(app));
        assertTrue(!new File(app.getFilesDir(), FILE).exists());
    }
}
