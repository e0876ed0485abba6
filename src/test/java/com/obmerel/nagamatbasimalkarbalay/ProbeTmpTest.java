package com.obmerel.nagamatbasimalkarbalay;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
    @Test public void probe() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Playlist list = new Playlist.Builder(app).setTracks(new String[]{"track2.mp3", "track1.mp3"},
                new String[]{"Saved B", "Saved A"}, new String[]{"", ""}, new String[]{"asset", "asset"}).build();
        list.id = "Audio31332/playlist_0";
        new Playlist.PlaylistLoader(list).save(app, "Audio31332_playlist.json");
        Host host = Host.launch(null);
        System.out.println("PROBE1\n" + host.screen());
        RecyclerView recycler = host.activity().findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.pump();
        System.out.println("PROBE2\n" + host.screen());
        host.restart();
        AudioService s = host.service(AudioService.class);
        System.out.println("PROBE3\n" + host.screen() + "\nsame list " + (s.getPlaylist() == Audio31332_PlaylistManager.getCurrentPlaylist()));
        System.out.println("refresh " + host.option(R.id.refresh));
        System.out.println("PROBE4\n" + host.screen() + "\n" + s.getPlaylist().getCurrentIndex() + " " + s.getPlaybackState() + " " + s.getTitle());
        host.click(R.id.next);
        System.out.println("PROBE5\n" + host.screen());
    }
}
