/*
 * Finds an installed app that can provide single sign-on while a progress dialog is shown. The
 * background step fetches the app list from the server and keeps the installed packages that meet
 * each entry's minimum version. It asks each one through Token.request, then waits on a latch
 * until every one answers or ten seconds pass. Answers arrive through the static callback(), which
 * posts to a handler created in onPreExecute; that handler records any non-empty package name and
 * counts the latch down. onPostExecute reports the found name, or an empty string after a toast,
 * to the listener passed to execute().
 */
package jp.talveren.android.sdk.core.auth.sso;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.request.JSONClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SearchTask extends AsyncTask<SearchTask.SearchTaskListener, Void, Void> {

    private final static String TAG = "SingleSignOn.SearchTask";
    private final static long RESPONSE_TIMEOUT_SEC = 10;

    private Context mContext;
    private ProgressDialog mProgressDialog = null;
    private SearchTaskListener mSearchListener ;
    /**
     * Created in search() with one count per queried package; volatile because it is set on the
     * background thread and counted down on the handler's thread.
     */
    private volatile CountDownLatch mSignal;

    private Token mToken;

    /**
     * Static so callback() can reach the running task; it is null outside a run, so answers
     * arriving then are dropped.
     */
    private static Handler mResponseHandler;
    private String mPackageName;


    SearchTask(final Context context){
        this.mContext = context;
        this.mToken = new Token(context);
    }

    /*
     * Hands the answer for one package over to the running search.
     */
    static void callback(String pname) {
        if (mResponseHandler != null){
            mResponseHandler.sendMessage(Message.obtain(mResponseHandler, 0, pname));
         }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mResponseHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String pname = (String) msg.obj;
                // An empty answer still counts down but keeps any name already stored; with
                // several answers, the last non-empty one wins.
                if(!TextUtils.isEmpty(pname))
                    mPackageName = pname;

                mSignal.countDown();
            }
        };

        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setMessage(mContext.getString(GreeCore.getInstance().
                                getResourceId(mContext, "string.greesso_searching")));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.show();
    }

    @Override
    protected Void doInBackground(SearchTaskListener... params) {
        // Only the first listener passed to execute() is used.
        this.mSearchListener = params[0];
        this.search();
        return null;
    }

    /**
     * To search, must be run in background task
     */
    private void search() {
        JSONArray applist = getApplist();
        if (applist != null) {
            HashSet<String> targetSet = this.collectPackageNames(applist);
            // With no candidate it returns at once, leaving mPackageName unset so the not-found
            // path runs.
            if (targetSet.size()  < 1) {
                return;
            }

            // actual search
            mSignal = new CountDownLatch(targetSet.size());

            for (String pName : targetSet) {
                mToken.request(pName);
            }

            try {
                // A package that has not answered within the timeout counts as not found.
                mSignal.await(RESPONSE_TIMEOUT_SEC, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * pickup actual installed package using applist
     *
     * @param targetList application list
     * @return set of Package Name string
     */
    private HashSet<String> collectPackageNames(JSONArray targetList) {
        PackageManager pm = this.mContext.getPackageManager();
        List<PackageInfo> plist = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        HashSet<String> packageNameSet = new HashSet<String>();

        int listSize = targetList.length();
        try {
            for (PackageInfo pInfo : plist) {
                for (int i = 0; i < listSize; i++) {
                    JSONObject app = targetList.getJSONObject(i);
                    // Entries naming this app itself are never picked.
                    if (mContext.getPackageName().equals(app.getString("p"))) {
                        continue;
                    } else if (pInfo.packageName.equals(app.getString("p"))) {
                        // Kept only when the installed versionCode is at least the entry's "v":
                        // with v = 5, version 7 qualifies and version 4 does not.
                        if (pInfo.versionCode >= app.getInt("v")) {
                            packageNameSet.add(pInfo.packageName);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the scan; packages found before it are still returned.
            e.printStackTrace();
        }

        return packageNameSet;
    }

    /**
     * get application list
     *
     * @return the "entry" array of the response
     */
    private JSONArray getApplist() {
        // Stays null on any failure, which search() treats as nothing to search.
        JSONArray applist = null ;
        try {
            JSONClient client = new JSONClient();
            String url = GreeURL.getSsoApplistEndpoint();
            JSONObject jsonobj = client.syncRequest(url, 1, null);
            applist = jsonobj.getJSONArray("entry");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            Log.w(TAG, "Failed to get Application list: " + e.getMessage());
        }

        return applist;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        mProgressDialog.dismiss();
        // Clearing the handler makes answers that arrive after the timeout go nowhere.
        mResponseHandler = null;

        if (TextUtils.isEmpty(mPackageName)) {
            Log.d(TAG, "SSO enabled package is not found");
            // display the toast message
            Toast.makeText(mContext, mContext.getString(GreeCore.getInstance().
                        getResourceId(mContext, "string.greesso_allapp_notavailable_message")), Toast.LENGTH_SHORT).show();
            // Set so the listener gets an empty string rather than null.
            mPackageName = "";
        }

        mSearchListener.onFinish(mPackageName);
    }


    interface SearchTaskListener {
        void onFinish(String packageName);
    }

}
