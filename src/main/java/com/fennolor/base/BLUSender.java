package com.fennolor.base;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes command frames to a classic Bluetooth serial link (the socket's output stream).
 */
public class BLUSender implements Isender {
	private OutputStream os;

	public BLUSender(OutputStream os) {
		this.os = os;
	}

	@Override
	public synchronized void send(byte[] data) throws IOException {
		os.write(data);
		os.flush();
	}

	@Override
	public void close() {
		try {
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
