/*
 * A full-screen dialog that shows the SDK's about/legal page in a WebView, with the app and SDK
 * version placeholders filled in, plus two sub pages reached by links. The mNextPageId field ties
 * the WebView and the single button together. It is CLOSE on the top page, where the button
 * dismisses the dialog. It is ABOUT on a sub page, where the button reloads the top page and
 * relabels itself Close. The WebView client sets ABOUT when it loads a sub page, and the button's
 * click handler resets it to CLOSE.
 */
package jp.talveren.android.sdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import jp.talveren.android.sdk.core.GreeCore;

public final class GreeLegalDialog extends Dialog {

    /**
     * State values for mNextPageId, naming what the next button press will do.
     */
    private static final int LEGAL_PAGE_CLOSE = 0;
    private static final int LEGAL_PAGE_ABOUT = 1;

    private WebView mWebView = null;
    private Button mButton = null;

    private int mNextPageId = LEGAL_PAGE_CLOSE;

    public GreeLegalDialog(Context context) {
        // Uses the LegalDialog style, looked up by name through GreeCore.
        super(context, GreeCore.getInstance().getResourceId(context, "style.LegalDialog"));
        init();
    }

    public GreeLegalDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    private void init() {
        setContentView(getResourceId("layout.gree_legal_dialog_layout"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setUpWebView();
        setUpButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed, so it does nothing while the dialog is open.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setUpWebView() {
        mWebView = (WebView) findViewById(getResourceId("id.legalDialogWebView"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Every link is intercepted, since true is always returned. Only the legal_oauth_signpost
        // and legal_c2dm prefixes load a sub page, from English raw resources, and switch the
        // button to Back; any other link leaves the current page as it is.
        mWebView.setWebViewClient(new WebViewClient() {
            private GreeErrorPageClient mErrorClient = new GreeErrorPageClient(getContext());

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("legal_oauth_signpost")) {
                    Context context = getContext();
                    view.loadData(GreeCore.Util.readHtmlfromResource(context,
                            getResourceId("raw.greesdk_legal_oauth_signpost_en")), "text/html",
                            "utf-8");
                    mNextPageId = LEGAL_PAGE_ABOUT;
                    mButton.setText(context.getString(getResourceId("string.legal_back")));
                } else if (url.startsWith("legal_c2dm")) {
                    Context context = getContext();
                    view.loadData(GreeCore.Util.readHtmlfromResource(context,
                            getResourceId("raw.greesdk_legal_c2dm_en")), "text/html",
                            "utf-8");
                    mNextPageId = LEGAL_PAGE_ABOUT;
                    mButton.setText(context.getString(getResourceId("string.legal_back")));
                }

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Legal画面など、現在のページを表すTitleをつける
                setTitle(view.getTitle());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mErrorClient.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // The first content is the top page chosen by locale, with its version placeholders filled
        // in.
        mWebView.loadData(createHTMLForLegalDialogTop(getAboutResourceId(getContext())), "text/html",
                "utf-8");
    }

    private void setUpButton() {
        mButton = (Button) findViewById(getResourceId("id.legalDialogDismissButton"));
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On a sub page the button goes back to the about page, otherwise it closes the dialog
                Context context = getContext();
                switch (mNextPageId) {
                    case LEGAL_PAGE_CLOSE:
                        dismiss();
                        break;
                    case LEGAL_PAGE_ABOUT:
                        // Going back rebuilds the top page from its resource, so the versions are
                        // filled in again, and the state resets to CLOSE.
                        mWebView.loadData(createHTMLForLegalDialogTop(getAboutResourceId(context)),
                                "text/html", "utf-8");
                        mNextPageId = LEGAL_PAGE_CLOSE;
                        mButton.setText(
                                context.getString(getResourceId("string.legal_close")));
                        break;
                    default:
                        // NOP
                }
            }
        });
        // The initial label matches the initial CLOSE state.
        mButton.setText(getContext().getString(getResourceId("string.legal_close")));
    }

    private String createHTMLForLegalDialogTop(int resId) {
        Context context = getContext();

        String htmlString = GreeCore.Util.readHtmlfromResource(context, resId);
        // replaceAll treats its first argument as a regex; these placeholders hold no regex
        // metacharacters, so they match literally.
        htmlString = htmlString.replaceAll("%GREE_APP_VERSION%",
                GreeCore.Util.getVersionName(context, context.getPackageName()));
        htmlString = htmlString.replaceAll("%GREE_SDK_VERSION%",
                GreeCore.getInstance().getSdkVersion());

        return htmlString;
    }

    private int getAboutResourceId(Context context) {
        // ローカライズ対応メソッド。
        return GreeCore.Util.isJapaneseLocale(context) ? getResourceId("raw.greesdk_about_jp")
                : getResourceId("raw.greesdk_about_en");
    }

    /**
     * Looks up a resource ID from a "type.name" string through GreeCore, using this dialog's
     * context.
     */
    private int getResourceId(String resIdStr) {
        return GreeCore.getInstance().getResourceId(getContext(), resIdStr);
    }
}
