/*
 * Handles billing messages, keyed by the constants below, on the looper of the thread that created
 * it. On a purchase result with arg1 0 it reports the purchase to the server through Network. Only
 * when that server call completes does it tell native code the purchase succeeded. Any other arg1
 * reports failure at once and shows the message text. The purchase, query and unsubscribe cases
 * close the progress dialog through the callback IVGMM supplies.
 */
package com.norderia.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.norderia.jni.JNIUtils;
import com.norderia.network.INetworkListener;
import com.norderia.network.Network;

public class IAPHandler extends Handler {

	// 初始化完成
	public static final int INIT_FINISH = 10000;
	// 商品购买
	public static final int BILL_FINISH = 10001;
	// 已购商品查询完成
	public static final int QUERY_FINISH = 10002;
	// 已购商品退订完成
	public static final int UNSUB_FINISH = 10003;

	private Activity activity;

	private IControlProgressDialog iControlProgressDialog = null;

	public IAPHandler(Activity activity,
			IControlProgressDialog iControlProgressDialog) {
		this.activity = activity;
		this.iControlProgressDialog = iControlProgressDialog;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// A message whose what is not one of these codes is ignored.
		switch (msg.what) {
		case INIT_FINISH:
			initShow((String) msg.obj);
			break;
		case BILL_FINISH: {
			System.out.println("IAPHandler -> handleMessage -> 商品购买");
			final String s = (String) msg.obj;
			System.out.println("handleMessage s = " + s);
			// arg1 0 counts as a successful purchase; any other value is a failure.
			if (msg.arg1 == 0) {
				INetworkListener iNetworkListener = new INetworkListener() {
					@Override
					public void onError(String error) {
						System.out.println("onError error = " + error);
						JNIUtils.handlePurchaseResponse(IVGMM.PAY_FAILED);
					}

					@Override
					public void onComplete(String result) {
						System.out.println("onComplete result = " + result);
						JNIUtils.handlePurchaseResponse(IVGMM.PAY_SUCCEED);
						showDialog(s);
					}
				};

				// The uid, gameId and itemId come from the IVGMM singleton, which payFromMM set
				// just before ordering.
				Network.sharedNetwork().sendMMResult(
						IVGMM.sharedIVGMM().uid, IVGMM.sharedIVGMM().gameId,
						IVGMM.sharedIVGMM().itemId, "1", "1", "PURCHASED",
						iNetworkListener);

			} else {
				JNIUtils.handlePurchaseResponse(IVGMM.PAY_FAILED);
				showDialog(s);
			}
			// Runs in both branches, whatever the server reply.
			dismissProgressDialog();
		}
			break;
		case QUERY_FINISH:
			System.out.println("IAPHandler -> handleMessage -> 已购商品查询");
			dismissProgressDialog();
			break;
		case UNSUB_FINISH:
			System.out.println("IAPHandler -> handleMessage -> 已购商品退订");
			dismissProgressDialog();
			break;
		}
	}

	private void initShow(String s) {
	}

	private void dismissProgressDialog() {
		if (iControlProgressDialog != null) {
			iControlProgressDialog.dismiss();
		}
	}

	public void showDialog(String mess) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// A null message text shows the fallback text instead.
		builder.setMessage(mess == null ? "Undefined error" : mess);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
}
