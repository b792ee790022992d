package com.mivorio.dev245803.app709841;

/**
 * The states of an interstitial ad (InterstitialHelperBase.getState()).
 */
public final class AdState {
	public static final int IDLE = 0;
	public static final int LOADING = 1;
	public static final int LOADED = 2;
	public static final int SHOWING = 3;

	private AdState() {
	}
}
