/*
 * Binds a Playlist's tracks to RecyclerView rows and reports taps and long presses on them. Each
 * holder gets its click and context-menu listeners once, in onCreateViewHolder. Those listeners
 * read holder.position when the event fires, and onBindViewHolder rewrites it on every bind, so a
 * recycled row always reports the track it now shows. setPlaylist swaps the data and redraws every
 * row, and getItem and getItemCount treat a null playlist as empty.
 */
package com.solrefen.offline.henzproduction;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist in the given row layout: the track's title in android.R.id.text1 and its
 * description in android.R.id.text2. The current track's row is activated and its title bold. A
 * tap selects the track, and a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        /**
         * -1 until the first bind. The listeners read it at event time, so every bind must set it,
         * or a recycled row would report its previous track.
         */
        int position = -1;

        TrackHolder(View itemView) {
            super(itemView);
            this.title = itemView.findViewById(android.R.id.text1);
            this.description = itemView.findViewById(android.R.id.text2);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextListener contextListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
            TrackContextListener contextListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows the given playlist instead. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at the position, or null when the playlist has none there. */
    public Object getItem(int position) {
        // Covers a null playlist and any index the playlist rejects, so a bind past the end shows
        // a blank row rather than failing.
        if ((this.playlist == null) || !this.playlist.isValidIndex(position)) {
            return null;
        }
        return this.playlist.getItem(position);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        final TrackHolder holder = new TrackHolder(this.inflater.inflate(this.rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onTrackSelected(holder.position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextListener.onCreateTrackContextMenu(menu, holder.position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.position = position;
        // The cast expects the playlist's items to be AudioItem. A null item leaves the title and
        // description null.
        AudioItem item = (AudioItem) getItem(position);
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;
        boolean current = (this.playlist != null) && this.playlist.isCurrentIndex(position);

        // Activation and typeface are both set on every bind, in both directions, because a
        // recycled row keeps whatever the last track left on it.
        holder.itemView.setActivated(current);
        // The row layout may lack text1 or text2, so each view is checked before it is used.
        if (holder.title != null) {
            holder.title.setText(title);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        }
        if (holder.description != null) {
            holder.description.setText(description);
            // A null or empty description uses GONE rather than INVISIBLE, so the row gives up the
            // second line's space.
            holder.description.setVisibility(
                    (description != null && description.length() > 0) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return (this.playlist == null) ? 0 : this.playlist.size();
    }
}
