package com.mivorio.dev245803.app709841;

/**
 * A running track-info lookup (MetadataTask, FileTrackInfoTask, RemoteTrackInfoTask); the screens
 * keep it to cancel it when the lookup's dialog is cancelled. AsyncTask.cancel implements it.
 */
public interface TrackInfoTask {
	boolean cancel(boolean mayInterruptIfRunning);
}
