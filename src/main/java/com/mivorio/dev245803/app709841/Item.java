package com.mivorio.dev245803.app709841;

/**
 * An element of an ItemArray.
 */
public class Item
{
}
