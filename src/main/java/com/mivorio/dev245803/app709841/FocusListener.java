/*
 * Audio focus callbacks; canDuck tells whether the loss allows quieter playback.
 */
package com.mivorio.dev245803.app709841;

public interface FocusListener
{
	void onFocusGained();

	void onFocusLost(boolean canDuck);
}
