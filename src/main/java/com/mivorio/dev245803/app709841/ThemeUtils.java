package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours of a style that the theme names through an attribute, such as toolbar_theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that the theme's attribute refers to, or 0 when it is not set. */
	public static int resolveAttribute(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/** The context themed with the style. */
	public static Context getThemedContext(Context context, int styleId) {
		return new ContextThemeWrapper(context, styleId);
	}

	/** The context's primary text colour. */
	public static int getTextColor(Context context) {
		final TypedArray values = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}
}
