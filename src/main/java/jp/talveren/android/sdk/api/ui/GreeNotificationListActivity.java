/*
 * Activity that shows the notification list page in a WebView held inside a sliding drawer.
 * onCreate and onNewIntent both choose a start URL: the list endpoint with the app id, or a
 * message or request detail URL when the intent extras carry a matching type and key. The setup
 * methods must run in the order init, initWebView, initDrawer, because the later ones look up
 * views in the layout that init sets. A private WebViewClient passes each navigated URL through a
 * chain of handlers. When none of them claims the URL, it injects JavaScript that calls back into
 * the GreeAndroidSDK bridge to open an external view or the social app. The static launch methods
 * start the screen with custom transition animations.
 */
package jp.talveren.android.sdk.api.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.notification.c2dm.GreeC2DMUtil;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeCoreWebChromeClient;
import jp.talveren.android.sdk.core.ui.GreeCoreWebView;
import jp.talveren.android.sdk.core.ui.GreeCoreWebViewClient;

/**
 * お知らせ一覧ダイアログ画面です。<br />
 * アプリ上ではなくGREE上で表示される画面コンテンツになります。
 * <p>
 * このActivityを起動する場合、以下の処理を呼び出すことを推奨します。
 * </p><blockquote><pre>
 * GreeNotificationListActivity.launch(getContext());
 * </pre></blockquote>
 */
public final class GreeNotificationListActivity extends Activity {
    private static final String TAG = "GreeNotificationListActivity";

    /** ドロワー操作をクリックとみなす時間の閾値 */
    private static final long CLICKED_THRESHOLD_TIME_MSEC = 200;

//[[ 表示項目
    private WebView mWebView;
    private TextView mPageTitle;
    private Button mTitleCloseButton;
    private SlidingDrawer mDialerDrawer;
//]]

    private static final String ENDPOINT = GreeURL.getNotificationListViewDialog();
    /**
     * Wall-clock time when a drawer drag began. onScrollStarted sets it, and onScrollEnded reads
     * it to tell a tap from a drag.
     */
    private long mStartTime;

    private GreeNotificationListWebViewClient mWebViewClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies to the window being created.
        setTheme(getResourceId("style.NotificationListActivityTheme"));
        super.onCreate(savedInstanceState);

        // The default start URL is the list with the app id. It is replaced only when both the
        // type and info-key extras exist and the type equals one of the two notification flags;
        // any other type keeps the list.
        String firstOpenUrl = getUrl();
        final Bundle extras = getIntent().getExtras();
        if(extras != null){
            if (extras.containsKey("type") && extras.containsKey("info-key")) {
                final Integer type = extras.getInt("type");
                if (type.intValue() == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE) {
                    // The detail URL already carries a query string, so the key is added with &;
                    // for example, key abc becomes ...&key=abc.
                    firstOpenUrl = GreeURL.getMessageDetailView() + "&key=" + extras.getString("info-key");
                } else if (type.intValue() == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
                    firstOpenUrl = GreeURL.getRequestDetailView() + "&key=" + extras.getString("info-key");
                }
            }
        }

        // This order is required: init sets the content view that initWebView and initDrawer look
        // up views in, and loadUrl needs mWebView to be set.
        init();
        initWebView();
        initDrawer();

        // The cached request count is cleared every time the screen is created, so it will be
        // fetched again later.
        GreeCore.getInstance().clearRequestCountCache();

        // 初回のオープン時のURLを読み込みます。
        loadUrl(firstOpenUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Runs when an existing instance receives a new intent. Unlike onCreate, it reloads only
        // when extras are present; otherwise the current page stays as it is.
        setTheme(getResourceId("style.NotificationListActivityTheme"));
        super.onNewIntent(intent);
        final Bundle extras = intent.getExtras();
        if(extras != null){
            String firstOpenUrl = getUrl();
            if (extras.containsKey("type") && extras.containsKey("info-key")) {
                final Integer type = extras.getInt("type");
                if (type.intValue() == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE) {
                    firstOpenUrl = GreeURL.getMessageDetailView() + "&key=" + extras.getString("info-key");
                } else if (type.intValue() == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
                    firstOpenUrl = GreeURL.getRequestDetailView() + "&key=" + extras.getString("info-key");
                }
            }
            GreeCore.getInstance().clearRequestCountCache();
            loadUrl(firstOpenUrl);
        }
    }

