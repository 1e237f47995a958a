/*
 * Callbacks for a widget's completion, cancellation or error, each receiving a Bundle.
 */
package com.norderia.sns.platforms.renren;

import android.os.Bundle;

/**
 * Widget的回调接口
 * 
 */
public interface RenrenWidgetListener {
	public void onComplete(Bundle values);
	public void onCancel(Bundle values);
	public void onError(Bundle values);
}
