package com.mivorio.dev245803.app709841;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' ads: a banner in their contentAdLayout and an interstitial before a screen is
 * opened. The ad network is a service that this app cannot have, so its place is taken by a
 * stand-in (NoAd) that never loads an ad: the banner area stays empty and the interstitial's
 * action runs at once.
 */
public final class AdLoader {
	private static InterstitialHelperBase interstitial;

	private AdLoader() {
	}

	/** Where a banner would show; none is loaded into the layout. */
	public static void load(Activity activity, LinearLayout adLayout) {
		Analytics.trackBannerView();
	}

	/** Shows an interstitial ad, if one is loaded, and runs the action once it is done with. */
	public static void load(Activity activity, Runnable action) {
		if (interstitial == null) {
			interstitial = new NoAd();
			InterstitialHelperBase.registerStateReceiver(activity.getApplicationContext());
		}
		interstitial.show(activity, action);
	}

	/** Called when a screen comes back: a real network would load the next interstitial here. */
	public static void refresh() {
	}

	/** Called by InterstitialHelperBase whenever its ad's state changes. */
	static void onAdStateChanged() {
	}

	/** Stand-in for the ad network's interstitial: it never loads, so it is never shown. */
	private static final class NoAd extends InterstitialHelperBase {
		@Override
		protected boolean isLoaded() {
			return false;
		}

		@Override
		protected int getState() {
			return AdState.IDLE;
		}

		@Override
		protected boolean tryShow(Activity activity) {
			return false;
		}

		@Override
		protected boolean canShow(Activity activity) {
			return false;
		}
	}
}
