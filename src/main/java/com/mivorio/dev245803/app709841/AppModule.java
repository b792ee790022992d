package com.mivorio.dev245803.app709841;

/**
 * The app-wide module, created lazily on first use of Holder.INSTANCE.
 */
public final class AppModule
{
	private AppModule(){}

	static final class Holder
	{
		public static final AppModule INSTANCE = new AppModule();
	}
}
