/*
 * Callbacks for a dialog's page loads, each given a URL; onPageBegin returns an int, and three
 * ACTION_ constants define codes 0 to 2.
 */
package com.norderia.sns.platforms.renren;

/**
 * 授权请求访问网络的回调接口
 * 
 */

public interface RenrenDialogListener {
	public final static int ACTION_UNPROCCESS = 0;
	public final static int ACTION_PROCCESSED = 1;
	public final static int ACTION_DIALOG_PROCCESS = 2;
	
	public int onPageBegin(String url);
	public boolean onPageStart(String url);
	public void onPageFinished(String url);
	public void onReceivedError(int errorCode, String description,
			String failingUrl);
}
