package com.mivorio.dev245803.app709841;

import android.app.Activity;

/**
 * Lifecycle work shared by every screen: MivorioActivity calls it itself, other screens call it
 * from their own callbacks.
 */
public final class LifecycleHelper
{
	private LifecycleHelper(){}

	/** A stopped screen ends its analytics session. */
	public static void onActivityStop(Activity activity)
	{
		Analytics.endSession();
	}
}
