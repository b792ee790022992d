package com.mivorio.dev245803.app709841;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One episode or track of a playlist. The uri is the file name in the podcast's asset folder, a
 * path on the device or a remote address; it is also the audio cache's key.
 */
public class AudioItem implements Parcelable {
	/**
	 * What an entry of a podcast's track_types array names. The array holds these names in any
	 * case: "asset", "file", "remote", "live" or "feed".
	 */
	public enum TrackType {
		/** A track bundled in the podcast's asset folder. */
		ASSET,
		/** A file on the device's storage. */
		FILE,
		/** An audio file at an http(s) address. */
		REMOTE,
		/** A live stream at an http(s) address. */
		LIVE,
		/** A podcast feed, bundled or remote, whose items become the episodes. */
		FEED;

		/** True for a live stream, which is played as it comes and never downloaded. */
		public boolean isLiveStream() {
			return this == LIVE;
		}

		static TrackType of(String name) {
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, "", "", "");

	public TrackType trackType;
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	/** The publication date as the feed gives it; DateParser reads it. */
	public String date;
	/** Length in seconds, 0 when unknown. */
	public int duration;

	public AudioItem(TrackType trackType, String uri, String title, String description) {
		this.trackType = trackType;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** The shared "no item" instance, compared with ==. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** True when a and b are both null or name the same track (see isSameAs). */
	public static boolean areSame(AudioItem a, AudioItem b) {
		return (a == b) || ((a != null) && a.isSameAs(b));
	}

	/** True when other is a track with the same uri. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && (uri != null) && uri.equals(other.uri);
	}

	/** True for a track bundled in the podcast's asset folder, opened as folder + "/" + uri. */
	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** True for a file on the device's storage, played from the path in uri. */
	public boolean isLocalFile() {
		return trackType == TrackType.FILE;
	}

	/** True for a track played from the device: a bundled asset or a file. */
	public boolean isLocal() {
		return isAsset() || isLocalFile();
	}

	/** True when uri is a network address: a remote audio file or a live stream. */
	public boolean isRemote() {
		return (trackType == TrackType.REMOTE) || (trackType == TrackType.LIVE);
	}

	/** True for a live stream, which is played from the network and never downloaded. */
	public boolean isLiveStream() {
		return trackType.isLiveStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(trackType.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.date = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
