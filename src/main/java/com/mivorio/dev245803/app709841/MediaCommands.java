package com.mivorio.dev245803.app709841;

/**
 * The commands that AudioService's current source accepts. It exists while a player does, and a
 * source that is not prepared, or a live stream, does not support seeking.
 */
public interface MediaCommands {
	enum Command {
		SEEK_TO
	}

	boolean supports(Command command);

	void seekTo(int position);
}
