/*
 * Checks the track info dialog that context group 6 opens for the asset, remote and live tracks.
 * Tags are registered in advance with the shadow MediaMetadataRetriever, keyed by the data source
 * the app will open. The live track is pointed at a TrackServer started in the test, and held
 * connections make it report listeners. shown reads each section of the latest dialog and returns
 * null for hidden sections. tearDown closes held connections and stops the server.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stubserver.TrackServer;

/** The track info dialog (context group 6) for asset, remote and live tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String EOL = System.lineSeparator();
    /**
     * Open connections to the live stream, held so the server counts them as listeners until
     * tearDown disconnects them.
     */
    private final List<HttpURLConnection> listeners = new ArrayList<>();
    private TrackServer server;
    private Host host;

    @Before
    public void setUp() {
        host = Host.launch(null);
    }

    @After
    public void tearDown() {
        for (HttpURLConnection listener : listeners)
            listener.disconnect();
        if (server != null)
            server.stop();
    }

    /** The track at that position of the list the screen shows. */
    private AudioItem item(int position) {
        RecyclerView recycler = host.activity().findViewById(R.id.recycler);
        // This is the adapter's own item, so a test that changes its url changes what the dialog
        // fetches.
        return ((PlaylistAdapter) recycler.getAdapter()).getItem(position);
    }

    /** The text of a section of the info dialog on screen; null when the section is hidden. */
    private String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE, such as GONE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tags(DataSource source, String title, String artist, String album, String year) {
        // A null value is registered for a tag the track lacks, and the dialog then hides that
        // section.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /** Registers tags for the asset's file descriptor, which the shadow retriever keys by offset here. */
    private void assetTags(String file, String title, String artist, String album, String year) throws Exception {
        // The transform keys an asset's descriptor by its start offset, so each asset inside the
        // package gets its own key, and the retriever the app opens on the same asset resolves to
        // the tags registered here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = host.activity().getAssets().openFd(file)) {
            tags(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), title, artist, album, year);
        }
    }

    /** A listener that stays on the live stream until the test ends. */
    private void listen(String url) throws Exception {
        HttpURLConnection listener = (HttpURLConnection) new URL(url).openConnection();
        listeners.add(listener);
        // The connection must be accepted and a byte read, so the server counts the listener
        // before the dialog asks for its figures.
        assertEquals(200, listener.getResponseCode());
        assertTrue(listener.getInputStream().read() >= 0);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        assetTags("track1.mp3", "Dawn", "The Tone Makers", "Tones", "2024");
        assertTrue(host.context(6, 0));
        assertEquals("Dawn", shown(R.id.title_text));
        assertEquals("The Tone Makers", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2024", shown(R.id.year_text));
        assertEquals("A short tone shipped with the app.", shown(R.id.description_text));
        // A stored track has no station figures, so that section stays hidden.
        assertNull(shown(R.id.shoutcast_text));

        // closed with its button, the same dialog is refilled for the next track
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertFalse(dialog.isShowing());
        assetTags("track2.mp3", "Dusk", "Night Tones", null, null);
        host.context(6, 1);
        // The dialog that was closed is reused, and its fields must be refilled without older
        // values showing, as with the album that is hidden now.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        assertEquals("Dusk", shown(R.id.title_text));
        assertEquals("Night Tones", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("A lower tone shipped with the app.", shown(R.id.description_text));
    }

    @Test
    public void remoteTrackShowsTheTagsItHas() {
        // The remote track's data source is its url, so the tags are keyed by that address.
        tags(DataSource.toDataSource(item(2).url), "Far away", "The Tone Makers", null, null);
        host.context(6, 2);
        assertEquals("Far away", shown(R.id.title_text));
        assertEquals("The Tone Makers", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void liveStreamShowsTheStationFigures() throws Exception {
        server = TrackServer.start(0);
        String live = "http://localhost:" + server.getPort() + "/live";
        item(3).url = live;
        // Two held listeners make the current and peak listener counts 2.
        listen(live);
        listen(live);
        host.context(6, 3);
        Audio31332 activity = host.activity();
        // The station title appears after the track title and a blank line.
        assertEquals("Live Radio" + EOL + EOL + server.title, shown(R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + EOL
                + activity.getString(R.string.metadata_current_listeners, 2, server.limit) + EOL
                + activity.getString(R.string.metadata_peak_listeners, 2) + EOL
                + activity.getString(R.string.metadata_max_listeners, 1) + EOL
                + activity.getString(R.string.metadata_bitrate, server.bitrate), shown(R.id.shoutcast_text));
        assertNull(shown(R.id.artist_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        // The menu item goes straight to onContextItemSelected, so the progress dialog can be
        // cancelled before pump lets the fetch finish.
        RoboMenuItem menuItem = new RoboMenuItem(2);
        menuItem.setGroupId(6);
        host.activity().onContextItemSelected(menuItem);
        TrackInfoTask task = host.activity().trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        // No info dialog follows the cancelled fetch, so the progress dialog is still the latest
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void openDialogSurvivesRotation() throws Exception {
        assetTags("track2.mp3", "Dusk", "The Tone Makers", null, null);
        host.context(6, 1);
        host.rotate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After rotation the dialog must belong to the new activity and still show the same
        // track's fields.
        assertTrue(dialog.getOwnerActivity() == host.activity()); // the new activity's dialog
        assertEquals("Dusk", shown(R.id.title_text));
        assertEquals("The Tone Makers", shown(R.id.artist_text));
        assertEquals("A lower tone shipped with the app.", shown(R.id.description_text));
    }

    @Test
    public void unreachableStationShowsItsTitleAlone() throws Exception {
        int port;
        // The port is taken and then released, so nothing listens on it and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        item(3).url = "http://localhost:" + port + "/live";
        host.context(6, 3);
        assertEquals("Live Radio", shown(R.id.title_text));
        // When the station gives no figures, its section is hidden and only the track title is
        // shown.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals("A live stream from the server.", shown(R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTheTrackTitle() {
        // A name with no matching asset makes opening it fail, and the dialog falls back to the
        // track's own title.
        item(0).url = "missing.mp3";
        host.context(6, 0);
        assertEquals("Morning Tone", shown(R.id.title_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A short tone shipped with the app.", shown(R.id.description_text));
    }
}
