/*
 * A WebViewClient that logs every page start, shows and hides an optional progress bar around page
 * loads, and passes load errors to a GreeErrorPageClient that swaps in a bundled error page.
 * Alongside it sits a set of static URL handlers. Each handler returns true when it has taken a
 * URL itself, by launching an activity, a dialog, billing or authorization, and false when the
 * WebView should load the URL normally. defaultOverrideUrl and inGreeSnsOverrideUrl chain these
 * handlers for callers. autoLogin and loadBackto work together: the login flow ends by loading a
 * return page taken from the URL's backto parameter.
 */
package jp.talveren.android.sdk.core.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.util.FriendFinder;

public class GreeCoreWebViewClient extends WebViewClient {
    private static final String TAG = "GreeCoreWebViewClient";
    private static final String LOGGING_PREFIX = "Gree[URL:WebView]: ";
    /**
     * autoLogin looks for this marker in GREE-host URLs, and loadBackto strips it, as
     * "/?action=login", when it builds a fallback URL.
     */
    private static final String ACTION_LOGIN = "action=login";
    /**
     * loadBackto searches for this prefix; the text after it, up to the next "&", is URL-decoded
     * to give the return page.
     */
    private static final String PREFIX_BACKTO = "backto=";

    private GreeErrorPageClient mErrorClient;
    private ProgressBar mLoadingIndicator;

    /**
     * Only this constructor creates the error page client. With a null loadingIndicator, the
     * progress bar calls in onPageStarted and onPageFinished are skipped.
     */
    public GreeCoreWebViewClient(Context context, ProgressBar loadingIndicator) {
        if (loadingIndicator != null) {
            mLoadingIndicator = loadingIndicator;
        }
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setIndeterminate(true);
        }

