/*
 * Stand-in for the Tencent Weibo SDK's list of request parameters.
 */
package com.tencent.weibo.utils;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QArrayList extends ArrayList<NameValuePair> {
	private static final long serialVersionUID = 1L;

	public String get(String name) {
		for (NameValuePair pair : this) {
			if (pair.getName().equals(name)) {
				return pair.getValue();
			}
		}
		return null;
	}
}
