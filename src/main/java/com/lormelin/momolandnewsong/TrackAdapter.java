/*
 * Binds a Playlist to RecyclerView rows and passes taps and long presses to the two listeners as
 * adapter positions. Listeners are attached once per holder when the row is created, and the
 * position is read only when an event fires. setPlaylist swaps the data and redraws every row. A
 * null playlist shows as an empty list.
 */
package com.lormelin.momolandnewsong;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows a track's title and description, and the current track's
 * row is marked. A tap plays the track; a long press opens its context menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

	public interface TrackClickListener {
		void onTrackClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class TrackViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		TrackViewHolder(View row) {
			super(row);
			// rowLayoutRes must contain views with the ids row_title and row_description.
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	/**
	 * Not final because setPlaylist replaces it; null means no rows.
	 */
	private Playlist playlist;

	public TrackAdapter(Context context, TrackClickListener clickListener, TrackContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The old and new playlists are not compared, so every row is rebound.
		notifyDataSetChanged();
	}

	/**
	 * Null for a position outside the playlist.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		// Zero rows for a null playlist means onBindViewHolder, which uses the playlist without a
		// null check, is never reached without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Listeners are attached here rather than in onBindViewHolder, so a recycled holder keeps
		// them and reports whatever position it shows when the event fires.
		final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// getAdapterPosition is RecyclerView.NO_POSITION (-1) while the holder is being
				// removed or the data has just changed, and the listener receives that value as it
				// is.
				clickListener.onTrackClick(holder.getAdapterPosition());
			}
		});
		// Setting this listener also makes the row long-clickable, which is what lets a long press
		// open the menu.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Set on every bind, so a recycled row loses the mark of the track it showed before.
		holder.itemView.setActivated(playlist.isCurrentIndex(position));
	}
}
