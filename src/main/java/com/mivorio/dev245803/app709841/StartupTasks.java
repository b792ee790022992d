package com.mivorio.dev245803.app709841;

/**
 * Work run once when the application starts, after analytics is set up.
 */
public final class StartupTasks
{
	private StartupTasks(){}

	/** The app queues no start-up work beyond the analytics set-up that precedes this call. */
	public static void run()
	{
	}
}
