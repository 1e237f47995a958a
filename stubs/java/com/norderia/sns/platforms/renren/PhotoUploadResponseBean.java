/*
 * Stand-in for the Renren SDK's answer to a photo upload.
 */
package com.norderia.sns.platforms.renren;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUploadResponseBean extends ResponseBean {
	private String src_big;

	public PhotoUploadResponseBean(String result) throws JSONException {
		super(result);
		src_big = new JSONObject(result).getString("src_big");
	}

	public String getSrc_big() {
		return src_big;
	}
}
