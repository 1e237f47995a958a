package com.norderia.sns.platforms.kaixi;

/**
 * Callbacks for one asynchronous request; the state argument carries back whatever the caller
 * passed in with the request.
 */
public interface AsyncKaixinListener {
    
	/**
	 * 请求结果成功时回调
	 * @param response 返回字符串
	 * @param state    附加数据
	 */
	public void onRequestComplete(String response,Object state);
	
	/**
	 * 网络连接错误时回调
	 */
	public void onRequestNetError(Throwable e,Object state);
	
	/**
	 * 请求结果出错时回调
	 */
	public void onRequestError(KaixinError ke, Object state);
	
	/**
	 * 请求超时
	 */
	public void onTimeoutError();
}
