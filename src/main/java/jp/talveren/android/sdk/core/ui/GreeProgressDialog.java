package jp.talveren.android.sdk.core.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress dialog shown while a page of a service dialog loads.
 */
public class GreeProgressDialog extends ProgressDialog {
	public GreeProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Call before show. With indeterminate true, progress values are not shown.
	 */
	public void init(CharSequence title, CharSequence message, boolean indeterminate) {
		setTitle(title);
		setMessage(message);
		setIndeterminate(indeterminate);
	}
}
