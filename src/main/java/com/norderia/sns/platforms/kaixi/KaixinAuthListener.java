/*
 * Callbacks for the authorization flow: completion with a result Bundle, two cancel paths, and
 * errors carrying KaixinAuthError.
 */
package com.norderia.sns.platforms.kaixi;

import android.os.Bundle;

public interface KaixinAuthListener {
	
	/**
	 * 当用户取消操作后会被调用
	 */
	public void onAuthCancel(Bundle values);
	
	public void onAuthCancelLogin();
	
	/**
	 * 当用户登录并授权成功之后会被调用
	 */
	public void onAuthComplete(Bundle values);
	
	/**
	 * 当认证出错时会被调用
	 */
	public void onAuthError(KaixinAuthError e);
	
}
