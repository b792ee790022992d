package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's ordered list of AudioItems with a current index and repeat and shuffle modes. The
 * id is the podcast's storage key, which is also the asset folder of its bundled files.
 */
public class Playlist {
	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/** AUTOMATIC: build() reads the feeds; MANUAL: it leaves them to the playlist manager. */
	public enum ExpandMode {
		AUTOMATIC, MANUAL
	}

	/** MANUAL: the user asked for another track; AUTOMATIC: the current track ended. */
	public enum AdvanceMode {
		MANUAL, AUTOMATIC
	}

	private static final Random RANDOM = new Random();

	public final String id;
	/** The asset folder of bundled files and feeds (the same key as id). */
	public final String folder;
	/** The part of the owning screens' class names that the playlist's folder starts with. */
	public final String ownerName;
	public String ownerClassName;
	public String title;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public int currentIndex = -1;
	/** The player's state while AudioService plays this list. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** The feed's channel description, author, link and image address. */
	public String description, author, link, imageUrl;
	/** The resource arrays the list was built from. */
	public String[] files, titles, descriptions, trackTypes;
	/** Further settings that a playlist manager carries from an old list to the rebuilt one. */
	public String rotate, resume, rules, tag, artist, extraInfo, filenameFormat, limit, maxTypeCount,
			minItems, folderPath, cacheDirectory, sourceUrl, resourceNote, currentPosition, publishDate,
			sortOrder, trackCount;
	private final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String title) {
		this.id = id;
		this.folder = id;
		this.ownerName = (id != null) ? id.split("/")[0] : "null";
		this.title = title;
	}

	/** True when the podcast's arrays hold a feed, which the playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesId);
		final String[] files = resources.getStringArray(filesId);
		for (int i = 0; i < types.length; i++) {
			if ((AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED) && (i < files.length)
					&& (files[i].length() > 0)) {
				return true;
			}
		}
		return false;
	}

	/** Called before two lists are compared; the comparisons need nothing set up. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/** The item at index, or null for an index outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The first index of a track that isSameAs item, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/** The first index of a track with this uri, or -1. */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** True when other is the same podcast's list (the same id), whatever tracks it holds now. */
	public boolean isSameAs(Playlist other) {
		return (other != null) && (id != null) && id.equals(other.id);
	}

	/** True when other is this list, or the same podcast's list with the same tracks in order. */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)
				|| (((Playlist) other).size() != size())) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Goes to the previous track, from the first to the last. */
	public void previous() {
		if (!items.isEmpty()) {
			currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
		}
	}

	/**
	 * Goes to the next track: a random one when shuffling, the same one when the current track
	 * ended under ONE_TRACK. After the last it goes back to the first, unless the track ended
	 * with repeat OFF, which leaves no current track.
	 */
	public void advance(AdvanceMode mode) {
		if (items.isEmpty()
				|| ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK))) {
			return;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			currentIndex = RANDOM.nextInt(items.size());
		} else if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else {
			currentIndex = ((mode == AdvanceMode.MANUAL) || (repeatMode == RepeatMode.ALL_TRACKS)) ? 0 : -1;
		}
	}

	/**
	 * Builds a playlist from a podcast's four parallel arrays (files, titles, descriptions and
	 * track types); build() replaces each feed entry with the feed's episodes.
	 */
	public static class PlaylistBuilder {
		private static final String FEED_TYPES = "application/rss+xml, application/xml, text/xml";

		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		/** The storage key, which names the asset folder of bundled tracks and feeds. */
		public String folder;
		/** The class name of the screen that shows an episode. */
		public String itemClassName;
		public int currentIndex;
		public String[] files, titles, descriptions, trackTypes;
		public String description, author, link, imageUrl;
		public String rotate, resume, rules, tag, artist, extraInfo, filenameFormat, limit, maxTypeCount,
				minItems, folderPath, cacheDirectory, sourceUrl, resourceNote, currentPosition, publishDate,
				sortOrder, trackCount;
		private final Context context;
		private final String title;
		private volatile boolean cancelled;
		private volatile boolean pending = true;
		private volatile boolean running;

		public PlaylistBuilder(Context context) {
			this.context = context.getApplicationContext();
			this.title = null;
		}

		/** A builder for the playlist manager: id is the storage key (see folder). */
		public PlaylistBuilder(String id, String title) {
			this.context = MivorioApplication.appContext;
			this.folder = id;
			this.title = title;
		}

		/** Sets the four parallel arrays, replacing any set before. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/** Sets the four parallel arrays from their resource ids. */
		public PlaylistBuilder addTracks(Context context, int filesId, int titlesId,
				int descriptionsId, int typesId) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/** Stops a running build, which then returns null. */
		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** True until build() starts. */
		public boolean isPending() {
			return pending;
		}

		/** True while build() runs. */
		public boolean isRunning() {
			return running;
		}

		/**
		 * The playlist, or null when cancelled or when a feed could not be read. Feeds are read
		 * only in ExpandMode.AUTOMATIC, on the caller's thread.
		 */
		public Playlist build() {
			pending = false;
			running = true;
			try {
				final Playlist playlist = new Playlist(folder, title);
				playlist.ownerClassName = itemClassName;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				playlist.files = files;
				playlist.titles = titles;
				playlist.descriptions = descriptions;
				playlist.trackTypes = trackTypes;
				copySettings(playlist);
				for (int i = 0; (files != null) && (i < files.length); i++) {
					final AudioItem.TrackType type = AudioItem.TrackType.of(trackTypes[i]);
					if (cancelled) {
						return null;
					} else if (type != AudioItem.TrackType.FEED) {
						playlist.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
					} else if (expandMode == ExpandMode.AUTOMATIC) {
						readFeed(playlist, files[i]);
					}
				}
				playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex
						: (playlist.items.isEmpty() ? -1 : 0);
				return cancelled ? null : playlist;
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
				return null;
			} finally {
				running = false;
			}
		}

		private void copySettings(Playlist playlist) {
			playlist.description = description;
			playlist.author = author;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.rotate = rotate;
			playlist.resume = resume;
			playlist.rules = rules;
			playlist.tag = tag;
			playlist.artist = artist;
			playlist.extraInfo = extraInfo;
			playlist.filenameFormat = filenameFormat;
			playlist.limit = limit;
			playlist.maxTypeCount = maxTypeCount;
			playlist.minItems = minItems;
			playlist.folderPath = folderPath;
			playlist.cacheDirectory = cacheDirectory;
			playlist.sourceUrl = sourceUrl;
			playlist.resourceNote = resourceNote;
			playlist.currentPosition = currentPosition;
			playlist.publishDate = publishDate;
			playlist.sortOrder = sortOrder;
			playlist.trackCount = trackCount;
		}

		/** Reads a feed from an http(s) address, or else from the asset folder. */
		private void readFeed(Playlist playlist, String address) throws IOException, XmlPullParserException {
			HttpURLConnection connection = null;
			final InputStream in;
			if (address.startsWith("http://") || address.startsWith("https://")) {
				connection = HttpHelper.openConnection(address, FEED_TYPES, null, 30000, 60000);
				try {
					in = connection.getInputStream();
				} catch (IOException e) {
					connection.disconnect();
					throw e;
				}
			} else {
				in = context.getAssets().open(folder + "/" + address);
			}
			try {
				parseFeed(playlist, in);
			} finally {
				in.close();
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/**
		 * Adds each RSS item with an enclosure as an episode: a remote file, or a bundled track
		 * when the enclosure's address is relative. The channel's title, description, link, image
		 * and author fill what the list does not have yet.
		 */
		private void parseFeed(Playlist playlist, InputStream in) throws IOException, XmlPullParserException {
			final XmlPullParser parser = Xml.newPullParser();
			// Tags keep their prefix ("itunes:duration").
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			String channelTitle = null;
			AudioItem item = null;
			boolean inImage = false;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (cancelled) {
					return;
				}
				final String name = parser.getName();
				if (event == XmlPullParser.END_TAG) {
					if ("item".equals(name) && (item.uri != null)) {
						item.trackType = (item.uri.startsWith("http://") || item.uri.startsWith("https://"))
								? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
						playlist.items.add(item);
					}
					inImage &= !"image".equals(name);
				} else if (event != XmlPullParser.START_TAG) {
					continue;
				} else if ("item".equals(name)) {
					item = new AudioItem(AudioItem.TrackType.REMOTE, null, null, null);
					item.album = channelTitle;
					item.artist = playlist.author;
				} else if ("enclosure".equals(name) && (item != null)) {
					item.uri = parser.getAttributeValue(null, "url");
				} else if ("image".equals(name)) {
					inImage = true;
				} else if ("itunes:image".equals(name) && (item == null) && (playlist.imageUrl == null)) {
					playlist.imageUrl = parser.getAttributeValue(null, "href");
				} else if (item != null) {
					readItemText(item, name, parser);
				} else if ("title".equals(name) && !inImage) {
					channelTitle = parser.nextText().trim();
					playlist.title = (playlist.title != null) ? playlist.title : channelTitle;
				} else if ("url".equals(name) && inImage && (playlist.imageUrl == null)) {
					playlist.imageUrl = parser.nextText().trim();
				} else if ("description".equals(name) && (playlist.description == null)) {
					playlist.description = parser.nextText().trim();
				} else if ("link".equals(name) && !inImage && (playlist.link == null)) {
					playlist.link = parser.nextText().trim();
				} else if ("itunes:author".equals(name) && (playlist.author == null)) {
					playlist.author = parser.nextText().trim();
				}
			}
		}

		private static void readItemText(AudioItem item, String name, XmlPullParser parser)
				throws IOException, XmlPullParserException {
			if ("title".equals(name)) {
				item.title = parser.nextText().trim();
			} else if ("description".equals(name)) {
				item.description = parser.nextText().trim();
			} else if ("pubDate".equals(name)) {
				item.date = parser.nextText().trim();
			} else if ("itunes:author".equals(name)) {
				item.artist = parser.nextText().trim();
			} else if ("itunes:duration".equals(name)) {
				item.duration = parseDuration(parser.nextText());
			}
		}

		/** Seconds from "h:mm:ss", "m:ss" or "s"; 0 for anything else. */
		static int parseDuration(String text) {
			int seconds = 0;
			try {
				for (String part : text.trim().split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part);
				}
			} catch (NumberFormatException e) {
				return 0;
			}
			return seconds;
		}
	}

	/**
	 * Writes a playlist as JSON to a private file and reads it back. The playlist manager cancels
	 * a load by setting state to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum FileState {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile FileState state = FileState.IDLE;
		/** When the loaded file was last written, in milliseconds since the epoch. */
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return state == FileState.LOADING;
		}

		public boolean isSaving() {
			return state == FileState.SAVING;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/** True when the file could not be read or did not hold a playlist. */
		public boolean hasFailed() {
			return state == FileState.FAILED;
		}

		/**
		 * Reads the file and its lastModified time. A missing file throws FileNotFoundException;
		 * a file that is not a playlist leaves the loader failed.
		 */
		public void load(Context context, String fileName) throws IOException {
			finish(FileState.LOADING);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = context.openFileInput(fileName)) {
				lastModified = context.getFileStreamPath(fileName).lastModified();
				final byte[] buffer = new byte[8192];
				for (int count = in.read(buffer); (count != -1) && !isCancelled(); count = in.read(buffer)) {
					bytes.write(buffer, 0, count);
				}
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				finish(FileState.DONE);
			} catch (JSONException e) {
				finish(FileState.FAILED);
			}
		}

		/** The playlist that load read, or null. */
		public Playlist toPlaylist(Context context) {
			if (json == null) {
				return null;
			}
			try {
				final Playlist result = new Playlist(text(json, "id"), text(json, "title"));
				result.ownerClassName = text(json, "ownerClassName");
				result.description = text(json, "description");
				result.author = text(json, "author");
				result.link = text(json, "link");
				result.imageUrl = text(json, "imageUrl");
				final JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					final JSONObject entry = array.getJSONObject(i);
					final AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(entry.getString("type")),
							entry.getString("uri"), text(entry, "title"), text(entry, "description"));
					item.artist = text(entry, "artist");
					item.album = text(entry, "album");
					item.date = text(entry, "date");
					item.duration = entry.optInt("duration");
					result.items.add(item);
				}
				result.currentIndex = json.optInt("currentIndex", -1);
				return result;
			} catch (JSONException | IllegalArgumentException e) {
				finish(FileState.FAILED);
				return null;
			}
		}

		/** Writes the playlist given to the constructor. */
		public void save(Context context, String fileName) throws IOException {
			finish(FileState.SAVING);
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				out.write(toJson().toString().getBytes("UTF-8"));
				finish(FileState.DONE);
			} catch (JSONException e) {
				finish(FileState.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				finish(FileState.FAILED);
				throw e;
			}
		}

		private JSONObject toJson() throws JSONException {
			final JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items) {
				array.put(new JSONObject().put("type", item.trackType.name()).put("uri", item.uri)
						.put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("date", item.date)
						.put("duration", item.duration));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
					.put("ownerClassName", playlist.ownerClassName)
					.put("description", playlist.description).put("author", playlist.author)
					.put("link", playlist.link).put("imageUrl", playlist.imageUrl)
					.put("currentIndex", playlist.currentIndex).put("items", array);
		}

		private static String text(JSONObject object, String key) throws JSONException {
			return object.isNull(key) ? null : object.getString(key);
		}

		/** Moves to the next state unless the loader was cancelled. */
		private synchronized void finish(FileState next) {
			if (state != FileState.CANCELLED) {
				state = next;
			}
		}
	}
}
