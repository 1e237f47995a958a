package jp.talveren.android.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;

/**
 * This class contain application information.
 */
public final class GreeApplicationInfo {
    private String mId;

    private String mName;

    GreeApplicationInfo() {
        Context context = GreeCore.getInstance().getContext();
        // The id is resolved by name through GreeCore, so the string must be defined in the app's
        // own resources.
        mId = context.getString(GreeCore.getInstance().getResourceId(context, "string.app_id"));
        if (TextUtils.isEmpty(mId)) {
            // Fail fast: without an id, getUrl would produce a portal link ending in "a/".
            throw new RuntimeException("Set your app_id in strings.xml on your application!");
        }

        // Same rule as app_id: an empty or missing name is a configuration error.
        mName = context.getString(GreeCore.getInstance().getResourceId(context, "string.app_fullname"));
        if (TextUtils.isEmpty(mName)) {
            throw new RuntimeException("Set your app_fullname in strings.xml on your application!");
        }
    }

    /**
     * Get the application ID.
     * 
     * @return The application ID
     */
    public String getId() {
        return mId;
    }

    /**
     * Get the application name.
     * 
     * @return The application name
     */
    public String getName() {
        return mName;
    }

    /**
     * Return url of application page
     * 
     * @return The application url
     */
    public String getUrl() {
        return GreeURL.getPortalUrl() + "a/" + mId;
    }

    /**
     * Return link tag
     * 
     * @return The link text
     */
    public String getLinkTag() {
        // mName is inserted without HTML escaping.
        return "<a href=\"" + getUrl() + "\">" + mName + "</a>";
    }
}
