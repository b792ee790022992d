package com.mivorio.dev245803.app709841;

/**
 * The styleable arrays that the custom views read, as aapt generates them from
 * res/values/attrs_views.xml.
 */
final class AppStyleables
{
	private AppStyleables(){}

	static final class ScrimStyleables
	{
		/** 0: insetForeground (the scrim drawable), read by all three ScrimInsets layouts. */
		static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
		/** 0: fit, 1: ratioViewId, 2: widthRatio, 3: heightRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
		/** 0: tint (a colour or a colour state list). */
		static final int[] TintableImageView = R.styleable.TintableImageView;
		/** 0: animationDuration (ms). */
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
