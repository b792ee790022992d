/*
 * Reports whether the bit with value 8 is set in an int.
 */
package com.mivorio.dev245803.app709841;

public final class FlagUtils
{
	public static boolean isFlagSet(int value)
	{
		return (value & 8) != 0;
	}
}
