package com.mivorio.dev245803.app709841;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play positions and lengths ("m:ss", or "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** A position or length given in milliseconds. */
	public static String formatTime(int millis) {
		return formatDuration(millis / 1000);
	}

	/** A length given in seconds. */
	public static String formatDuration(int seconds) {
		final int hours = seconds / 3600;
		final int minutes = (seconds / 60) % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	/** Fills format's two %s with the sizes of bytes done and of the total. */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/** Fills format's %s with the size of bytes. */
	public static String formatSize(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/** A byte count in kilobytes, so that it fits a ProgressBar's int values. */
	public static int toProgressUnits(long bytes) {
		return (int) (bytes / 1024);
	}
}
