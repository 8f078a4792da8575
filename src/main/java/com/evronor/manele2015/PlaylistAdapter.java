/*
 * Turns a Playlist into RecyclerView rows. getItemCount and getItem read the current playlist, and
 * a null playlist gives zero rows and no items. onBindViewHolder fills a recycled RowHolder, and
 * shows the state icon only on the playlist's current index. RowHolder passes taps and long
 * presses to the two listeners as adapter positions.
 */
package com.evronor.manele2015;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and, on the current track, whether it plays or is
 * paused. A tap goes to the ItemClickListener, a long press builds its context menu through the
 * ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the row's adapter position, which can be -1 (RecyclerView.NO_POSITION) while the row is
     * being removed or laid out again.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    } // interface ItemClickListener


    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    } // interface ContextMenuListener

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null, which counts as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    } // PlaylistAdapter()


    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row with no per-item diff, because the new list can differ anywhere.
        notifyDataSetChanged();
    } // setPlaylist()


    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    } // getItem()


    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    } // getItemCount()


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    } // onCreateViewHolder()


    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // If row 2 is current and paused, it gets Paused and the pause icon; every other row
        // counts as Stopped and hides its icon.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position)
                ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        if (state == AudioService.PlaybackState.Stopped) {
            holder.state.setVisibility(View.GONE);
        } else {
            // Paused shows button_pause; any other non-stopped state, such as Preparing, shows
            // button_play.
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? R.drawable.button_pause : R.drawable.button_play);
            // Set explicitly because a recycled holder may still be GONE from an earlier row.
            holder.state.setVisibility(View.VISIBLE);
        } // if playing, preparing or paused
    } // onBindViewHolder()


    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final ImageView state;

        /**
         * The views are looked up once per holder, so binding does not search the row again.
         */
        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        } // RowHolder()


        @Override
        public void onClick(View view) {
            // The position is read at click time and may be -1; the listener has to check it.
            clickListener.onItemClick(getAdapterPosition());
        } // onClick()


        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        } // onCreateContextMenu()
    } // class RowHolder
} // class PlaylistAdapter
