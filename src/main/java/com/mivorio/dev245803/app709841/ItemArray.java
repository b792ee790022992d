/*
 * Indexed read and write access to Item slots by integer position.
 */
package com.mivorio.dev245803.app709841;

public abstract interface ItemArray
{
	public abstract Item get(int i);

	public abstract void set(int i, Item item);
}
