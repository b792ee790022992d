package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.mivorio.dev245803.app709841.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache held in memory: one CacheItem per episode address. It is Parcelable so that
 * the saver and the loader can carry it in their intents. Screens read it from their own threads,
 * so every access is synchronized. The boolean value of an address is its downloaded flag, and
 * isDownloaded tells whether the address has a downloaded file.
 */
public class AudioCacheMap implements DataStore, Parcelable {
	/** A shared empty cache; AudioCacheService replaces it before writing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private Listener listener;

	public AudioCacheMap() {
	}

	@Override
	public synchronized void addListener(Listener listener) {
		this.listener = listener;
	}

	/** The item of the address, added in state NONE if it is not there yet. */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changeState(String key, CacheState state) {
		CacheItem item = item(key);
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onItemChanged(key, state);
			}
		}
	}

	/** The file that a download of this address is written to, in the cache folder. */
	@Override
	public String resolveUrl(String key) {
		String name = Integer.toHexString(key.hashCode()) + "-" + URLUtil.guessFileName(key, null, null);
		return new File(getCacheFolder(), name).getAbsolutePath();
	}

	/** What a player opens for this address: its downloaded file, or else the address itself. */
	@Override
	public synchronized String resolvePath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded ? item.path : key;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized CacheState getType(String key) {
		return getItem(key).state;
	}

	@Override
	public synchronized void setType(String key, CacheState type) {
		changeState(key, type);
	}

	/** The cache folder that downloads go to. */
	@Override
	public String getCacheFolder() {
		Context context = MivorioApplication.appContext;
		File folder = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
		return (folder != null ? folder : new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS)).getAbsolutePath();
	}

	@Override
	public synchronized String getString(String key) {
		return getItem(key).path;
	}

	@Override
	public synchronized void putString(String key, String value) {
		item(key).path = value;
	}

	@Override
	public synchronized void putInt(String key, int value) {
		item(key).position = value;
	}

	@Override
	public synchronized void putIntOfType(String key, int value, CacheState type) {
		item(key).position = value;
		changeState(key, type);
	}

	@Override
	public synchronized void putBoolean(String key, boolean value) {
		item(key).downloaded = value;
	}

	/** The stored play position, 0 when there is none. */
	@Override
	public synchronized int getInt(String key) {
		return getItem(key).position;
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the address has a downloaded file. */
	@Override
	public synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.position);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.path = in.readString();
				item.position = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
