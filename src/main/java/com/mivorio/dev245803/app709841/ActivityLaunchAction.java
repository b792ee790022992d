package com.mivorio.dev245803.app709841;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a screen; AdLoader runs it once an interstitial ad is done with.
 */
public final class ActivityLaunchAction implements Runnable {
	private final Activity activity;
	private final Intent intent;

	public ActivityLaunchAction(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
