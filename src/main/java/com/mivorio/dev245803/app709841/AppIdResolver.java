package com.mivorio.dev245803.app709841;

import android.content.Context;

import java.util.Arrays;

/**
 * Gives each podcast screen an id, its place on the home screen (R.array.dashboard_classes), and
 * each id the podcast's title; the screens use them in analytics and share texts. -1 stands for a
 * class that is not a podcast screen, and its name is the app's.
 */
public final class AppIdResolver {
	private AppIdResolver() {
	}

	/** The id of the screen itself. */
	public static int resolve(Context context) {
		return resolve(context, context.getClass().getName());
	}

	/** The id of the podcast screen with the class name. */
	public static int resolve(Context context, String className) {
		return Arrays.asList(context.getResources().getStringArray(R.array.dashboard_classes)).indexOf(className);
	}

	public static String getAppName(Context context, int id) {
		final String[] titles = context.getResources().getStringArray(R.array.dashboard_titles);
		return (id >= 0 && id < titles.length) ? titles[id] : context.getString(R.string.app_name);
	}
}
