/*
 * Asks for music-stream audio focus and turns later focus changes into FocusListener calls: gain
 * maps to onFocusGained, a duckable transient loss to onFocusLost(true), and full or transient
 * loss to onFocusLost(false).
 */
package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
	AudioManager audioManager;
	FocusListener listener;

	public AudioFocusHelper(Context context, FocusListener listener)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	public boolean requestFocus(int durationHint)
	{
		// Any result other than AUDIOFOCUS_REQUEST_GRANTED gives false.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(
				this, AudioManager.STREAM_MUSIC, durationHint);
	}

	// AudioManager.OnAudioFocusChangeListener implementation
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		// With no listener every change is dropped; codes not listed, such as transient gains,
		// fall through the switch untouched.
		if (listener != null)
		{
			switch (focusChange)
			{
				case AudioManager.AUDIOFOCUS_GAIN:
					listener.onFocusGained();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					listener.onFocusLost(true);
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
					listener.onFocusLost(false);
					break;
			}
		}
	}
}
