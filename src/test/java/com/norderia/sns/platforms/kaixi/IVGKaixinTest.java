/*
 * Checks that platform 5 gathers a list of 120 friends and hands it to the engine as one
 * getTotalFriends line that holds every uid. PlatformsRun supplies the fresh app, the account file
 * and an await that answers started activities.
 */
package com.norderia.sns.platforms.kaixi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalnedor.ministar.stub.SnsAccount;
import com.norderia.jni.JNIUtilities;
import com.norderia.sns.platforms.PlatformsRun;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IVGKaixinTest extends PlatformsRun {

	@Test
	public void friendsArePagedUntilEveryOneIsFetched() throws Exception {
		JSONArray friends = new JSONArray();
		for (int i = 0; i < 120; i++) {
			friends.put(new JSONObject().put("uid", "friend" + i).put("name", "Friend " + i).put("face", ""));
		}
		useAccountFile(new JSONObject().put("kaixin", SnsAccount.entry("kaixin").put("friends", friends)).toString());
		JNIUtilities.ivgLogin(5);
		await("getMe 5");
		JNIUtilities.ivgGetAllFriends(5);
		String all = await("getTotalFriends 5");
		// split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of uid keys; for example, a single key gives two pieces.
		assertEquals(all, 120, all.split("\"uid\"", -1).length - 1);
		for (int i = 0; i < 120; i++) {
			assertTrue(all, all.contains("\"uid\":\"friend" + i + "\""));
		}
	}
}
