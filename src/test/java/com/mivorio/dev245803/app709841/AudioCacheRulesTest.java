/*
 * Checks two cache rules without starting a service. The first is that an AudioCacheMap written to
 * a Parcel and read back through its CREATOR keeps each entry's int, string, download flag and
 * CacheState. The second is that HttpHelper.hasUnacceptableContentType refuses a response only
 * when its content type is on the given list.
 */
package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.mivorio.dev245803.app709841.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

/** The rules under the cache's jobs: the map's parcel round trip and the content-type check. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
	@Test
	public void theCacheMapKeepsEveryEntryThroughAParcel() {
		AudioCacheMap map = new AudioCacheMap();
		// Entry a gets only an int and a state, so its copy must still report it as not
		// downloaded; entry b gets a path, the download flag and a state.
		map.putIntOfType("http://127.0.0.1/a.mp3", 42000, CacheState.PLAYING);
		map.putString("http://127.0.0.1/b.mp3", "/cache/b.mp3");
		map.putBoolean("http://127.0.0.1/b.mp3", true);
		map.setType("http://127.0.0.1/b.mp3", CacheState.DOWNLOADED);

		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads the bytes just written rather than
		// starting from the end of them.
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);

		assertEquals(42000, copy.getInt("http://127.0.0.1/a.mp3"));
		assertEquals(CacheState.PLAYING, copy.getType("http://127.0.0.1/a.mp3"));
		assertFalse(copy.isDownloaded("http://127.0.0.1/a.mp3"));
		assertTrue(copy.isDownloaded("http://127.0.0.1/b.mp3"));
		assertEquals("/cache/b.mp3", copy.getString("http://127.0.0.1/b.mp3"));
		assertEquals(CacheState.DOWNLOADED, copy.getType("http://127.0.0.1/b.mp3"));
		assertFalse(copy.contains("http://127.0.0.1/c.mp3"));
	}

	/**
	 * A connection that never touches the network: connect and disconnect do nothing, and
	 * getContentType returns the given value, which may be null.
	 */
	private static HttpURLConnection answering(final String contentType) throws Exception {
		return new HttpURLConnection(new URL("http://127.0.0.1/")) {
			@Override
			public String getContentType() {
				return contentType;
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}

			@Override
			public void connect() {
			}
		};
	}

	@Test
	public void onlyTheListedContentTypesAreRefused() throws Exception {
		// The match ignores case and the charset parameter, so "Text/HTML; charset=UTF-8" counts
		// as text/html, while audio/mpeg and a missing content type are both let through.
		assertTrue(HttpHelper.hasUnacceptableContentType(answering("Text/HTML; charset=UTF-8"),
				Collections.singletonList("text/html")));
		assertFalse(HttpHelper.hasUnacceptableContentType(answering("audio/mpeg"),
				Collections.singletonList("text/html")));
		assertFalse(HttpHelper.hasUnacceptableContentType(answering(null),
				Collections.singletonList("text/html")));
	}
}
