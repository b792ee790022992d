package com.mivorio.dev245803.app709841;

/**
 * Contract for a key-based store covering cache items, each with a CacheState, their URLs and
 * paths, a cache folder, and plain string, int and boolean values.
 */
public interface DataStore
{
	void addListener(Listener listener);

	String resolveUrl(String key);
	String resolvePath(String key);
	CacheItem getItem(String key);
	CacheItem.CacheState getType(String key);
	void setType(String key, CacheItem.CacheState type);
	String getCacheFolder();

	String getString(String key);
	void putString(String key, String value);
	void putInt(String key, int value);
	void putIntOfType(String key, int value, CacheItem.CacheState type);
	void putBoolean(String key, boolean value);
	int getInt(String key);

	boolean contains(String key);
	boolean isDownloaded(String key);

	public interface Listener
	{
		/**
		 * Called with the key and the state it now has.
		 */
		void onItemChanged(String key, CacheItem.CacheState newType);
	}
}
