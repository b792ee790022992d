package com.mivorio.dev245803.app709841;

/**
 * How an episode screen plays a remote episode: STREAM plays it from its address, DOWNLOAD
 * downloads it into the audio cache first and plays the cached file. The names are stored in the
 * DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
	STREAM,
	DOWNLOAD
}
