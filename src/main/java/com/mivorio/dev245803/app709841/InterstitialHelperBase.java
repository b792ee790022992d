/*
 * Base for interstitial ad helpers. show stores an action to run once the ad is skipped, fails or
 * closes; subclasses report the state through getState and call onAdClosed or onAdFailed, and each
 * path then calls AdLoader.onAdStateChanged. A static receiver shared by all helpers listens for
 * playback state broadcasts and, on a pause while waitingForItem is set, saves the current item in
 * static fields.
 */
package com.mivorio.dev245803.app709841;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;
	/**
	 * Callback passed to show. It is cleared after it runs, so each stored action runs at most
	 * once.
	 */
	private Runnable pendingAction;
	static boolean adFlag = false;
	static boolean waitingForItem = false;
	static AudioItem currentItem = null;
	static Context context = null;

	private static AudioServiceReceiver stateReceiver;

	/**
	 * Registers the shared receiver only once; repeat calls do nothing until it is unregistered.
	 */
	static void registerStateReceiver(Context context) {
		if (stateReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, filter);
		}
	}

	static void unregisterStateReceiver(Context context) {
		if (stateReceiver != null) {
			try {
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException ex) {
				// Android throws this when the receiver is not registered with this context. The
				// field is still cleared so a later register can succeed.
				ex.printStackTrace();
			}
			stateReceiver = null;
		}
	}

	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	
	protected abstract boolean isLoaded();
	protected abstract int getState();
	protected abstract boolean tryShow(Activity activity);
	protected void onPrepare(Activity activity) {}
	protected abstract boolean canShow(Activity activity);
	
	/**
	 * Example: in state IDLE the action runs at once, tryShow is still tried, and the second
	 * runPendingAction finds nothing left to run. If tryShow succeeds and the state is not
	 * LOADING, the action waits for onAdClosed or onAdFailed.
	 */
	public final boolean show(final Activity activity, final Runnable action) {
		this.pendingAction = action;
		if (getState() == AdState.IDLE) {
			runPendingAction();
			AdLoader.onAdStateChanged();
		}
		boolean result = tryShow(activity);
		if (!result || (getState() == AdState.LOADING)) {
			runPendingAction();
			AdLoader.onAdStateChanged();
		}
		return result;
	}
	
	protected final void onAdClosed() {
		// The action runs only from LOADED or SHOWING; onAdFailed below runs it only from SHOWING.
		if ((getState() == AdState.LOADED) || (getState() == AdState.SHOWING))
			runPendingAction();
		AdLoader.onAdStateChanged();
	}

	protected final void onAdFailed() {
		if (getState() == AdState.SHOWING)
			runPendingAction();
		AdLoader.onAdStateChanged();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;
			if ("com.mivorio.dev245803.app709841.broadcast.STATE_CHANGED".equals(intent.getAction())) {
				String state = intent.getStringExtra("com.mivorio.dev245803.app709841.extra.STATE");
				// Only a pause matters. When waitingForItem is set, the paused item is stored and
				// the flag cleared, so later pauses leave it alone.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Paused:
						if (InterstitialHelperBase.waitingForItem) {
							InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.mivorio.dev245803.app709841.extra.CURRENT_ITEM");
							InterstitialHelperBase.waitingForItem = false;
						}
						break;
					default:
						break;
				}
			}
		}
	}
}
