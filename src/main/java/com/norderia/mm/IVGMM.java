/*
 * A lazily created singleton that wraps the mm.vending Purchase SDK. initMM must run first. It
 * stores the activity and gameId, picks the callback URL and builds the progress dialog. It then
 * wires an IAPHandler, through an IAPListener, into Purchase.init. payFromMM records the uid and
 * item that the handler later reports to the server, then starts the order and shows the dialog,
 * which the handler dismisses.
 */
package com.norderia.mm;

import android.app.Activity;
import android.app.ProgressDialog;

import mm.vending.Purchase;

public class IVGMM {

	private ProgressDialog mProgressDialog;
	private Purchase purchase = null;
	private IAPListener listener = null;
	private Activity activity = null;

	// 支付成功
	public final static int PAY_SUCCEED = 0;
	// 支付失败（所有）
	public final static int PAY_FAILED = 1;
	/**
	 * IAPHandler reads these three when it reports a purchase; they stay empty until initMM and
	 * payFromMM set them.
	 */
	public String gameId = "";
	public String uid = "";
	public String itemId = "";

	private static IVGMM ivgMM = null;

	public static IVGMM sharedIVGMM() {
		if (ivgMM == null) {
			ivgMM = new IVGMM();
		}
		return ivgMM;
	}

	private IVGMM() {

	};

	public void initMM(Activity activity, String APPID, String APPKEY,
			String gameId, boolean isDebug) {
		this.activity = activity;
		this.gameId = gameId;
		if (isDebug) {
			Config.mmCallback = "http://game.example:20080/billing_v4/mm_buy.php";
		} else {
			Config.mmCallback = "http://pay.example:20080/billing_v4/mm_buy.php";
		}
		IControlProgressDialog iControlProgressDialog = new IControlProgressDialog() {
			@Override
			public void dismiss() {
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		};
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("请稍候...");
		IAPHandler iapHandler = new IAPHandler(activity,
				iControlProgressDialog);
		listener = new IAPListener(iapHandler);
		purchase = new Purchase(activity, APPID, APPKEY, false);
		purchase.setTimeout(10000, 10000);
		purchase.init(listener);

	}

	public void payFromMM(String payCode, String uid) {
		// Stored before ordering so that the handler's server report names this user and item.
		this.uid = uid;
		this.itemId = payCode;
		// Before initMM both fields are null and no order starts, although uid and itemId are
		// still overwritten.
		if (purchase != null && listener != null) {
			// 直接购买道具，
			// 参数二：传1表示购买道具，参数一：平台计费点
			purchase.checkAndOrder(payCode, 1, listener);
			showProgressDialog();
		}
	}

	// 展示“请稍候”框
	private void showProgressDialog() {
		// initMM already creates the dialog, so this branch only runs if initMM has not.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}
}