        mErrorClient = new GreeErrorPageClient(context);
    }

    /**
     * Leaves both fields null, so page callbacks only log and defer to WebViewClient, and load
     * errors get no replacement page.
     */
    public GreeCoreWebViewClient() {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        GreeCore.log(TAG, LOGGING_PREFIX + url);

        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (mErrorClient != null) {
            mErrorClient.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Tries each handler in order and stops at the first one that takes the URL. It returns false
     * when none claims the URL, so the caller can let the WebView load it.
     */
    public static boolean defaultOverrideUrl(WebView view, String url) {
        return sendMail(view, url) || openAndroidMarket(view, url) || openYoutube(view, url)
                || startAuoneEasyPayment(view, url);
    }

    /**
     * Runs the same chain, but checks for the about/legal dialog link first.
     */
    public static boolean inGreeSnsOverrideUrl(WebView view, String url) {
        return showLegalDialog(view, url) || defaultOverrideUrl(view, url);
    }

    /**
     * Returns false for http and https URLs so the WebView loads them; a URL with any other scheme
     * is handed to an activity launch and reported as taken.
     */
    protected static boolean httpOnly(WebView view, String url) {
        boolean result = false;
        if (url.startsWith("http://") || url.startsWith("https://")) {
        } else {
            GreeCore.launchActivity(view.getContext(), url);
            result = true;
        }
        return result;
    }

    public static boolean isGreeScheme(String url) {
        return url.startsWith("greeapp") && url.contains("://");
    }

    /**
     * Checks the page the WebView is showing now, not the target URL. It returns true when that
     * page's host equals the root FQDN or ends with "." plus it, compared case-sensitively; an
     * unparseable current URL gives false.
     */
    private static boolean fromGreeHost(WebView view) {
        boolean result = false;
        String target = view.getUrl();
        try {
            URL url = new URL(target);
            target = url.getHost();
        } catch (MalformedURLException e) {
            target = null;
        }

        if (target != null && (target.equals(GreeURL.getRootFqdn())
                || target.endsWith("." + GreeURL.getRootFqdn()))) {
            result = true;
        }
        return result;
    }

    /**
     * Unlike fromGreeHost, this compares case-insensitively; like it, it requires either an exact
     * host match or a dot before the FQDN, so "xexample.com" does not match "example.com".
     */
    private static boolean isGreeHostUrl(String target) {
        try {
            String host = new URL(target).getHost();
            String fqdn = GreeURL.getRootFqdn();
            if (host == null || fqdn == null || fqdn.length() == 0) {
                return false;
            }
            host = host.toLowerCase();
            fqdn = fqdn.toLowerCase();
            return host.equals(fqdn)
                    || host.endsWith(fqdn.startsWith(".") ? fqdn : "." + fqdn);
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Case-insensitive scheme check that loadBackto uses to accept only web pages as a return
     * target.
     */
    private static boolean isHttpUrl(String target) {
        String lower = target.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    protected static boolean showLegalDialog(WebView view, String url) {
        boolean ret = false;

        if (isGreeScheme(url) && url.contains("://showabout")) {
            new GreeLegalDialog(view.getContext()).show();
            ret = true;
        }
        return ret;
    }

    /**
     * Launches greeapp links only when the page that asked for them is on a GREE host. From any
     * other page the link is logged and reported as not taken.
     */
    protected static boolean openGreeApp(WebView view, String url) {
        boolean result = false;
        if (isGreeScheme(url)) {
            if (fromGreeHost(view)) {
                GreeCore.launchActivity(view.getContext(), url);
                result = true;
            } else {
                Log.d(TAG, "Invalid GREE URL: " + url);
            }
        }
        return result;
    }

    protected static boolean startAuoneEasyPayment(WebView view, String url) {
        boolean result = false;
        if (url.startsWith("Control-auoneidSetting://")) {
            GreeCore.launchActivity(view.getContext(), url);
            result = true;
        }
        return result;
    }

    protected static boolean openYoutube(WebView view, String url) {
        boolean result = false;
        // Only plain-http www and m hosts match, so https YouTube links fall through to the next
        // handler.
        if (url.startsWith("http://www.youtube.com/")
                || url.startsWith("http://m.youtube.com/")) {
            GreeCore.launchActivity(view.getContext(), url);
            result = true;
        }
        return result;
    }

    protected static boolean openAndroidMarket(WebView view, String url) {
        boolean result = false;
        if (GreeCore.isAndroidMarketUrl(url)) {
            GreeCore.launchAndroidMarket(view.getContext(), url);
            result = true;
        }
        return result;
    }

    protected static boolean sendMail(WebView view, String url) {
        boolean result = false;
        // Builds a send intent from the parts of the mailto link and opens it through a chooser.
        // The recipient is added only when its text is longer than one character, and CC becomes a
        // one-element array only when it is present.
        if (url.startsWith("mailto:")) {
            MailTo mailTo = MailTo.parse(url);
            String to = mailTo.getTo();
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("plain/text");
            if (to.length() > 1) {
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {
                        to
                });
            }
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject());
            intent.putExtra(android.content.Intent.EXTRA_CC, mailTo.getCc() == null ? null : new String[] {
                    mailTo.getCc()
            });
            intent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody());

            GreeCore.launchActivity(view.getContext(), Intent.createChooser(intent, ""));
            result = true;
        }
        return result;
    }

    // View to find friends
    protected static boolean findFriends(WebView view, String url) {
        boolean result = false;
        // Hands the link, the WebView and the secure SNS endpoint to FriendFinder, which carries
        // out the rest.
        if (isGreeScheme(url) && url.contains("findfriends")) {
            String validURL = GreeURL.getSnsSecureEndpoint();
            FriendFinder.execute(view.getContext(), view, url, validURL);
            result = true;
        }
        return result;
    }

    // view to handle the SSO endpoint
    public static boolean autoLogin(final WebView view, final String url,
            final GreeCore.AuthListener listener) {
        boolean result = false;
        // Only URLs on a GREE host (compared case-insensitively) that carry "action=login" are
        // taken. Loading stops at once, and true is returned even though authorization may still
        // be in progress.
        if (isGreeHostUrl(url)
                && url.contains(ACTION_LOGIN)) {
            result = true;
            view.stopLoading();
            // The caller's listener hears every outcome of authorization; only success also
            // reloads the return page.
            Runnable login = new Runnable() {
                public void run() {
                    GreeCore.authorize(view.getContext(), new GreeCore.AuthListener() {
                        public void onError() {
                            listener.onError();
                        }

                        public void onCancel() {
                            listener.onCancel();
                        }

                        public void onAuthorized() {
                            listener.onAuthorized();
                            loadBackto(view, url);
                        }
                    });
                }
            };

            // check if already logged in
            if (GreeCore.getInstance().isAuthorized()) {
                // An authorized user whose session refresh succeeds skips authorization and goes
                // straight to the return page; a failed refresh falls back to full authorization.
                if (GreeCore.getInstance().getUser().refreshSession()) {
                    loadBackto(view, url);
                } else {
                    login.run();
                }
            } else {
                // trigger login
                login.run();
            }
        }
        return result;
    }

    /**
     * Return user back to the last page. If backto parameter included in parameter then use it.
     * Then back to WebView URL. If both are null then back to given URL without login appendix.
     */
    protected static void loadBackto(WebView view, String url) {
        String backto = null;
        if (url.contains(PREFIX_BACKTO)) {
            String encodedBackto = url.substring(url.indexOf(PREFIX_BACKTO)).replace(PREFIX_BACKTO,
                    "").split("&")[0];
            backto = URLDecoder
                    .decode(encodedBackto);
            // A decoded backto that is not an http or https URL is dropped, so only web pages are
            // loaded from it.
            if (!isHttpUrl(backto)) {
                backto = null;
            }
        }
        if (backto == null) {
            backto = view.getUrl() != null ? view.getUrl() : url.replace("/?" + ACTION_LOGIN, "");
        }
        view.loadUrl(backto);
    }

    protected static boolean launchBillingApp(WebView view, String url) {
        boolean result = false;
        if (url != null) {
            // Null URLs are rejected; greeapp links containing "://gree-wallet-deposit-" go to the
            // billing app.
            if (isGreeScheme(url) && url.contains("://gree-wallet-deposit-")) {
                GreeCore.launchBillingApp(view.getContext(), url);
                result = true;
            }
        }
        return result;
    }

}
