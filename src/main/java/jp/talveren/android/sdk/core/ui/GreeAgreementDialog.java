/*
 * A web view dialog that opens with its close button showing and at once loads the SSO agreement
 * page for the current application's ID into the inherited WebView.
 */
package jp.talveren.android.sdk.core.ui;

import android.content.Context;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeApplicationInfo;
import jp.talveren.android.sdk.core.GreeURL;

public class GreeAgreementDialog extends GreeWebViewDialog {
    private GreeApplicationInfo mAppInfo;

    public GreeAgreementDialog(Context context) {
        super(context);
        // The application info must be read before loadAgreementPage runs, because that method
        // reads the ID from it.
        mAppInfo = Gree.getApplicationInfo();
        setCloseButtonVisible(true);
        loadAgreementPage();
    }

    private void loadAgreementPage() {
        mWebView.loadUrl(GreeURL.getSsoAgreementEndpoint(mAppInfo.getId()));
    }
}
