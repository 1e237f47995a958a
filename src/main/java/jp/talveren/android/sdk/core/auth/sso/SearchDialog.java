/*
 * Shows the locale-specific single sign-on search page, using SSODialog's load() and link handling
 * unchanged; only the HTML resource and the local base URL are chosen here.
 */
package jp.talveren.android.sdk.core.auth.sso;

import android.content.Context;

import java.util.Locale;

class SearchDialog extends SSODialog {


    protected static final String SSO_LOCALURL   = "greeappssolocal://sso";

    SearchDialog(final Context context) {
        super(context);
    }

    @Override
    protected int getResourceId() {
        final int id;

        // pick the page by locale
        Locale locale = mCaller.getResources().getConfiguration().locale;
        // Same ja_JP-only match as ConfirmDialog.
        if (Locale.JAPAN.equals(locale)) {
            id = getAndroidResourceId("raw.greeapp_sso_search_jp");
        } else {
            id = getAndroidResourceId("raw.greeapp_sso_search_en");
        }

        return id;
    }

    @Override
    protected String getLocalUrl() {
        return SSO_LOCALURL;
    }

}
