/*
 * Holds one server-side text record and its review status, and wraps the requests on the
 * "/inspection/@app" paths. The static create, get, update and remove methods build the URL, and
 * results come back through listeners. create and get parse the single returned entry into a new
 * Inspection, while update and remove report only success. Instances come only from parse, which
 * also stamps mDate with the local time of parsing; InspectionStateWatcher uses that time to
 * schedule reloads.
 */
package jp.talveren.android.sdk.api.resource;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.api.OnResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバー上に保存するテキストデータと、その審査状態を扱うクラス。<br>
 * 
 */
public class Inspection {
    /**
     * Values compared against the parsed "status" field.
     */
    public static final int STATUS_INSPECTING = 0;
    public static final int STATUS_ALLOWED = 1;
    public static final int STATUS_DELETED = 2;
    public static final int STATUS_DENIED = 3;

    /**
     * Null until parse runs; the private constructor leaves it unset.
     */
    private Map<String, String> mParams;

    private static final String KEY_TEXT_ID = "textId";
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_AUTHOR_ID = "authorId";
    private static final String KEY_OWNER_ID = "ownerId";
    private static final String KEY_DATA = "data";
    private static final String KEY_STATUS = "status";
    private static final String KEY_CTIME = "ctime";
    private static final String KEY_MTIME = "mtime";

    /**
     * Local time when the record was parsed, not the server's ctime or mtime.
     */
    private Date mDate;

    private Inspection() {
    }

    /**
     * テキストのデータフィールドを代入する。
     * 
     * @param text データフィールドに代入するテキスト
     */
    public void setData(String text) {
        // Changes only the local map; nothing is sent until update is called.
        mParams.put(KEY_DATA, text);
    }

    /**
     * textIdを取得する。
     * 
     * @return textId
     */
    public String getTextId() {
        return mParams.get(KEY_TEXT_ID);
    }

    /**
     * appIdを取得する。
     * 
     * @return appId
     */
    public String getAppId() {
        return mParams.get(KEY_APP_ID);
    }

    /**
     * authorIdを取得する。
     * 
     * @return authorId
     */
    public String getAuthorId() {
        return mParams.get(KEY_AUTHOR_ID);
    }

    /**
     * ownerIdを取得する。
     * 
     * @return ownerId
     */
    public String getOwnerId() {
        return mParams.get(KEY_OWNER_ID);
    }

    /**
     * データフィールドを取得する。
     * 
     * @return データフィールド
     */
    public String getData() {
        return mParams.get(KEY_DATA);
    }

    /**
     * テキストのステータスを取得する。
     * 
     * @return ステータスに応じた値
     */
    public int getStatus() {
        // A missing or non-integer status yields STATUS_INSPECTING; for example, "1" maps to
        // STATUS_ALLOWED.
        int status = STATUS_INSPECTING;
        try {
            status = Integer.parseInt(mParams.get(KEY_STATUS));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * アップロードレコード作成時のタイムスタンプを取得する
     * 
     * @return タイムスタンプ
     */
    public String getCtime() {
        return mParams.get(KEY_CTIME);
    }

    /**
     * アップロードレコードの最終更新タイムスタンプを取得する
     * 
     * @return タイムスタンプ
     */
    public String getMtime() {
        return mParams.get(KEY_MTIME);
    }

    /* package */Date getDate() {
        return mDate;
    }

    @SuppressWarnings("rawtypes")
    private void parse(JSONObject obj) throws JSONException {
        mParams = new HashMap<String, String>();

        Iterator i = obj.keys();
        while (i.hasNext()) {
            final String key = (String) i.next();
            mParams.put(key, obj.getString(key));
        }

        mDate = new Date();
    }

    /**
     * テキストの更新を行う。
     * 
     * @param text 更新するテキスト
     * @param listener コールバックを受け取るリスナー
     */
    public void update(String text, final OnResponseListener<Void> listener) {
        // Uses this record's textId; the local data field is not changed by the update.
        update(getTextId(), text, listener);
    }

    /**
     * テキストを削除する。
     * 
     * @param listener コールバックを受け取るリスナー
     */
    public void remove(final OnResponseListener<Void> listener) {
        remove(getTextId(), listener);
    }

    /**
     * テキストを取得する。
     * 
     * @param textId テキストID
     * @param listener コールバックを受け取るリスナー
     */
    public static void get(String textId, final OnResponseListener<Inspection> listener) {
        // A read with no body; the result is parsed by createDataListener.
        makeRequest(textId, 1, null, createDataListener(listener));
    }

    /**
     * テキストを作成する。
     * 
     * @param text 作成するテキスト
     * @param listener コールバックを受け取るリスナー
     */
    public static void create(String text, final OnResponseListener<Inspection> listener) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_DATA, text);

        // A null textId targets the base path; the new record's id is then read through getTextId
        // on the callback's result.
        makeRequest(null, 2, param, createDataListener(listener));
    }

    /**
     * テキストを更新する。
     * 
     * @param textId テキスト更新を行うID
     * @param text 登録するテキスト
     * @param listener コールバックを受け取るリスナー
     */
    public static void update(String textId, String text, final OnResponseListener<Void> listener) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put(KEY_DATA, text);

        makeRequest(textId, 3, param, createVoidListener(listener));
    }

    /**
     * テキストを削除する。
     * 
     * @param textId テキスト削除を行うID
     * @param listener コールバックを受け取るリスナー
     */
    public static void remove(String textId, final OnResponseListener<Void> listener) {
        // Behaves the same as createVoidListener: the response body is dropped.
        makeRequest(textId, 4, null, new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                listener.onSuccess(null);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        });
    }

    private static void makeRequest(String textId, int methodType, Map<String, Object> params, final OnResponseListener<JSONObject> listener) {
        String url = "/inspection/@app";
        // Example: textId "abc" gives "/inspection/@app/abc".
        if (textId != null) {
            url += "/" + textId;
        }

        GreeRequest client = new GreeRequest();
        client.makeGreeRequest(url, methodType, params, listener);
    }

    private static OnResponseListener<JSONObject> createDataListener(final OnResponseListener<Inspection> listener) {
        return new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Inspection inspection = null;
                // A null response is reported as onSuccess(null).
                if (response != null) {
                    try {
                        inspection = new Inspection();
                        // Parses the object returned by Util.singleEntryObjectOf, which also sets
                        // mDate to the current time.
                        inspection.parse(Util.singleEntryObjectOf(response));
                    } catch (JSONException e) {
                        listener.onFailure(e.toString());
                        return;
                    }
                }
                listener.onSuccess(inspection);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        };
    }

    private static OnResponseListener<JSONObject> createVoidListener(final OnResponseListener<Void> listener) {
        return new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                listener.onSuccess(null);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        };
    }
}
