/*
 * Stand-in for the MM billing SDK. With no billing service here every order is answered unpaid,
 * unless a test's own call to setNextOrderPaid makes the next one paid. Callbacks arrive on the
 * main thread.
 */
package mm.vending;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int ORDER_UNPAID = 401;

	private static boolean nextOrderPaid = false;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String appId;

	public Purchase(Activity activity, String appId, String appKey, boolean debug) {
		this.appId = appId;
	}

	public static void setNextOrderPaid(boolean paid) {
		nextOrderPaid = paid;
	}

	public void setTimeout(int connectTimeout, int readTimeout) {
	}

	public void init(final OnPurchaseListener listener) {
		mainHandler.post(new Runnable() {
			public void run() {
				listener.onInitFinish(INIT_OK, "init ok: " + appId);
			}
		});
	}

	public void checkAndOrder(final String payCode, int count, final OnPurchaseListener listener) {
		final boolean paid = nextOrderPaid;
		nextOrderPaid = false;
		mainHandler.post(new Runnable() {
			public void run() {
				if (paid) {
					listener.onBillingFinish(ORDER_OK, "order " + payCode + " paid");
				} else {
					listener.onBillingFinish(ORDER_UNPAID, "order " + payCode + " not paid: no billing service");
				}
			}
		});
	}
}
