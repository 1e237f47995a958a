/*
 * Turns the billing library's callbacks into messages for IAPHandler, so they are handled on that
 * handler's thread.
 */
package com.norderia.mm;

import android.os.Message;

import mm.vending.OnPurchaseListener;
import mm.vending.Purchase;

public class IAPListener implements OnPurchaseListener {

	private IAPHandler iapHandler;

	public IAPListener(IAPHandler iapHandler) {
		this.iapHandler = iapHandler;
	}

	@Override
	public void onInitFinish(int code, String reason) {
		// Only the reason string is passed on, as the message's obj.
		Message msg = iapHandler.obtainMessage(IAPHandler.INIT_FINISH, reason);
		msg.sendToTarget();
	}

	@Override
	public void onBillingFinish(int code, String reason) {
		Message msg = iapHandler.obtainMessage(IAPHandler.BILL_FINISH, reason);
		// arg1 is 0 for ORDER_OK and 1 for any other code.
		msg.arg1 = code == Purchase.ORDER_OK ? 0 : 1;
		msg.sendToTarget();
	}
}
