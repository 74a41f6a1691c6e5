/*
 * Binds a Playlist's rows to a RecyclerView and forwards taps and long presses to the screen's
 * listeners as adapter positions. Each bind reads the row's track and the playlist's current
 * index, and asks AudioCacheService for the cache state of the track's URL. setPlaylist swaps the
 * list and redraws every row, so the screen calls it whenever the list or the player's state
 * changes.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a section's row layout: title, description, and the state of the
 * row, which for the current track is the player's state and otherwise its offline copy's. A tap
 * and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the three text views up once per inflated view, so binding a reused row does no view
     * search.
     */
    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (TextView) view.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached
     * without a list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound because the current row and the state texts can change together.
        notifyDataSetChanged();
    }

    /** The track on a row, or null when there is no such row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent for its layout params but not attached, since
        // RecyclerView attaches it itself.
        final Row row = new Row(inflater.inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because a holder is reused for other rows.
                // While the row is being removed it can be RecyclerView.NO_POSITION (-1), which
                // the listener receives unchanged.
                clickListener.onTrackClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onTrackContextMenu(menu, row.getAdapterPosition());
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        // The playlist is not null-checked here because a null list has zero rows, so RecyclerView
        // never calls this.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A track with a null or empty title shows its URI instead.
        row.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        row.description.setText(item.description);
        CacheItem.CacheState cacheState = AudioCacheService.getCacheState(item.uri);
        // The current row starts with the player's state name and the other rows start empty. The
        // offline copy's state is then appended in capitalised form. A current Stopped track that
        // is DOWNLOADED shows "Stopped · Downloaded", and another row whose copy is QUEUED shows
        // "Queued". NONE adds nothing.
        String state = current ? playlist.playbackState.name() : "";
        if (cacheState != CacheItem.CacheState.NONE) {
            state += (state.isEmpty() ? "" : " · ") + cacheState.name().charAt(0) + cacheState.name().substring(1).toLowerCase();
        }
        row.state.setText(state);
        // Marks the current track so a row layout with an activated-state background can highlight
        // it.
        row.itemView.setActivated(current);
    }
}
