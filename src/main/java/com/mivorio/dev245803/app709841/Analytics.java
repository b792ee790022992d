/*
 * Sends named events with a package_name parameter through a.a, and ends sessions through a.b,
 * each only while isEnabled returns true.
 */
package com.mivorio.dev245803.app709841;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
	public static void trackPageView(String activityType)
	{
		if (isEnabled())
		{
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev245803.app709841");
			// A null or empty activity type is left out, so page_view then carries package_name
			// alone.
			if (activityType != null && !activityType.equals(""))
				params.put("activity_type", activityType);

			a.a("page_view", params);
		}
	}

	public static boolean isEnabled() {
		return a.a();
	}

	public static void endSession()
	{
		if (isEnabled())
		{
			a.b();
		}
	}

	public static void trackBannerView()
	{
		if (isEnabled())
		{
			Map<String, String> params = new HashMap<>();
			params.put("package_name", "com.mivorio.dev245803.app709841");
			a.a("banner_ad", params);
		}
	}
}
