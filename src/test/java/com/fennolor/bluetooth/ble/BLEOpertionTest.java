/*
 * Tests BLEOpertion's failure report and its receive queue, with a proxy callback that logs each
 * method name. Connecting to a malformed address calls onConnectFail exactly once. Packets passed
 * to didPackageReceived are queued, and read returns their bytes joined in arrival order.
 */
package com.fennolor.bluetooth.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bde.parentcyTransport.ACSUtility.blePort;
import com.fennolor.host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BLEOpertionTest {

	@Test
	public void badAddressFailsOnceAndQueuedPacketsReadInOrder() throws Exception {
		Phone.setUp();
		final List<String> calls = new ArrayList<String>();
		BLEOpertion ble = new BLEOpertion(RuntimeEnvironment.getApplication(),
				(IBLECallBack) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IBLECallBack.class },
						(p, m, a) -> calls.add(m.getName())));
		ble.connect("not an address");
		assertEquals(List.of("onConnectFail"), calls);

		blePort port = new blePort(null);
		ble.didPackageReceived(port, new byte[] { 1, 2, 3 });
		ble.didPackageReceived(port, new byte[] { 4, 5 });
		byte[] buf = new byte[8];
		// Packets of 3 and 2 bytes give 5 bytes in one read, leaving the rest of the 8-byte buffer
		// untouched.
		assertEquals(5, ble.read(buf));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(buf, 5));
	}
}
