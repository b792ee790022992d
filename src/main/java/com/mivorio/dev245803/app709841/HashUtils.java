package com.mivorio.dev245803.app709841;

import java.util.Arrays;

public final class HashUtils
{
	private HashUtils(){}

	/**
	 * Folds the items' hash into the running hash, so arrays that are equal by Arrays.equals hash
	 * alike.
	 */
	public static int hash(int hash, Item[] items)
	{
		return 37 * hash + Arrays.hashCode(items);
	}
}
