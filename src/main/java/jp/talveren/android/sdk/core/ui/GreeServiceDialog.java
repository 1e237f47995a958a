/*
 * Base class for web view dialogs that load an endpoint chosen by a subclass and report open and
 * close events to an optional Handler. The constructor inflates the layout, sizes the window,
 * wires both dismiss buttons and installs the subclass's WebViewClient. show sends the opened
 * event, then loads and displays the page; dismissal closes the WebView and sends the closed event
 * with mReturnData. The inner client shows a progress dialog during each page load, copies the
 * page title into the dialog title, and diverts GREE login URLs into authorization, aborting the
 * dialog on error or cancel.
 */
package jp.talveren.android.sdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import jp.talveren.android.sdk.core.GreeCore;

public abstract class GreeServiceDialog extends Dialog {
    protected GreeServiceDialogWebViewClient mWebViewClient;
    protected Handler mHandler;
    protected GreeCoreWebView mWebView;
    /**
     * Sent as the payload of the closed event; it stays null unless a subclass sets it before
     * dismissal.
     */
    protected String mReturnData = null;

    public GreeServiceDialog(Context context) {
        super(context, GreeCore.getInstance().getResourceId(context, "style.Theme_WebViewDialog"));
        initGreeServiceDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns this so calls can be chained. Set the handler before show, since events sent while
     * no handler is set are dropped.
     */
    public GreeServiceDialog setHandler(Handler handler) {
        this.mHandler = handler;
        return this;
    }

    private void initGreeServiceDialog() {

        setContentView(getResourceId("layout.service_dialog_layout"));
        setSize();
        setDissmissButton();
        // getWebViewClient is called here, inside the superclass constructor, before the
        // subclass's field initializers and constructor body have run.
        setWebView();

        this.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // The WebView is closed and its field cleared before the closed event goes out
                // with the return data.
                closeWebView();
                sendEventToHandler(getClosedEvent(), mReturnData);
            }
        });
    }

    public void show() {
        // The opened event is sent before the endpoint starts loading.
        sendEventToHandler(getOpenedEvent(), null);
        loadAndShow();
    }

    protected void loadAndShow() {
        mWebView.loadUrl(getEndPoint());
        super.show();
    }

    protected void sendEventToHandler(int dialogEvent, Object obj) {
        if (this.mHandler != null) {
            // The message's what field carries the event code, and obj carries the payload.
            this.mHandler.sendMessage(Message.obtain(this.mHandler, dialogEvent, obj));
        }
    }

    private void closeWebView() {
        this.mWebView.close();
        this.mWebView = null;
    }

    private void setWebView() {
        this.mWebView = (GreeCoreWebView) findViewById(getResourceId("id.dialog_web"));
        this.mWebView.setWebViewClient(getWebViewClient());
    }

    private void setDissmissButton() {
        View.OnClickListener dismissClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        };

        Button dismissButton = (Button) findViewById(getResourceId("id.dismiss_dialog"));
        dismissButton.setOnClickListener(dismissClickListener);

        Button dismissHiddenButton = (Button) findViewById(getResourceId("id.dismiss_dialog_hidden"));
        dismissHiddenButton.setOnClickListener(dismissClickListener);
    }

    private void setSize() {
        Display display = ((WindowManager) getContext().getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // On a 1600x1000 display, the margin is 1600/10/16 = 10, which shifts the centered window
        // by 10 px; the width is 1440 and the height 800. Displays narrower than 160 px get a
        // margin of 0 from integer division.
        int marginX = display.getWidth() / 10 / 16;

        params.gravity = Gravity.CENTER;
        params.x = marginX;

        params.width = display.getWidth() * 9 / 10;
        params.height = display.getHeight() * 8 / 10;

        getWindow().setAttributes(params);
    }

    protected void setDialogTitle(String title) {
        TextView aTitleView = ((TextView) findViewById(getResourceId("id.dialogTitle")));
        aTitleView.setText(title);
    }

    protected abstract int getClosedEvent();

    protected abstract int getOpenedEvent();

    protected abstract String getEndPoint();

    protected abstract GreeServiceDialogWebViewClient getWebViewClient();

    private int getResourceId(String resIdStr) {
        return GreeCore.getInstance().getResourceId(getContext(), resIdStr);
    }

    /**
     * Built with the no-argument superclass constructor, so the superclass has neither a loading
     * indicator nor an error client. Progress and error pages come from the fields here instead.
     */
    public abstract class GreeServiceDialogWebViewClient extends GreeCoreWebViewClient {
        private static final String DIALOGCLOSE_HASH = "#appaction=closedialog";
        protected GreeProgressDialog mProgress;
        protected GreeErrorPageClient mErrorClient;

        public GreeServiceDialogWebViewClient(Context context) {
            mProgress = new GreeProgressDialog(context);
            mErrorClient = new GreeErrorPageClient(context);
        }

        // True when the URL carries the close-dialog hash, case-insensitively
        protected boolean isCloseHash(String url) {
            // DIALOGCLOSE_HASH is lowercase, so lowercasing the URL makes the match
            // case-insensitive.
            return url.toLowerCase().contains(DIALOGCLOSE_HASH);
        }

        /**
         * The subclass hook runs first, then loading stops and the progress dialog hides. The
         * dismiss call then fires the dismiss listener, which closes the WebView and sends the
         * closed event.
         */
        protected void abortDialog(WebView view, String url) {
            onDialogClose(url);
            view.stopLoading();
            mProgress.dismiss();
            dismiss();
        }

        protected abstract void onDialogClose(String url);

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // The progress dialog is set up again and shown on every page start, including
            // redirects, and hidden when the page finishes.
            this.mProgress.init(null, null, true);
            this.mProgress.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            this.mProgress.dismiss();
            // WebViewのタイトルをダイアログのタイトルに反映する
            setDialogTitle(" " + view.getTitle() + " ");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mErrorClient.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view,
                final String url) {
            // autoLogin takes GREE login URLs; on error or cancel the dialog is aborted, and on
            // success autoLogin itself loads the return page. Any other URL gets WebViewClient's
            // default handling.
            return autoLogin(view, url, new GreeCore.AuthListener() {
                public void onError() {
                    abortDialog(view, url);
                }

                public void onCancel() {
                    abortDialog(view, url);
                }

                public void onAuthorized() {
                }
            }) ? true : super.shouldOverrideUrlLoading(view, url);
        }
    }
}
