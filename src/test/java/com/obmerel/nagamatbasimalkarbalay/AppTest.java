/*
 * Robolectric tests that launch Audio31332 through Host and check the start screen, the shuffle
 * and repeat modes, the share intents and the "go to current track" option. They also drive
 * Playlist's advance and previous directly. Modes are read back from the activity's private
 * preferences with modes(), and the track list from the activity's playlist field. Every action
 * goes through Host, which pumps pending work before returning, so each assertion sees the settled
 * state.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The start, shuffle, repeat, share and "go to current track", through Audio31332 on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Returns null when the key was never written; a stored mode is the enum's name, such as
     * "SHUFFLE" or "OFF".
     */
    private static String modes(String key) {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.obmerel.nagamatbasimalkarbalay.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private static Playlist playlist(Host host) {
        return host.playlist();
    }

    @Test
    public void startShowsTheShippedTracksAndTheStoredModes() {
        // The value is committed before launch so that the activity already finds ONE_TRACK while
        // it is created; commit writes synchronously, where apply might not have finished in time.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obmerel.nagamatbasimalkarbalay.AudioActivity", Context.MODE_PRIVATE)
                .edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
        Host host = Host.launch(null);

        // With nothing chosen, the title line reads "No track", both times are 0:00, the seek
        // bar's max is 100, and Play shows while Pause stays hidden.
        assertEquals("== Audio ==\n1. Morning Tone\n2. Evening Tone\n3. Remote Tone\n4. Live Radio\nNo track\n"
                + "0:00 / 0:00  seek 0/100\n[Prev] [Play] [Next] [Shuffle] [Repeat] ", host.screen());
        ImageButton play = host.activity().findViewById(R.id.play);
        ImageButton shuffle = host.activity().findViewById(R.id.indicator_shuffle);
        ImageButton repeat = host.activity().findViewById(R.id.indicator_repeat);
        // the stored ONE_TRACK lights the repeat indicator with the active colour, shuffle stays dim
        assertEquals(play.getColorFilter(), repeat.getColorFilter());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        // getCreatedFromResId tells which drawable resource the indicator was given, so this tells
        // the ONE_TRACK icon apart from the other repeat icons.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleReordersTheListAndTheServiceFollows() {
        Host host = Host.launch(null);
        // Context group 14 on row 1 makes that row's track current; the check below shows the
        // shuffled order begins with it.
        host.context(14, 1);
        AudioService service = host.service(AudioService.class);

        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes("PLAYLIST_MODE"));
        Playlist list = playlist(host);
        // Both lists hold the same tracks, so shuffling only reorders and never adds or drops one.
        assertEquals(new HashSet<>(list.items), new HashSet<>(list.originalItems));
        // the playing track leads the new order, and the service plays the same order
        assertEquals(list.items.get(1), list.originalItems.get(0));
        // The service's playlist has the same play order as the activity's.
        assertEquals(list.originalItems, service.getPlaylist().originalItems);

        host.option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
    }

    @Test
    public void repeatIndicatorCyclesAndTheMenuSetsTheService() {
        Host host = Host.launch(null);
        // Starting from a fresh process with no stored mode, three taps cycle OFF to ONE_TRACK to
        // ALL_TRACKS and back to OFF.
        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes("REPEAT_MODE"));
        host.click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", modes("REPEAT_MODE"));
        host.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes("REPEAT_MODE"));

        // The menu item sets the mode directly, and the activity's playlist and the service both
        // take it.
        host.option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist(host).repeatMode);
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheTitle() {
        Host host = Host.launch(null);
        // With no track chosen, the shared text is "Listening to " followed by the app's title.
        host.option(R.id.share);
        Intent sent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Audio", sent.getStringExtra(Intent.EXTRA_TEXT));

        // one remote track from its context menu: its title and its address
        host.context(4, 2);
        sent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals("Listening to Remote Tone http://localhost:8931/tracks/remote.mp3", sent.getStringExtra(Intent.EXTRA_TEXT));

        // while a track plays, its title, and no address for an asset
        host.context(14, 0);
        host.option(R.id.share);
        sent = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void gotoCurrentTrackTellsThatNoneIsPlaying() {
        Host host = Host.launch(null);
        // true means the activity handled the item.
        assertTrue(host.option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playOrderFollowsTheRepeatMode() {
        // The Builder takes a null context here and four parallel arrays with one entry per track.
        Playlist list = new Playlist.Builder(null).setTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "remote", "live"}).build();
        // With no current track, a manual advance starts at index 0 and reports true.
        assertTrue(list.advance(Playlist.Trigger.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // Under repeat OFF, previous at index 0 does not wrap and reports false.
        assertFalse(list.previous());
        list.setCurrentIndex(2);
        // Repeat OFF: when the last track ends, nothing follows.
        assertFalse(list.advance(Playlist.Trigger.TRACK_ENDED));
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index when the track ends.
        assertTrue(list.advance(Playlist.Trigger.TRACK_ENDED));
        assertEquals(2, list.getCurrentIndex());
        // a person skipping leaves the one track behind, and the list ends without ALL_TRACKS
        assertFalse(list.advance(Playlist.Trigger.MANUAL));
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.advance(Playlist.Trigger.TRACK_ENDED));
        // ALL_TRACKS wraps forward from 2 to 0; previous then wraps back from 0 to 2.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        // in SHUFFLE the play order is originalItems
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.originalItems = new ArrayList<>(Arrays.asList(list.items.get(2), list.items.get(0), list.items.get(1)));
        // The current track c (items index 2) leads originalItems [c, a, b], so advancing moves to
        // a, and the index reported is a's place in items: 0.
        assertTrue(list.advance(Playlist.Trigger.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        // With three tracks, index 3 is past the end and gives null rather than throwing.
        assertNull(list.getItem(3));
    }
}
