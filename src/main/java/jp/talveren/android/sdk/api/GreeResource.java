package jp.talveren.android.sdk.api;

import android.content.Context;

import jp.talveren.android.sdk.R;

/**
 * Maps "type.name" strings to resource ids; subclass it to supply ids the generic lookup cannot
 * resolve.
 */
public class GreeResource {

	/**
	 * Get resource ID from string resource ID.
	 * 
	 * @param context
	 * @param strResId
	 *            String resource ID
	 * 
	 * @return Resourece ID
	 */
	public int getResourceId(Context context, String strResId) {
		// Hard-coded ids take priority, and -1 means "not special".
		int resId = getSpecificResourceId(strResId);

		if (resId == -1) {
			try {
				// Example: "string.app_id" splits into type "string" and name "app_id". A string
				// with no dot throws here, is caught, and leaves resId at -1.
				String[] resIds = strResId.split("\\.");
				// getIdentifier returns 0 when no such resource exists, so callers may see 0 or -1
				// on failure.
				resId = context.getResources().getIdentifier(resIds[1], resIds[0], context.getPackageName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return resId;
	}
	
	/**
	 * Returns some specific resourece IDs. This method is for resource ID what resource classes can't manage.
	 * 
	 * @param strResId
	 *            String resource ID
	 * 
	 * @return Resource ID
	 */
	private int getSpecificResourceId(String strResId) {
		int resId = -1;
		// This style lives in the library's own R class, so it is returned directly rather than
		// looked up by name.
		if (strResId.equals("style.Theme_WebViewDialog")) {
			resId = R.style.Theme_WebViewDialog;
		}
		return resId;
	}

}
