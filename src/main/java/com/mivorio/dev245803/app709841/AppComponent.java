package com.mivorio.dev245803.app709841;

/**
 * The app-wide component, created lazily on first use of Holder.INSTANCE.
 */
public final class AppComponent
{
	private AppComponent(){}

	static final class Holder
	{
		public static final AppComponent INSTANCE = new AppComponent();
	}
}
