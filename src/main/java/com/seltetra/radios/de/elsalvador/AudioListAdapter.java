/*
 * Shows a Playlist in RecyclerView rows. Titles, descriptions and the play state are read straight
 * from the playlist the adapter holds, and setPlaylist swaps that playlist and redraws every row.
 * A row passes clicks and context-menu requests to the listeners as its adapter position, and the
 * listeners look the track up again with getItem. The play state is marked only on the row at the
 * playlist's current index.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist, each in the station's own row layout, which holds the views
 * audio_list_row_title, audio_list_row_description and audio_list_row_state. The row of the
 * current track shows whether it plays or is paused.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Replaced through setPlaylist; while it is null the list has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is refreshed, because the new playlist can differ from the old in length and
        // order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track with no title shows its URI instead, so a stream added with only an address is
        // still labelled.
        holder.title.setText(item.title != null && !item.title.isEmpty() ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(item.description != null && !item.description.isEmpty() ? View.VISIBLE : View.GONE);
        // Rows other than the current one get a null state and fall through to the hidden icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playbackState : null;
        // Preparing shows the play icon too, so the mark appears as soon as a track is chosen,
        // before it sounds.
        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the text stays at the same place whether or not
            // a row is marked.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        /**
         * Each inflated row looks its views up once, and every later bind reuses them.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.audio_list_row_title);
            description = (TextView) row.findViewById(R.id.audio_list_row_description);
            state = (ImageView) row.findViewById(R.id.audio_list_row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's item is
                // being removed, and the listener gets that value as it is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
