/*
 * Holds one static test of whether two int values are equal.
 */
package com.mivorio.dev245803.app709841;

public final class Ints
{
	private Ints(){}

	public static boolean equal(int a, int b)
	{
		return a == b;
	}
}
