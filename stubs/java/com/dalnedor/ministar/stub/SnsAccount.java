/*
 * Stand-in for the social networks' accounts: reads the account file named by the system property
 * sns.account (sample: stubs/sns-account.json), which the SNS SDK stand-ins answer from, and
 * records what they are asked to publish.
 *
 * The file holds one entry per platform name ("facebook", "sina", "renren", "kaixin", "tencent",
 * "mixi", "me2day"): {"uid", "name", "face", "friends": [{"uid", "name", "face"}, ...]}, where a
 * face is a file: URL. A platform that keeps followers apart from friends also takes "fans", in
 * the shape of "friends": the people who follow the player without being followed back.
 */
package com.dalnedor.ministar.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsAccount {
	/** "platform what" for each post, in order. */
	public static final List<String> published = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The platform's entry in the account file, or null when the file or the entry is missing.
	 */
	public static JSONObject entry(String platform) {
		String file = System.getProperty("sns.account");
		try {
			return file == null ? null : new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).optJSONObject(platform);
		} catch (IOException | JSONException e) {
			System.out.println("sns.account " + file + ": " + e);
			return null;
		}
	}

	/**
	 * The player or the friend or fan with this uid in the platform's entry, or null.
	 */
	public static JSONObject person(String platform, String uid) {
		JSONObject me = entry(platform);
		if (me == null || uid.equals(me.optString("uid"))) {
			return me;
		}
		List<JSONObject> others = list(me, "friends");
		others.addAll(list(me, "fans"));
		for (JSONObject other : others) {
			if (uid.equals(other.optString("uid"))) {
				return other;
			}
		}
		return null;
	}

	/** The entry's "friends" or "fans", empty when absent. */
	public static List<JSONObject> list(JSONObject me, String name) {
		List<JSONObject> people = new ArrayList<JSONObject>();
		JSONArray array = me.optJSONArray(name);
		for (int i = 0; array != null && i < array.length(); i++) {
			people.add(array.optJSONObject(i));
		}
		return people;
	}

	public static void publish(String platform, String what) {
		published.add(platform + " " + what);
		System.out.println("published on " + platform + ": " + what);
	}
}
