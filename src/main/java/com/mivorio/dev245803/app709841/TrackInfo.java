package com.mivorio.dev245803.app709841;

/**
 * The tags of an audio file (MetadataTask, FileTrackInfoTask). A tag that the file lacks is null.
 */
public final class TrackInfo {
	private static final TrackInfo EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	private TrackInfo(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/** The one instance that stands for a file whose tags could not be read. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public Builder setYear(String year) {
			this.year = year;
			return this;
		}

		public Builder setDuration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder setGenre(String genre) {
			this.genre = genre;
			return this;
		}

		public TrackInfo build() {
			return new TrackInfo(this);
		}
	}
}
