/*
 * Binds a Playlist to a RecyclerView. Each row is inflated from the layout id given to the
 * constructor and filled from Playlist.getItem. The row at the playlist's current index also reads
 * the shared playerState. Holders send taps and context-menu requests to the two listeners, using
 * the position the holder has at the moment of the event. setPlaylist swaps the data source and
 * redraws the list.
 */
package com.meldetec.teloletpoharyanto;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/*
    Shows a playlist's tracks as rows (title, description, and a mark on the current track while
    it plays or is paused). A tap and a long press are reported with the row's position.
*/

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
            ContextMenuListener contextMenuListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    /**
     * No row-level change is known, so every row is redrawn. A null playlist gives an empty list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Gives null when no playlist is set; otherwise the range check is left to Playlist.getItem.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is zero, so onBindViewHolder never reaches the null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        // Only the current index reads playerState. Every other row gets null and takes the else
        // branch. For example, if index 3 is current and paused, row 3 shows ic_pause and all
        // other rows hide the icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : null;
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused) {
            holder.playState.setImageResource(state == AudioService.PlaybackState.Playing ? R.drawable.ic_play : R.drawable.ic_pause);
            holder.playState.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a holder that once marked the current track must be hidden
            // again here. INVISIBLE keeps the icon's space in the row.
            holder.playState.setVisibility(View.INVISIBLE);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView playState;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            playState = (ImageView) itemView.findViewById(R.id.row_play_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position can be RecyclerView.NO_POSITION (-1) while a change is pending, and it
            // is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
