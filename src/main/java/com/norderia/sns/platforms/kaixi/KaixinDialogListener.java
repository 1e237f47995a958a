/*
 * Callbacks for a page-loading dialog: an int-returning onPageBegin with three declared int
 * constants, plus start, finish and load-error notices.
 */
package com.norderia.sns.platforms.kaixi;

/**
 * 开心Dialog相关回调
 */
public interface KaixinDialogListener {
	int UNPROCCESS  = 0;
	int PROCCESSED  = 1;
	int DIALOG_PROCCESS = 2;

	public int  onPageBegin(String url);
	public void onPageFinished(String url);
	public boolean onPageStart(String url);
	public void onReceivedError(int errorCode,String description, String failingUrl);
}
