/*
 * Stand-in for the Tencent Weibo SDK's OAuth credentials base class, which the API calls take.
 */
package com.tencent.weibo.beans;

import java.io.Serializable;

public class OAuth implements Serializable {
	private static final long serialVersionUID = 1L;
}
