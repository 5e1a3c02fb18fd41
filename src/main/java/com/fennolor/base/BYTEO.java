package com.fennolor.base;

/**
 * Byte helpers: a version byte holds major.minor in its high and low nibble, e.g. 0x12 is 1.2.
 */
public class BYTEO {

	public static int getH4(byte b) {
		return (b >> 4) & 0x0F;
	}

	public static int getL4(byte b) {
		return b & 0x0F;
	}
}
