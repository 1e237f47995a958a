/*
 * Stand-in for the Tencent Weibo SDK's sign-in page. With no Tencent server here, it signs in at
 * once from the account file's tencent entry and finishes with result code 2 and the filled-in
 * "oauth" extra; with no entry it finishes cancelled.
 */
package com.tencent.weibo.webview;

import com.dalnedor.ministar.stub.SnsAccount;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.weibo.oauthv2.OAuthV2;

import org.json.JSONObject;

public class OAuthV2AuthorizeWebView extends Activity {
	public static final int RESULT_CODE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		JSONObject account = SnsAccount.entry("tencent");
		if (account == null) {
			setResult(RESULT_CANCELED);
		} else {
			OAuthV2 oAuth = (OAuthV2) getIntent().getSerializableExtra("oauth");
			oAuth.setAccessToken(token(account));
			// Fixed 604800 seconds (7 days); the real page reads Tencent's expires_in.
			oAuth.setExpiresIn("604800");
			oAuth.setOpenid(account.optString("uid"));
			oAuth.setOpenkey("openkey-" + account.optString("uid"));
			setResult(RESULT_CODE, new Intent().putExtra("oauth", oAuth));
		}
		finish();
	}

	public static String token(JSONObject account) {
		return "tencent-" + account.optString("uid");
	}
}
