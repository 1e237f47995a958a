/*
 * Checks two behaviours of IVGUtils on a Robolectric application context. Saved key-value data
 * reads back as an empty string, not null, for a key that was never saved or has been deleted.
 * Fetching an image from a server that accepts the connection but never answers ends in a
 * SocketTimeoutException.
 */
package com.norderia.sns.platforms.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IVGUtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void getDataGivesEmptyNotNullForKeysWithNoValue() {
		Vector<String> keys = new Vector<String>();
		keys.add("token");
		keys.add("expires");
		IVGUtils.saveData(context, Collections.singletonMap("token", "t-1"));
		Map<String, String> data = IVGUtils.getData(context, keys);
		assertEquals("t-1", data.get("token"));
		// "expires" was in the key list but never saved, so it comes back as "" rather than a
		// missing entry.
		assertEquals("", data.get("expires"));
		IVGUtils.delData(context, keys);
		// After delData the saved token also reads as "", the same as a key never saved.
		assertEquals("", IVGUtils.getData(context, keys).get("token"));
	}

	@Test
	public void getBitMapFromSilentServerThrowsSocketTimeout() throws Exception {
		// Port 0 lets the system pick a free port. The socket is bound but never answers, so the
		// request gets no response and can only end in a timeout.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
			assertThrows(SocketTimeoutException.class,
					() -> IVGUtils.getBitMap(context, "http://localhost:" + silent.getLocalPort() + "/face.png", 300));
		}
	}
}
