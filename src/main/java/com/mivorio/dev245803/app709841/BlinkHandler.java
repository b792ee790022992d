package com.mivorio.dev245803.app709841;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every half second from start() until stop(); the screens blink
 * their current-time view with it.
 */
public final class BlinkHandler {
	private static final long INTERVAL = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			step.run();
			handler.postDelayed(this, INTERVAL);
		}
	};

	public BlinkHandler(Runnable step) {
		this.step = step;
	}

	/** Starts blinking, or restarts it when it runs already. */
	public void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