    @Override
    public void finish(){
        super.finish();
        // The close animation is applied right after finish, using ids found by name; the second
        // id is the animation of this screen leaving.
        overridePendingTransition(this.getResourceId("anim.notification_list_open_background"), this.getResourceId("anim.notification_list_close"));
    }

    /**
     * GreeNotificationListActivityの共通的な初期化処理を実施
     */
    private void init() {
        // requestWindowFeature must be called before setContentView, or the framework rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getResourceId("layout.gree_notification_list_layout"));

        mPageTitle = (TextView) findViewById(getResourceId("id.pageTitle"));
        mPageTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title scrolls the WebView back to the top of the page.
                mWebView.pageUp(true);
            }
        });

        mTitleCloseButton = (Button) findViewById(getResourceId("id.notification_list_close_button"));
        mTitleCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The close button goes through the overridden finish, so the close animation also
                // plays.
                finish();  // 閉じる
            }
        });
    }

    /**
     * WebViewダイアログの初期化処理
     */
    private void initWebView() {
        // The view with this id is cast to GreeCoreWebView, so the layout must declare it as that
        // type.
        mWebView = (GreeCoreWebView) findViewById(getResourceId("id.dashboardWebView"));
        mWebViewClient = new GreeNotificationListWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);

        // Bridge object exposed to page JavaScript under the name GreeAndroidSDK; the page can
        // call only the methods marked @JavascriptInterface.
        final Object jsExtention = new Object() {
            @JavascriptInterface
            public void openAndroidMarket(final String marketUrl) {
                mWebView.loadUrl(marketUrl);
            }

            @JavascriptInterface
            public void openExternalView(final String url, final String currentUrl) {
                // Only http and https URLs are handed to an external view; anything else is
                // silently ignored.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return;
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                GreeCore.launchActivity(GreeNotificationListActivity.this, intent);
                // After the URL has been handed off, this screen closes.
                finish();
            }

            @JavascriptInterface
            public void launchGreeSns(final String url) {
                // Same http/https rule as openExternalView.
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    return;
                }
                // Loading is stopped before switching apps, and the URL of the page currently
                // shown is passed along with the target.
                mWebView.stopLoading();
                GreeCore.launchGreeSnsWithUrl(GreeNotificationListActivity.this, url, mWebView.getUrl());
                finish();
            }
        };
        mWebView.addJavascriptInterface(jsExtention, "GreeAndroidSDK");

        // The chrome client receives the top progress bar; the page client uses a separate loading
        // indicator.
        mWebView.setWebChromeClient(new GreeCoreWebChromeClient((ProgressBar) findViewById(getResourceId("id.progressBar"))));
        // This calls the private setTitle(String) below, which shortens long titles, not
        // Activity.setTitle.
        setTitle(getString(getResourceId("string.gree_notification_list_title")));
    }

    /** スライドドロワーの初期化処理 */
    private void initDrawer() {
        mDialerDrawer = (SlidingDrawer) findViewById(getResourceId("id.slidingdrawer"));
        // Closing the drawer by any means closes the whole activity.
        mDialerDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                GreeNotificationListActivity.this.finish();
            }
        });
        mDialerDrawer.setOnDrawerScrollListener(new SlidingDrawer.OnDrawerScrollListener() {
            @Override
            public void onScrollStarted() {
                mStartTime = System.currentTimeMillis();
            }

            @Override
            public void onScrollEnded() {
                // A drag that ends within 200 ms of its start counts as a tap. For example, a
                // start at 1000 and an end at 1150 passes because 1200 >= 1150, and the screen
                // then closes only if the drawer is open.
                if (mStartTime + CLICKED_THRESHOLD_TIME_MSEC >= System.currentTimeMillis() ) {
                    if (mDialerDrawer.isOpened()) {
                        GreeNotificationListActivity.this.finish();
                    }
                }
            }
        });
        // The drawer animates open when the screen is created, which gives the screen its sliding
        // entrance.
        mDialerDrawer.animateOpen();
    }

    /**
     * ダイアログで表示するURIを読み込む。
     *
     * @param url
     */
    private void loadUrl(final String url) {
        // A null URL falls back to the bare endpoint, which has no app id.
        final String targetUrl = (null == url) ? ENDPOINT : url;
        mWebView.loadUrl(targetUrl);
    }

    private String getUrl() {
        // The endpoint already has a query string, so the app id is added with &.
        return ENDPOINT + "&app_id=" +  Gree.getApplicationInfo().getId();
    }

    /** JavaScriptの単一引用符文字列に埋め込めるようにエスケープする */
    private static String escapeJsString(final String value) {
        // Null passes through unchanged; String.format then prints it as the text null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added before quotes are not
        // doubled again; for example, a'b\c becomes a\'b\\c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** お知らせ一覧にて表示するWebViewClientの拡張クラス */
    private final class GreeNotificationListWebViewClient extends GreeCoreWebViewClient {
        /**
         * Set once shouldOverrideUrlLoading sees autoLogin succeed; until then, every page start
         * also tries auto login.
         */
        private boolean mAutoLoggedIn = false;

        public GreeNotificationListWebViewClient(final Context context) {
            // The superclass receives the application context and the layout's loading indicator.
            super(GreeNotificationListActivity.this.getApplicationContext(),
                    (ProgressBar) GreeNotificationListActivity.this.findViewById(GreeNotificationListActivity.this.getResourceId("id.loadingIndicator")));
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (!mAutoLoggedIn) {
                autoLogin(view, url, mAutoLoginListener);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // True tells the WebView that the URL was handled here and must not be loaded by the
            // WebView itself.
            boolean returnValue = true;
            // The handlers are tried in order, and the chain stops at the first one that returns
            // true; every one of them leaves returnValue true. Only when none matches is the
            // script injected and the superclass's decision returned.
            if (autoLogin(view, url, mAutoLoginListener)) {
                Log.d("Notification", "autoLogin");
                mAutoLoggedIn = true;
            } else if (launchGreeAppOnBrowser(view, url)) {
            } else if (defaultOverrideUrl(view, url)) {
            } else if (isRequestRedirectWebViewLoadUrl(view, url)) {
            } else if (inNotificationWebViewLoadUrl(view, url)) {
            } else if (launchGreeApp(view, url)) {
            } else if (httpOnly(view, url)){
            } else {
                //  外部ブラウザかGREEソーシャル判断する JavaScript
                final String js = "javascript:(function(url, current) { openType = shouldOpenWithNativeBrowser(url, 2); if (openType == '1') { GreeAndroidSDK.openExternalView(url, current); } else if (openType == '2') { GreeAndroidSDK.launchGreeSns(url) } })('%s', '%s')";
                // Both URLs are escaped for the single-quoted JavaScript literals. The page
                // function shouldOpenWithNativeBrowser returns '1' for an external view or '2' for
                // the social app; any other answer does nothing.
                view.loadUrl(String.format(js, escapeJsString(url), escapeJsString(view.getOriginalUrl())));
                returnValue = super.shouldOverrideUrlLoading(view, url);
            }

            return returnValue;
        }

        private boolean launchGreeAppOnBrowser(final WebView view, final String url) {
            boolean returnValue = false;
            if (url.startsWith("greeonbrowser://start")) {
                final String aWebStartEndPoint = Uri.parse(url).getQueryParameter("url");
                GreeCore.launchActivity(GreeNotificationListActivity.this, aWebStartEndPoint);
                returnValue = true;
            }
            return returnValue;
        }

        private boolean isRequestRedirectWebViewLoadUrl(final WebView view, final String url) {
            boolean returnValue = false;
            // PFのURLにリクエスト取得前のパラメータを指定されるとリダイレクトさせる
            if (url.startsWith(GreeURL.getPfUrl() + "?action=rd_request&key=")) {
                // Platform request-redirect URLs are loaded inside this WebView instead of being
                // handed to another app.
                view.loadUrl(url);
                returnValue = true;
            }
            return returnValue;
        }

        /**
         * このダイアログからさらにアプリのモーダルなどを開く際の通知を受け取ります。
         * @param view
         * @param url
         * @return
         */
        private boolean inNotificationWebViewLoadUrl(final WebView view, final String url) {
            boolean returnValue = false;
            // コンポーネントのURLを指定された場合、ロードしたページ内に処理を任せる
            if (url.startsWith(GreeURL.getComponentEndpoint())) {
                // Component URLs are also loaded in place, leaving their handling to the loaded
                // page.
                view.loadUrl(url);
                returnValue = true;
            }
            return returnValue;
        }

        private boolean launchGreeApp(final WebView view, final String url) {
            boolean returnValue = false;
            // A URL in the app's own scheme is sent to whatever handles it, with the URL also
            // placed in greeArgs, and this screen closes. If nothing can handle it, the page's
            // openAndroidMarket script runs instead; either way the URL counts as handled.
            if (isGreeScheme(url)) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.putExtra("greeArgs", url);

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } catch (final ActivityNotFoundException e) {
                    mWebView.loadUrl("javascript:openAndroidMarket();");
                }
                returnValue = true;
            }
            return returnValue;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Cancelling auto login or failing with an error closes the activity; success needs no
         * extra step.
         */
        private final GreeCore.AuthListener mAutoLoginListener = new GreeCore.AuthListener() {
            @Override
            public void onAuthorized() {
            }
            @Override
            public void onCancel() {
                GreeNotificationListActivity.this.finish();
            }
            @Override
            public void onError() {
                GreeNotificationListActivity.this.finish();
            }
        };
    }

    /**
     * ページタイトルを設定します。
     * 最大文字数を超える場合は切り詰めて末尾に「...」を付けます。
     * @param title タイトル
     */
    private void setTitle(String title) {
        // Titles longer than 9 characters keep their first 9 characters plus "..."; for example, a
        // 12-character title becomes 12 visible characters in total. A null title is passed to
        // setText unchanged.
        if(title != null){
            if( MAX_LENGTH_STRING_PAGE_TITLE < title.length() ){
                title = title.substring(0,(MAX_LENGTH_STRING_PAGE_TITLE));
                title = title+"...";
            }
        }

        mPageTitle.setText(title);
    }
    /** 最大ページタイトル文字入力数 */
    private static final int MAX_LENGTH_STRING_PAGE_TITLE = 9;

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back first steps through the WebView history; only when there is no history left does
        // the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * <tt>GreeNotificationListActivity</tt>を起動します。
     * @param context
     */
    public static void launch(final Context context) {
        // The intent is started with the caller's context; the custom animation applies only when
        // that context is an Activity.
        GreeCore.launchActivity(context, new Intent(context, GreeNotificationListActivity.class));
        overridePendingTransition(context,
                "anim.notification_list_open",
                "anim.notification_list_open_background");
    }
    /**
     * <tt>GreeNotificationListActivity</tt>を起動します。
     * @param context 呼び出し元アクティビティ
     * @param type ダイアログのタイプ(リクエスト(REQEST)、お知らせ(MESSAGE))
     * @param key ダイアログ表示のキー
     */
    public static void launch(final Context context,final Integer type,final String key) {
    	final Intent intent = new Intent(context, GreeNotificationListActivity.class);
        // These two extras are what onCreate and onNewIntent read to open a detail page.
        intent.putExtra("type", type);
        intent.putExtra("info-key", key);
        GreeCore.launchActivity(context, intent);
        overridePendingTransition(context,
                "anim.notification_list_open",
                "anim.notification_list_open_background");
    }
    /***
     * アニメーションをオーバーライトする関数
     * @param context アニメーションを呼び出すActivityのContext
     * @param enterAnimStr 開始アニメーションのリソース名(例:anim.notification_list_open)
     * @param exitAnimStr 終了アニメーションのリソース名(例:anim.notification_list_open_background)
     */
    private static void overridePendingTransition(Context context,String enterAnimStr ,String exitAnimStr) {
    	int enterAnim = GreeCore.getInstance().getResourceId(context,enterAnimStr);
		int exitAnim = GreeCore.getInstance().getResourceId(context, exitAnimStr);
		// overridePendingTransition exists only on Activity, so starts from other contexts use the
		// default transition.
		if (context instanceof Activity) {
			((Activity)context).overridePendingTransition(enterAnim, exitAnim);
		}
    }

    private int getResourceId(final String res) {
        // Resource ids are found by name through GreeCore, using the application context.
        return GreeCore.getInstance().getResourceId(getApplicationContext(), res);
    }
}
