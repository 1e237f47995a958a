package jp.talveren.android.sdk.api;

import android.app.Activity;
import android.content.Context;

import jp.talveren.android.sdk.core.GreeCore;

/**
 * GREE API utility.
 */
public final class Gree {
    /**
     * OAuth callback interface.
     */
    public interface AuthListener extends GreeCore.AuthListener {
        /**
         * Callback method of successful authentication.
         */
        public void onAuthorized();

        /**
         * Callback method of cancelling authentication.
         */
        public void onCancel();

        /**
         * Callback method of failed authentication.
         */
        public void onError();
    }

    /**
     * Static-only facade; the private constructor keeps it from being instantiated.
     */
    private Gree() {
    }

    /**
     * Initialize GREE SDK Android.
     * 
     * @param context Any Context
     */
    public static void initialize(Context context) {
        // Only forwards to GreeCore; GreeApplication calls this overload with the application
        // context.
        GreeCore.initialize(context);
    }

    /**
     * Initialize GREE SDK Android.
     * 
     * @param context Any Context
     * @param resource GREE HTML library user own R resource class
     * @param listener The callback object for notifying the applications that library has initialized.
     */
    public static void initialize(Context context, GreeResource resource, GreeCore.OnInitializeListener listener) {
        GreeCore.initialize(context, resource, listener);
    }

    /**
     * Authorize
     * 
     * @param activity context of activity
     * @param listener authorize listener
     */
    public static void authorize(Activity activity, AuthListener listener) {
        // The listener is passed on as a GreeCore.AuthListener, which is why AuthListener extends
        // that interface.
        GreeCore.authorize(activity, listener);
    }

    /**
     * Get the current user.
     * 
     * @return GreeUser object, or null when not authorized
     */
    public static GreeUser getCurrentUser() {
        // Each call builds a new GreeUser from whatever user GreeCore holds at that moment, and
        // returns null when not authorized.
        return isAuthorized() ? new GreeUser() : null;
    }

    /**
     * Check authorization status
     * 
     * @return Whether to be authorized
     */
    public static boolean isAuthorized() {
        return GreeCore.getInstance().isAuthorized();
    }

    /**
     * Get application information.
     * 
     * @return GreeApplicationInfo object
     */
    public static GreeApplicationInfo getApplicationInfo() {
        // Built fresh on each call, so a missing app_id or app_fullname throws here instead of at
        // startup.
        return new GreeApplicationInfo();
    }

    /**
     * If be behind the InAppNotification, please set to true.
     * 
     * @param isShow
     * @return Previous status
     */
    public static boolean setShowInAppView(boolean isShow) {
        // Read the old flag before overwriting it so it can be returned for restoring later.
        boolean isShowOld = GreeCore.getInstance().getIsShowInAppView();
        GreeCore.getInstance().setIsShowInAppView(isShow);
        return isShowOld;
    }

    /**
     * Set resource class. GreeUser should call this method when use GREE Popup.
     * 
     * @param resource set resource class.
     */
    public static void setResourceClass(GreeResource resource) {
        GreeCore.getInstance().setResourceClass(resource);
    }
}
