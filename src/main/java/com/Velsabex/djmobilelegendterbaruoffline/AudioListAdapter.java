/*
 * Binds a Playlist to RecyclerView rows. Each row shows the item's title and description, plus a
 * marker on the playlist's current index. A row's tap and context-menu callbacks are attached
 * once, when the holder is created. They report the row's position as it is at event time, so the
 * screen maps it back through getItem.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist item, inflated from the screen's row layout; the current item's row shows
 * list_item_playing. Taps and context-menu requests go back to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnContextMenuCreateListener menuListener, Playlist playlist,
                            @LayoutRes int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since a new playlist can differ in both items and current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when no playlist is set; the position is not range-checked here.
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous ViewHolder subclass is enough because rows look their views up by id on
        // each bind.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayout, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is read at click time, so it reflects moves since binding; it
                // can be RecyclerView.NO_POSITION for a row being removed. Both listeners must be
                // non-null, as they are called without checks.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only positions below getItemCount reach here, so playlist is non-null and the item
        // exists.
        AudioItem item = getItem(position);
        View row = holder.itemView;
        ((TextView) row.findViewById(R.id.list_item_title)).setText(item.title);
        ((TextView) row.findViewById(R.id.list_item_description)).setText(item.description);
        // INVISIBLE keeps the marker's space, unlike GONE, so the row's text does not shift when
        // the current track changes.
        row.findViewById(R.id.list_item_playing)
           .setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.INVISIBLE);
    }
}
