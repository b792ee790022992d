package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a podcast's episode list: each shows the episode's title, its date and its state,
 * the player's for the list's current track and the audio cache's for the others. A tap opens the
 * episode and a long press asks the screen for the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ItemHolder> {
	public interface ItemClickListener {
		void onItemClick(int index);
	}

	/** Item ids of the menu are the playlist index, group ids pick the action. */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutId;
	private Playlist playlist;
	private DataStore dataStore;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, DataStore dataStore, int rowLayoutId) {
		this.context = context;
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.dataStore = dataStore;
		this.rowLayoutId = rowLayoutId;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The store of the cache states; null while the cache service is unbound. */
	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
		notifyDataSetChanged();
	}

	/** The item of the row, or null for no such row. */
	public AudioItem getItem(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		final AudioItem item = getItem(position);
		holder.title.setText(item.title);
		String date = "";
		if (item.date != null) {
			final Date parsed = DateParser.parse(item.date);
			date = (parsed != null) ? DateUtils.formatDateTime(context, parsed.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : item.date;
		}
		holder.date.setText(date);
		holder.status.setText(getStatus(position, item));
	}

	/** The player's state for the list's current track while it is loaded, else the cache's state. */
	private String getStatus(int position, AudioItem item) {
		CacheItem.CacheState state = (dataStore != null) ? dataStore.getType(item.uri) : CacheItem.CacheState.NONE;
		if (playlist.isCurrentIndex(position)) {
			if (playlist.playbackState == AudioService.PlaybackState.Preparing) {
				return context.getString(R.string.buffering);
			} else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
				state = CacheItem.CacheState.PAUSED;
			} else if (playlist.playbackState == AudioService.PlaybackState.Playing
					&& state != CacheItem.CacheState.STREAMING) {
				state = CacheItem.CacheState.PLAYING;
			}
		}
		return state.getLabel(context);
	}

	final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener, SelectiveDividerItemDecoration.DividableHolder {
		final TextView title;
		final TextView date;
		final TextView status;

		ItemHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			date = (TextView) row.findViewById(R.id.date_text);
			status = (TextView) row.findViewById(R.id.status_text);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}

		@Override
		public boolean isDividable() {
			return true;
		}
	}
}
