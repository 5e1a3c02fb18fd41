package com.fennolor.base;

import java.io.IOException;

/**
 * A byte sink of a device link: send writes one whole command frame, close ends the sink.
 */
public interface Isender {
	void send(byte[] data) throws IOException;

	void close();
}
