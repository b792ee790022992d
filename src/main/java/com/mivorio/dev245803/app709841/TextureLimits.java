package com.mivorio.dev245803.app709841;

/**
 * The largest bitmap the hardware canvas takes, written by MaxTextureSizeLinearLayout on its first
 * draw (0 until then).
 */
final class TextureLimits
{
	static int maxBitmapWidth;
	static int maxBitmapHeight;
}
