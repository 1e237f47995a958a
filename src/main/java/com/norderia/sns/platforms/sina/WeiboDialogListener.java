/*
 * Callbacks for an authorization dialog; IVGSina reads access_token and expires_in from
 * onComplete's Bundle.
 */
package com.norderia.sns.platforms.sina;

import android.os.Bundle;

public interface WeiboDialogListener {

	void onComplete(Bundle values);

	void onError(DialogError e);

	void onCancel();
	
	void onWeiboException(WeiboException e);
}
