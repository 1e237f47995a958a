/*
 * Stand-in for the Sina Weibo Android SDK's WeiboParameters: a request's named values, in order.
 */
package com.norderia.sns.platforms.sina;

import java.util.LinkedHashMap;
import java.util.Map;

public class WeiboParameters {
	private final Map<String, String> values = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		values.put(key, value);
	}

	public String getValue(String key) {
		return values.get(key);
	}
}
