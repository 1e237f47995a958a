/*
 * Base for the single sign-on web view dialogs: load() renders a subclass's HTML resource under
 * the subclass's local base URL and shows the dialog. The web view client turns the page's yes, no
 * and agreement links into listener calls or an agreement dialog. Subclasses supply the resource
 * id and base URL, and the listener must be set with setListener before the page can answer.
 */
package jp.talveren.android.sdk.core.auth.sso;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.ui.GreeAgreementDialog;
import jp.talveren.android.sdk.core.ui.GreeWebViewDialog;

abstract class SSODialog extends GreeWebViewDialog {

    protected static final String TAG = "SingleSignOn.SSODialog";

    protected static final String SSO_YES = "greeapp://checksso_yes";
    protected static final String SSO_NO  = "greeapp://checksso_no";
    protected static final String SSO_AGREEMENT = "greeapp://agreement";

    /**
     * Must be set through setListener before the page answers, since the client calls it directly.
     */
    protected SSODialogListener mDialogListener;
    protected Context mCaller ;


    interface SSODialogListener {
        void onOk();
        void onCancel();
    }

    SSODialog(final Context context) {
        super(context);
        mCaller = context;
        // Not cancelable, so the back key does not dismiss it; only a yes or no link closes it.
        setCancelable(false);
    }

    /**
     * Returns this so load() can be chained after it.
     */
    SSODialog setListener(final SSODialogListener listener) {
        this.mDialogListener = listener;
        return this;
    }

    void load() {
        mWebView.loadDataWithBaseURL(getLocalUrl(), getViewHtml(), "text/html", "utf-8", null);
        show();
    }

    abstract protected int getResourceId();

    protected WebViewClient getWebViewClient() {
        WebViewClient client = new GreeWebViewDialogClient(){
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                boolean ret = true;
                if (url.startsWith(SSO_YES)) {
                    mDialogListener.onOk();
                    SSODialog.this.close();
                } else if (url.startsWith(SSO_NO)) {
                    mDialogListener.onCancel();
                    SSODialog.this.close();
                } else if (url.startsWith(SSO_AGREEMENT)) {
                    // Opens the agreement on top without closing this dialog or calling the
                    // listener.
                    GreeAgreementDialog dialog = new GreeAgreementDialog(
                                            SSODialog.this.getContext());
                    dialog.show();
                } else {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }
                return ret;
            }
        };

        return client;
    }

    protected String getViewHtml() {
        return GreeCore.Util.readHtmlfromResource(mCaller, getResourceId());
    }

    protected abstract String getLocalUrl();

    @Override
    public void close() {
        this.hide();
        this.dismiss();
    }

}
