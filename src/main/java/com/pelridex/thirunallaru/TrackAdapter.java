/*
 * Binds a Playlist to a RecyclerView. The row count and each row's text come from the playlist,
 * and its current index and player state decide which row is highlighted and which icon that row
 * shows. Taps and long presses go to the two listener interfaces with the row's adapter position,
 * read when the event comes. A bound row keeps its highlight and icon until it is bound again. So
 * after the playlist, its current index or its player state changes, the owner must call
 * setPlaylist or notify the adapter.
 */
package com.pelridex.thirunallaru;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist entry: its title and description, with the current row highlighted and
 * marked as playing or paused. A tap selects the track; a long press opens its context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int index);
    }

    public interface TrackMenuListener {
        /**
         * Fills the context menu of the row at index.
         */
        void onCreateTrackContextMenu(ContextMenu menu, int index);
    }

    /**
     * Looks up the row's three views once per inflated row, so binding does not search the layout
     * again.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView indicator;

        TrackViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            indicator = (ImageView) view.findViewById(R.id.row_indicator);
        }
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * The accent colour marks the current row: a light shade behind it, full strength on its
     * indicator.
     */
    private final int accentColor;
    /**
     * May be null; every read checks for it, and a null playlist shows no rows.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener,
                        Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
        this.accentColor = AppInfo.getAccentColor(context);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The entry at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        // Index checks go through the playlist, so any position that isValidIndex rejects gives
        // null rather than an exception.
        return ((playlist != null) && playlist.isValidIndex(index)) ? playlist.itemAt(index) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // lets the row layout's layout params apply.
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        // The row's position is read when the event comes, so it stays right after changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // Every attribute is set on each bind, in both branches, because holders are recycled and
        // would otherwise keep another row's text, highlight or icon.
        AudioItem item = getItem(position);
        holder.title.setText((item != null) ? item.title : "");
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes only the title's
        // height.
        holder.description.setVisibility(((description != null) && !description.isEmpty()) ? View.VISIBLE : View.GONE);

        boolean current = (playlist != null) && (playlist.currentIndex() == position);
        holder.itemView.setActivated(current);
        // Keeps the accent's RGB and sets its alpha to 0x30 (48 of 255): an accent of 0xFF2196F3
        // gives 0x302196F3. A colour of 0 is fully transparent, which clears the highlight from a
        // recycled row.
        holder.itemView.setBackgroundColor(current ? ((accentColor & 0x00FFFFFF) | 0x30000000) : 0);
        // A null typeface keeps the default family and changes only its style.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // The current row shows the player's state: play while playing or preparing, pause while
        // paused, nothing when stopped.
        AudioService.PlayerState state = current ? playlist.playerState : null;
        if ((state == AudioService.PlayerState.Playing) || (state == AudioService.PlayerState.Preparing)) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_play);
            holder.indicator.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlayerState.Paused) {
            holder.indicator.setImageResource(android.R.drawable.ic_media_pause);
            holder.indicator.setVisibility(View.VISIBLE);
        } else {
            holder.indicator.setVisibility(View.GONE);
        }
        // SRC_IN keeps the icon's shape and paints it in the accent colour.
        holder.indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
}
