/*
 * RecyclerView adapter that reads a Playlist on every bind instead of copying it; setPlaylist
 * swaps the list and redraws every row. Rows are inflated from the layout id passed in, and each
 * holder forwards clicks and context-menu requests with its current adapter position.
 * onBindViewHolder sets the title and the optional description. On the playlist's current index it
 * also sets a play or pause icon that follows playlist.playerState, and a bold title.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, marking the current one with the playlist's player state.
 */
class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then act as an empty list, and RecyclerView binds only
     * positions below getItemCount, so onBindViewHolder reads it unchecked.
     */
    private Playlist playlist;

    TrackListAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuCreateListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row rebinds, since no per-item changes are known.
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null when there is none.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so a moved row reports where it is now;
                // while the row is being removed or the data is changing it is
                // RecyclerView.NO_POSITION, and that value is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        // Also makes the row long-clickable; the activity's onContextItemSelected gets the choice.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view,
                    ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so rows without a description collapse.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        boolean current = position == playlist.getCurrentIndex();
        int stateIcon = 0;
        if (current) {
            // Preparing shares the play arrow with Playing; every other state leaves 0, so even
            // the current row then shows no icon.
            switch (playlist.playerState) {
                case Playing:
                case Preparing:
                    stateIcon = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    stateIcon = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        // Both branches set visibility because holders are reused: otherwise a row that once
        // showed an icon would keep it.
        if (stateIcon != 0) {
            holder.state.setImageResource(stateIcon);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // Set on every bind for the same reuse reason, so a row that was current before loses its
        // bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Looks up the three views once per inflated row, so binding needs no findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_row_title);
            description = (TextView) itemView.findViewById(R.id.track_row_description);
            state = (ImageView) itemView.findViewById(R.id.track_row_state);
        }
    }
}
