/*
 * A fixed-capacity array of Item slots that allocates its backing array on the first write. It
 * tracks size as one past the highest index that ever received a non-null item. set ignores
 * positions outside [0, capacity), and get returns null outside [0, size) or before allocation.
 * equals, hashCode and toString are all built from size and the backing array.
 */
package com.mivorio.dev245803.app709841;

import java.util.Arrays;

public final class SparseItemArray implements ItemArray
{
	private int capacity;
	private Item[] items;
	private int size;

	public SparseItemArray()
	{
		// The default capacity is 10 slots.
		this(2 * 5);
	}

	public SparseItemArray(int maxCount)
	{
		this.capacity = maxCount;
	}

	@Override
	public final Item get(int pos)
	{
		Object result = null;
		if (pos >= 0 && pos < this.size && this.items != null)
			result = this.items[pos];
		return (Item) result;
	}

	@Override
	public final void set(int pos, Item item)
	{
		if (pos >= 0 && pos < this.capacity)
		{
			if (this.items == null)
				this.items = new Item[this.capacity];
			this.items[pos] = item;
			// Writing null never shrinks size: set(3, x) makes size 4, and a later set(3, null)
			// leaves size at 4.
			if (item != null)
				if (pos >= this.size)
					this.size = (pos + 1);
		}
	}

	@Override
	public final boolean equals(Object obj)
	{
		boolean result = false;
		if (obj == this)
		{
			result = true;
		} else if (obj == null)
		{
		} else if (!this.getClass().equals(obj.getClass()))
		{
		} else
		{
			final SparseItemArray other = (SparseItemArray) obj;
			// Arrays.equals compares element by element, and two instances that were never written
			// both hold a null array and compare equal.
			result = Ints.equal(this.size, other.size) && Arrays.equals(this.items, other.items);
		}
		return result;
	}

	@Override
	public final int hashCode()
	{
		return HashUtils.hash(851 + this.size, this.items);
	}

	@Override
	public final String toString()
	{
		String result = this.getClass().getName() + "{";
		// Lists slots 0 to size-1 as "index:value", printing empty slots as "index:null".
		for (int i = 0; i < this.size; i++)
		{
			if (i > 0)
				result = result + ", ";
			if (this.items[i] == null)
				result = result + i + ":null";
			else
				result = result + i + ":" + this.items[i].toString();
		}
		result = result + "}";
		return result;
	}
}
