/*
 * Replaces a failed WebView page with a bundled HTML error page. onReceivedError calls showError,
 * which reads a raw resource chosen by the device locale and loads it into the same WebView. The
 * context given to the constructor is used for every resource lookup.
 */
package jp.talveren.android.sdk.core.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.talveren.android.sdk.core.GreeCore;

public class GreeErrorPageClient {
    private static final String TAG = "GreeErrorPageClient";

    private Context mContext;

    public GreeErrorPageClient(Context context) {
        this.mContext = context;
    }

    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        // The error code and description are ignored, so every error shows the same page.
        showError(view, failingUrl);
    }

    private void showError(final WebView view, final String failingUrl) {
        // A read failure yields null, and the WebView is then left as it is.
        String data = loadErrorPage();
        if (data != null) {
            // The failing URL is passed as the base URL, so relative references in the error page
            // resolve against it.
            view.loadDataWithBaseURL(failingUrl, data, "text/html", "utf-8", null);
        }
    }

    private String loadErrorPage() {
        String html = null;
        Resources res = mContext.getResources();
        InputStream in;
        // This is an exact Locale match: ja_JP picks the Japanese page, while Japanese with any
        // other country, or with none, falls to English.
        if (Locale.JAPAN.equals(res.getConfiguration().locale)) {
            in = res.openRawResource(GreeCore.getInstance().getResourceId(mContext,
                    "raw.greesdk_connectionfailed_ja"));
        } else {
            in = res.openRawResource(GreeCore.getInstance().getResourceId(mContext,
                    "raw.greesdk_connectionfailed_en"));
        }

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line = reader.readLine();
            while (line != null) {
                // Each line gets its "\n" back, because readLine strips line endings.
                builder.append(line).append("\n");
                line = reader.readLine();
            }
            html = builder.toString();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        } finally {
            // The stream is closed whether reading succeeded or not; a failure to close is only
            // logged.
            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }

        return html;
    }

}
