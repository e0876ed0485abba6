/*
 * Tests playback end to end: row taps, buttons, the seek bar, context items and option menu items
 * of Audio31332 drive the AudioService that it binds and starts. Host gives every source a 10 s
 * duration, and advance() moves the clock in 250 ms steps, so elapsed time, blinking and track
 * ends can be checked exactly. The checks read the service's state, the screen's views, the
 * rendered screen() text and the service's foreground notification. Each test launches a fresh
 * Host and stores it in host for the helpers to use.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback through the app as it runs on the host: the rows, the controls and the menus of
 * Audio31332 drive the AudioService that it binds and starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Host host;

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The holder for that position must already exist in the laid-out list; the click is followed
     * by a pump so playback has started before the caller checks it.
     */
    private void tapRow(int position) {
        RecyclerView recycler = host.activity().findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) host.activity().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return host.activity().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the state and the title together, so a test passes only if the right track is the one
     * playing.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title, service().getTitle());
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        host = Host.launch(null);
        tapRow(1);

        assertPlaying("Evening Tone");
        assertEquals("Evening Tone", text(R.id.track_title));
        // Host's media info makes every source last 10000 ms, which is shown as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(host.screen(), host.screen().contains("2. Evening Tone  [Playing]"));
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals("Evening Tone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // After 3500 ms the elapsed time reads 0:03, with seconds cut off, and the seek bar's
        // progress, here in milliseconds, lies between 3000 and 4000.
        host.advance(3500);
        assertEquals("0:03", text(R.id.time_current));
        int progress = ((SeekBar) host.activity().findViewById(R.id.seekbar)).getProgress();
        assertTrue(progress >= 3000 && progress < 4000);

        // the context menu's play item does the same
        host.context(15, 0);
        assertPlaying("Morning Tone");
        assertEquals("Morning Tone", text(R.id.track_title));
    }

    @Test
    public void playAndPauseButtons() {
        host = Host.launch(null);
        host.click(R.id.play);
        assertPlaying("Morning Tone");

        // Pausing at about 2000 ms and waiting 2000 ms more must leave the position under 2500,
        // which shows the pause froze it.
        host.advance(2000);
        host.click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));

        // play again resumes where it paused
        host.advance(2000);
        host.click(R.id.play);
        assertPlaying("Morning Tone");
        assertTrue(service().getPosition() >= 2000 && service().getPosition() < 2500);
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void stopMenuItemStopsAndTakesTheNotificationAway() {
        host = Host.launch(null);
        tapRow(0);
        host.advance(1000);
        assertTrue(host.option(R.id.stop));

        AudioService service = service();
        assertTrue(service.isStopped());
        // A stopped service reports its position as -1.
        assertEquals(-1, service.getPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(host.screen(), host.screen().contains("1. Morning Tone  [Stopped]"));
    }

    @Test
    public void previousAndNextPlayWhilePlayingAndOnlyMoveTheRowWhileStopped() {
        host = Host.launch(null);
        // While stopped, the first next makes index 0 current and the second makes index 1, with
        // nothing playing.
        host.click(R.id.next);
        host.click(R.id.next);
        assertTrue(service().isStopped());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(host.screen(), host.screen().contains("2. Evening Tone  [Stopped]"));

        tapRow(1);
        host.click(R.id.next);
        assertPlaying("Remote Tone");
        // Remote Tone is played as a stream rather than from a local file.
        assertTrue(service().isStreaming());
        host.click(R.id.prev);
        assertPlaying("Evening Tone");
        assertTrue(host.screen(), host.screen().contains("2. Evening Tone  [Playing]"));
    }

    @Test
    public void seekBarDragAndContextRewind() {
        host = Host.launch(null);
        tapRow(0);
        SeekBar seekBar = host.activity().findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag by a person would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        host.pump();
        assertEquals(6000, service().getPosition());
        assertEquals("0:06", text(R.id.time_current));

        // Group 18 on row 0 rewinds to 0, and the seek bar and time follow.
        host.context(18, 0);
        assertEquals(0, service().getPosition());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void titleLineShowsTheTrackThenTheErrorOfASourceThatFailsToOpen() {
        host = Host.launch(null);
        tapRow(0);
        assertEquals("Morning Tone", text(R.id.track_title));

        String url = service().getPlaylist().getItem(2).url;
        // ShadowMediaPlayer throws the IOException when the remote url is set as the data source,
        // so tapping row 2 fails to open it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        tapRow(2);
        AudioService service = service();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void elapsedTimeBlinksWhilePaused() {
        host = Host.launch(null);
        tapRow(0);
        host.click(R.id.pause);
        View time = host.activity().findViewById(R.id.time_current);
        List<Integer> seen = new ArrayList<>();
        // While paused, each 500 ms step flips the elapsed time's visibility, starting with it
        // hidden.
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            seen.add(time.getVisibility());
        }
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.VISIBLE), seen);

        host.click(R.id.play);
        // After resuming, the time stays visible.
        host.advance(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The AutoPlayTrack extra of 1 starts row 1's track at launch.
        host = Host.launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertPlaying("Evening Tone");
        assertEquals("Evening Tone", text(R.id.track_title));
    }

    @Test
    public void repeatModesAtATracksEnd() {
        host = Host.launch(null);
        host.option(R.id.repeat_mode_single);
        tapRow(0);
        // ONE_TRACK: 500 ms past the end, the same track is playing again from near its start.
        host.advance(Host.TRACK_MILLIS + 500);
        assertPlaying("Morning Tone");
        assertTrue(service().getPosition() < 1000);

        host.option(R.id.repeat_mode_all);
        // Row 3 is the last row; with ALL_TRACKS its end wraps play around to row 0.
        tapRow(3);
        host.advance(Host.TRACK_MILLIS + 500);
        assertPlaying("Morning Tone");
        assertEquals(0, service().getPlaylist().getCurrentIndex());

        host.option(R.id.repeat_mode_off);
        tapRow(3);
        host.advance(Host.TRACK_MILLIS + 500);
        // Repeat OFF: when the last track ends, playback stops and the notification goes away.
        assertTrue(service().isStopped());
        assertTrue(shadowOf(service()).isForegroundStopped());
    }

    @Test
    public void aRefreshedListKeepsThePlayingTrackCurrent() throws Exception {
        // a saved list brings the Refresh item; its one track is the arrays' second
        Playlist saved = new Playlist.Builder(RuntimeEnvironment.getApplication()).setTracks(new String[]{"track2.mp3"},
                new String[]{"Saved"}, new String[]{""}, new String[]{"asset"}).build();
        saved.id = "Audio31332/playlist_0";
        // The saved list is written under the activity's playlist file name before launch, so the
        // activity starts with it.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Audio31332_playlist.json");
        host = Host.launch(null);
        tapRow(0);
        assertTrue(host.option(R.id.refresh));

        // Row 0 of the saved list used track2.mp3; once refreshed, that track sits at row 2 and
        // stays current, so next leads on to Remote Tone.
        assertTrue(host.screen(), host.screen().contains("2. Evening Tone  [Playing]"));
        host.click(R.id.next);
        assertPlaying("Remote Tone");
    }
}
