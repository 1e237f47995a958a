/*
 * Shows the single sign-on confirmation page in a web view and reports the user's yes or no to the
 * listener set on the dialog. Callers set the app id, name and icon, then call load(). With an app
 * id and a network connection, the page is fetched from the OAuth root. Otherwise a bundled
 * locale-specific HTML template is filled in from those values and the current user. The web view
 * client catches navigations to the yes/no scheme URLs, calls the listener and closes the dialog.
 */
package jp.talveren.android.sdk.core.auth.sso;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeWebViewDialog;

class ConfirmDialog extends SSODialog {

    private final static String TAG = "ConfirmDialog";

    private String mAppId;
    private String mAppName;
    private String mAppIcon;


    /**
     * Redeclares SSO_YES and SSO_NO with the greeappsso scheme, hiding SSODialog's checksso values
     * within this class.
     */
    protected static final String SSO_YES = "greeappsso://yes";
    protected static final String SSO_NO  = "greeappsso://no";
    private static final String SSO_DEP_YES = "greeapp://usesso_yes";
    private static final String SSO_DEP_NO  = "greeapp://usesso_no";
    private static final String SSO_LOCALURL   = "greeappssolocal://sso";

    ConfirmDialog(final Context context) {
        super(context);
    }

    void setAppID(final String appid) {
        this.mAppId = appid;
    }

    void setAppName(final String appname) {
        this.mAppName = appname;
    }

    void setAppIcon(final String appicon) {
        this.mAppIcon = appicon;
    }

    @Override
    protected String getLocalUrl() {
        return SSO_LOCALURL;
    }

    @Override
    protected int getResourceId() {
        final int id;

        // pick the page by locale
        Locale locale = mCaller.getResources().getConfiguration().locale;
        // Locale.equals compares language and country, so only ja_JP gets the Japanese page; a
        // bare Japanese locale, or Japanese with another country, gets English.
        if (Locale.JAPAN.equals(locale)) {
            id = getAndroidResourceId("raw.greeapp_sso_confirm_jp");
        } else {
            id = getAndroidResourceId("raw.greeapp_sso_confirm_en");
        }

        return id;
    }

    @Override
    void load() {
        // The remote page is told which app asks through app_id; author_app_id comes from this
        // app's own string.app_id resource.
        if (mAppId != null && GreeCore.Util.isNetworkConnected(getContext())) {
            final int id_app  = getAndroidResourceId("string.app_id");
            final String url = GreeURL.getOauthRootPath()
                                + "?action=sso_authorize&app_id=" + this.mAppId
                                + "&author_app_id=" + mCaller.getString(id_app);
            mWebView.loadUrl(url);
        } else {
            // Without an app id or a network connection, fall back to the local page.
            Log.d(TAG, "app_id is not exists.");
            mWebView.loadDataWithBaseURL(getLocalUrl(), getViewHtml(), "text/html", "utf-8", null);
        }

        // show dialog
        show();
    }

    @Override
    protected String getViewHtml() {
        // Maps each template placeholder to its value; the name and icon are added only when they
        // have been set.
        Map<String, String> replaceMap = new HashMap<String, String>();
        if (mAppName != null)
            replaceMap.put("%APPLICATION_NAME%", mAppName);

        if (mAppIcon != null)
            replaceMap.put("%APPLICATION_ICON%", mAppIcon);

        replaceMap.put("%AVATAR_URL%", getAvatarUrl());

        replaceMap.put("%USERNAME%", GreeCore.getInstance().getUser().getNickName());
        replaceMap.put("%OPENBASEURL%", GreeURL.getOauthRootPath());

        return GreeCore.Util.readHtmlfromResource(mCaller, getResourceId(), replaceMap);
    }

    @Override
    protected WebViewClient getWebViewClient() {
        // Handles both the greeappsso and usesso yes/no URLs: yes calls onOk, no calls onCancel,
        // and either one then closes the dialog; returning true keeps the web view from loading
        // them. Unlike SSODialog's client, an agreement URL is not handled here and falls through
        // to GreeWebViewDialogClient's handling.
        WebViewClient client = new GreeWebViewDialogClient(){
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean ret = true;
                if (url.startsWith(SSO_YES)) {
                    mDialogListener.onOk();
                    ConfirmDialog.this.close();
                } else if (url.startsWith(SSO_NO)) {
                    mDialogListener.onCancel();
                    ConfirmDialog.this.close();
                } else if (url.startsWith(SSO_DEP_YES)) {
                    mDialogListener.onOk();
                    ConfirmDialog.this.close();
                } else if (url.startsWith(SSO_DEP_NO)) {
                    mDialogListener.onCancel();
                    ConfirmDialog.this.close();
                } else {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }
        };

        return client;
    }

    private String getAvatarUrl() {
        return GreeCore.getInstance().getUser().getAvatarUrl();
    }

}
