package com.fennolor.base;

import java.io.IOException;

/**
 * A byte source of a device link: read blocks until bytes arrive, fills buffer from index 0 and
 * returns the count; it throws once the link is lost.
 */
public interface Ireader {
	int read(byte[] buffer) throws IOException;
}
