package com.norderia.sns.platforms.renren;

import android.os.Bundle;

/**
 * 授权认证的回调接口,用来监听authorize的状态.
 * <p>
 * 需要传递一个<code>RenrenAuthListener</code>的实现给authorize函数,用来监听认证结果:<br/>
 * 1. 用户取消,可能是认证,也有可能是登录过程.<br/>
 * 2. 用户同意认证,得到返回的token.<br/>
 * 3. 认证失败:网络异常或者认证参数有误
 * </p>
 * 
 */

public interface RenrenAuthListener {
	
	/**
	 * 当用户拒绝登录的时候，回调该接口
	 */
	public void onCancelLogin();
	
	/**
	 * 当用户拒绝认证的时候，回调该接口
	 */
	public void onCancelAuth(Bundle values);

	/** 
	 * 当用户登录并且赋予token成功后的回调接口
	 */
	public void onComplete(Bundle values);

	/**
	 * 用户登录的过程中出现错误的回调借口
	 */
	public void onRenrenAuthError(RenrenAuthError renrenAuthError);
}
