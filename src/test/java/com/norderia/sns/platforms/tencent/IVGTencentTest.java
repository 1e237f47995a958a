package com.norderia.sns.platforms.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.norderia.jni.JNIUtilities;
import com.norderia.sns.platforms.PlatformsRun;
import com.norderia.sns.platforms.utils.IVGUtils;
import com.tencent.weibo.webview.OAuthV2AuthorizeWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVGTencentTest extends PlatformsRun {
	private void storeToken(long expiresAt) {
		Map<String, String> datas = new HashMap<String, String>();
		datas.put("TENCENT_TOKEN", "tencent-mina_tencent");
		datas.put("TENCENT_TOKEN_LONG", "" + expiresAt);
		datas.put("TENCENT_TOKEN_STRING", "604800");
		IVGUtils.saveData(activity, datas);
	}

	@Test
	public void storedTokenStillValidLogsInWithoutSignIn() throws Exception {
		storeToken(System.currentTimeMillis() + 60000);
		JNIUtilities.ivgLogin(7);
		await("getMe 7");
		assertTrue(engine.printed(), engine.printed().startsWith("login 7\n"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void expiredTokenSignsInAgainAndStoresNewExpiry() throws Exception {
		storeToken(System.currentTimeMillis() - 1);
		JNIUtilities.ivgLogin(7);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(OAuthV2AuthorizeWebView.class.getName(),
				shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
		long before = System.currentTimeMillis();
		await("getMe 7");
		Vector<String> keys = new Vector<String>();
		keys.add("TENCENT_TOKEN_LONG");
		long expiresAt = Long.parseLong(IVGUtils.getData(activity, keys).get("TENCENT_TOKEN_LONG"));
		assertTrue(expiresAt >= before + 604800 * 1000L && expiresAt <= System.currentTimeMillis() + 604800 * 1000L);
	}
}
