/*
 * Binds a Playlist to a RecyclerView and passes row events back to the owner through the two
 * listener interfaces. The adapter keeps a reference to the playlist rather than a copy and reads
 * it on every bind. Changes to its items, current track or playbackState appear once the rows are
 * rebound, for instance after setPlaylist. The inner ViewHolder reaches the adapter's listeners
 * directly and reports the position it holds at the moment of the event.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track: its title, and for the current track the playback state. A tap selects the
 * track; a long press opens its context menu, whose items reach the activity's
 * onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the row's adapter position, which can be RecyclerView.NO_POSITION (-1) if the tap
     * lands while the row is being removed or rebound.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Gets the menu being built together with the position of the long-pressed row.
     */
    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null, and every read checks for that, so the list then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows without a playlist also keeps onBindViewHolder from running, whose status line
        // reads playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // applies the row layout's params.
        return new ViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : "");
        // Only the current track shows the name of the playbackState constant. Other rows set an
        // empty text because a recycled holder may still carry an earlier row's status.
        holder.statusView.setText(playlist.isCurrent(position) ? playlist.playbackState.name() : "");
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
            // One holder object per row serves as both its click listener and its context-menu
            // listener.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the event happens, not when the row was bound, because
            // rows can shift between bind and tap.
            if (selectListener != null)
                selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null)
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
