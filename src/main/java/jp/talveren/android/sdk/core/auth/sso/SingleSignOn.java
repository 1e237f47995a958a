package jp.talveren.android.sdk.core.auth.sso;

import android.content.Context;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeApplicationInfo;

/**
 * Single sign-on at the start of a sign-in: asks whether to look for another app of the platform on
 * this device, searches for one, and lets the user confirm signing in through it.
 */
public final class SingleSignOn {
	public interface Listener {
		/** The user confirmed signing in through the app that was found. */
		void onConfirmed();

		/** The user declined, or no app was found: the sign-in goes on as usual. */
		void onDeclined();
	}

	private SingleSignOn() {
	}

	/**
	 * Every path ends in exactly one call to onConfirmed or onDeclined.
	 */
	public static void start(final Context context, final Listener listener) {
		new SearchDialog(context).setListener(new SSODialog.SSODialogListener() {
			public void onOk() {
				new SearchTask(context).execute(new SearchTask.SearchTaskListener() {
					public void onFinish(String packageName) {
						// SearchTask answers "" instead of null when no app was found.
						if (packageName.length() == 0) {
							listener.onDeclined();
						} else {
							confirm(context, listener);
						}
					}
				});
			}

			public void onCancel() {
				listener.onDeclined();
			}
		}).load();
	}

	private static void confirm(Context context, final Listener listener) {
		// The dialog names this app's id and name, not those of the app that was found.
		GreeApplicationInfo app = Gree.getApplicationInfo();
		ConfirmDialog dialog = new ConfirmDialog(context);
		dialog.setAppID(app.getId());
		dialog.setAppName(app.getName());
		dialog.setListener(new SSODialog.SSODialogListener() {
			public void onOk() {
				listener.onConfirmed();
			}

			public void onCancel() {
				listener.onDeclined();
			}
		}).load();
	}
}
