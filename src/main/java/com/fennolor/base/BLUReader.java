package com.fennolor.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes of a classic Bluetooth serial link (the socket's input stream).
 */
public class BLUReader implements Ireader {
	private InputStream is;

	public BLUReader(InputStream is) {
		this.is = is;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		int ret = is.read(buffer);
		if (ret < 0)
			throw new IOException("bluetooth link closed");
		return ret;
	}
}
