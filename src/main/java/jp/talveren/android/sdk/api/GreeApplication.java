package jp.talveren.android.sdk.api;

import android.app.Application;

/**
 * Android <code>Application</code> extension. Use this class instead of original class to know when application is
 * launching.
 */
public class GreeApplication extends Application {
    /*
     * (non-Javadoc)
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate() {
        // super.onCreate must run first; the SDK is then initialized once per process, before any
        // activity starts.
        super.onCreate();

        Gree.initialize(getApplicationContext());
    }
}
