/*
 * Checks how NetworkHelper.checkResult routes text. Each public static field of NetworkErrors,
 * read as a String, must reach onError unchanged, while other text reaches onComplete. It also
 * checks that dopost to an empty URL returns ERROR2.
 */
package com.norderia.network;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.junit.Test;

public class NetworkHelperTest {
	private String completed;
	private String failed;

	private final INetworkListener listener = new INetworkListener() {
		public void onComplete(String result) {
			completed = result;
		}

		public void onError(String errorMsg) {
			failed = errorMsg;
		}
	};

	@Test
	public void everyErrorStringReachesOnError() throws Exception {
		for (Field field : NetworkErrors.class.getFields()) {
			String error = (String) field.get(null);
			// Reset on each pass, so a value left from the previous field cannot pass the check.
			failed = null;
			NetworkHelper.sharedNetwork().checkResult(error, listener);
			assertEquals(error, failed);
		}
		NetworkHelper.sharedNetwork().checkResult("ok", listener);
		assertEquals("ok", completed);
	}

	@Test
	public void postToEmptyUrlYieldsError2() {
		assertEquals(NetworkErrors.ERROR2, NetworkHelper.sharedNetwork().dopost("", new HashMap<String, String>(), 0));
	}
}
