package com.fennolor.SpotCheck;

import java.util.Vector;

/**
 * Frame check of the receive buffer. A frame is AA 55 | token | len | len bytes, the last of which
 * is the CRC-8 of all bytes before it (the send thread's getCRC). Junk before a header and frames
 * with a bad CRC are dropped.
 */
public class Verifier {

	/** @return how many whole, valid frames now start the buffer */
	public static int checkIntactCnt(Vector<Byte> buf) {
		int cnt = 0, pos = 0;
		synchronized (buf) {
			while (buf.size() > pos) {
				if (buf.get(pos) != (byte) 0xAA || (buf.size() > pos + 1 && buf.get(pos + 1) != 0x55)) {
					buf.remove(pos);
					continue;
				}
				if (buf.size() < pos + 4)
					break;
				int n = (buf.get(pos + 3) & 0xFF) + 4;
				if (buf.size() < pos + n)
					break;
				byte[] frame = new byte[n];
				for (int i = 0; i < n; i++)
					frame[i] = buf.get(pos + i);
				SpotSendCMDThread.getCRC(frame, n);
				if (n < 6 || frame[n - 1] != buf.get(pos + n - 1)) {
					buf.remove(pos);
					continue;
				}
				pos += n;
				cnt++;
			}
		}
		return cnt;
	}
}
