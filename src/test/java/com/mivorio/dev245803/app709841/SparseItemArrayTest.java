package com.mivorio.dev245803.app709841;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseItemArrayTest {
    @Test
    public void equalContentsAreEqualAndHashAlike() {
        Item item = new Item();
        ItemArray a = new SparseItemArray();
        ItemArray b = new SparseItemArray();
        a.set(3, item);
        b.set(3, item);
        b.set(10, item); // past the capacity of 10: ignored
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNull(b.get(10));

        b.set(1, new Item());
        assertNotEquals(a, b);
        assertNotEquals(a, new SparseItemArray(20));
    }
}
