/*
 * Stores per-application key/value strings on the server at one fixed path, with an optional
 * SharedPreferences cache in front of it. The synchronous get, put and remove block on the
 * returning form of GreeRequest.makeGreeRequest, while the async forms report through listeners.
 * The cache reference is static and shared through the singleton; null means caching is off, and
 * each cache helper does nothing then. Caching takes effect only after enableLocalCache has been
 * called with a Context.
 */
package jp.talveren.android.sdk.api.resource;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.api.OnResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリケーションごとのデータストレージ。
 */
public class AppData {
    private static String QUERY = "/appdata/@me/@self/@app";
    private static AppData mInstance = null;
    /**
     * Static, so enabling or disabling the cache affects every caller until changed again.
     */
    private static SharedPreferences mSharedPreferences;

    private AppData() {
    }

    /**
     * AppDataのインスタンスを取得する。
     * 
     * @return AppDataのインスタンス
     */
    public static AppData getInstance() {
        // Created lazily on the first call and reused afterwards.
        if (mInstance == null) {
            mInstance = new AppData();
        }
        return mInstance;
    }

    /**
     * アプリケーションデータを同期的に取得する。<br>
     * ローカルキャッシュが有効になっている場合、既存キー/バリューがない場合は<br>
     * サーバーから取得する。
     * 
     * @param key キー
     * @return バリュー
     */
    public String get(String key) {
        // On a cache hit the value is returned with no network call.
        String value = getFromLocalCache(key);
        if (value == null) {
            try {
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("fields", key);

                GreeRequest request = new GreeRequest();
                // Blocking call; a null response leaves value null and caches nothing.
                JSONObject response = request.makeGreeRequest(QUERY, 1, param);
                if (response != null) {
                    // If the key is absent the JSONException is printed and null is returned.
                    value = Util.singleEntryObjectOf(response).getString(key);
                    putLocalCache(key, value);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * アプリケーションデータを同期的に保存する。<br>
     * ロカールキャッシュが有効の場合、直ちに保存せず(保存後にキャッシュ領域へ保存)<br>
     * サーバ通信後にキャッシュ領域にも保存する。
     * 
     * @param key キー
     * @param value バリュー
     */
    public void put(String key, String value) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(key, value);

        GreeRequest request = new GreeRequest();
        // The request's result is not checked, and the cache is written after the call whatever it
        // returned.
        request.makeGreeRequest(QUERY, 3, param);

        putLocalCache(key, value);
    }

    /**
     * アプリケーションデータを同期的に削除する。<br>
     * ローカルキャッシュが有効の場合、直ちに削除せず(削除後にキャッシュ領域から削除)<br>
     * サーバ通信後にキャッシュ領域からも削除する。
     * 
     * @param key 削除するキー
     */
    public String remove(String key) {
        // Returns the cached value read before deletion; this is null when caching is off or the
        // key was never cached, even if the server held it.
        String value = getFromLocalCache(key);

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("fields", key);

        GreeRequest request = new GreeRequest();
        request.makeGreeRequest(QUERY, 4, param);

        removeLocalCache(key);
        return value;
    }

    /**
     * アプリケーションデータを非同期的に取得する。<br>
     * 
     * @param key 取得するキー
     * @param listener コールバックを受け取るリスナー
     */
    public void getAsync(final String key, final OnResponseListener<Map<String, String>> listener) {
        // On a cache hit the listener is called synchronously, before getAsync returns.
        String value = getFromLocalCache(key);
        if (value != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(key, value);
            listener.onSuccess(map);
        } else {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("fields", key);

            GreeRequest client = new GreeRequest();
            client.makeGreeRequest(QUERY, 1, param, new OnResponseListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    Map<String, String> entry = null;
                    // A null response is reported as onSuccess(null).
                    if (response != null) {
                        try {
                            final String value = Util.singleEntryObjectOf(response).getString(key);
                            entry = new HashMap<String, String>();
                            entry.put(key, value);
                            putLocalCache(key, value);
                        } catch (JSONException e) {
                            listener.onFailure(e.toString());
                            return;
                        }
                    }
                    listener.onSuccess(entry);
                }

                @Override
                public void onFailure(String response) {
                    listener.onFailure(response);
                }
            });
        }
    }

    /**
     * アプリケーションデータを非同期的に保存する。
     * 
     * @param key キー
     * @param value バリュー
     * @param listener コールバックを受け取るリスナー
     */
    public void putAsync(String key, String value, final OnResponseListener<Void> listener) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(key, value);

        GreeRequest request = new GreeRequest();
        // On success the cached entry for key is removed rather than updated, so the next get
        // reads the new value from the server.
        request.makeGreeRequest(QUERY, 3, param, createVoidListener(key, listener));
    }

    /**
     * アプリケーションデータを非同期的に削除する。<br>
     * 
     * @param key 削除するキー
     * @param listener コールバックを受け取るリスナー
     */
    public String removeAsync(String key, final OnResponseListener<Void> listener) {
        // Like remove, this returns the cached value from before the request, but here the cache
        // entry is cleared only after the server succeeds.
        String entry = getFromLocalCache(key);

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("fields", key);

        GreeRequest request = new GreeRequest();
        request.makeGreeRequest(QUERY, 4, param, createVoidListener(key, listener));

        return entry;
    }

    /**
     * アプリケーションデータのローカルキャッシュを有効にします。<br>
     * ローカルキャッシュが有効になっている場合、get要求はいったん <br>
     * キャッシュ領域から読み出され、読み出せなかった場合サーバから取得します。
     * put要求は、まずサーバへ保存を行い、その後キャッシュ領域に保存します。
     * delete要求は、まずサーバへ削除を行い、その後キャッシュ領域から削除します。<br>
     * 
     * @param context コンテキスト
     */
    public void enableLocalCache(Context context) {
        // Private preferences file; once set, every get and put uses it until disableLocalCache is
        // called.
        mSharedPreferences = context.getSharedPreferences("GREE_APP_DATA", Context.MODE_PRIVATE);
    }

    /**
     * アプリケーションデータのローカルキャッシュを無効にします。<br>
     * 各メソッドは、サーバーとの通信のみを行います。
     */
    public void disableLocalCache() {
        mSharedPreferences = null;
    }

    /**
     * ローカルキャッシュが有効かどうかをチェック。
     * 
     */
    public boolean isAvailableLocalCache() {
        return mSharedPreferences != null;
    }

    /**
     * キャッシュ領域のデータクリアを行う。
     * 
     */
    public void clearLocalCache() {
        if (mSharedPreferences != null) {
            // commit writes synchronously before returning.
            mSharedPreferences.edit().clear().commit();
        }
    }

    private String getFromLocalCache(String key) {
        String value = null;
        if (mSharedPreferences != null) {
            value = mSharedPreferences.getString(key, null);
        }
        return value;
    }

    private void putLocalCache(String key, String value) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().putString(key, value).commit();
        }
    }

    private void removeLocalCache(String key) {
        if (mSharedPreferences != null) {
            mSharedPreferences.edit().remove(key).commit();
        }
    }

    /**
     * Shared by putAsync and removeAsync: success drops the cached key, and failure leaves the
     * cache unchanged.
     */
    private OnResponseListener<JSONObject> createVoidListener(final String key, final OnResponseListener<Void> listener) {
        return new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                removeLocalCache(key);
                listener.onSuccess(null);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        };
    }
}
