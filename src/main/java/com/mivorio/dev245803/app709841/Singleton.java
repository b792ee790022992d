package com.mivorio.dev245803.app709841;

public final class Singleton
{
	/**
	 * Private, so Holder.INSTANCE is the only instance.
	 */
	private Singleton(){}

	// Holds the lazily created shared instance.
	static final class Holder
	{
		public static final Singleton INSTANCE = new Singleton();
	}
}
