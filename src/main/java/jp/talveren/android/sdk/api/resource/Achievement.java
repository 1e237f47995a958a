/*
 * Wraps one achievement record as a map of string values parsed from JSON, and issues the requests
 * that read and change achievements. The static list methods fetch a user's achievements, building
 * each one with selector 1 and that user. The instance list methods then fetch state entries for
 * one achievement under another selector, and unlock sends a signed request for the current user's
 * own achievement. Requests go through GreeRequest, with paths built by generateQuery. Thumbnails
 * load through BitmapClient and are kept in fields, and every result reaches the caller only
 * through OnResponseListener callbacks.
 */
package jp.talveren.android.sdk.api.resource;

import android.graphics.Bitmap;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.api.OnResponseListener;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.codec.AESEnc;
import jp.talveren.android.sdk.core.request.BitmapClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Achievement {
    /**
     * Selector this object was built with; only unlock reads it, and it refuses unless the value
     * is 1.
     */
    private int mSelector = 0;
    /**
     * Every top-level JSON value of the record, filled by parse; it is null until parse runs, and
     * the constructors are private, so usable instances come only from the list callbacks.
     */
    private Map<String, String> mParams;
    /**
     * Owner passed by the static list; parse replaces it when the entry has a user_id, and it
     * stays null for state entries without one.
     */
    private People mPeople;

    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_DETAIL_ID = "achievementDetailId";
    private static final String KEY_NONCE = "nonce";
    private static final String KEY_HASH = "hash";
    private static final String KEY_STATUS = "status";

    /**
     * Both stay null until the matching loadThumbnail call succeeds.
     */
    private Bitmap mThumbnailUnlocked = null;
    private Bitmap mThumbnailLocked = null;

    private Achievement(int selector) {
        mSelector = selector;
    }

    private Achievement(People people, int selector) {
        this(selector);
        mPeople = people;
    }

    public String getId() {
        return mParams.get(KEY_ID);
    }

    public String getName() {
        return mParams.get(KEY_NAME);
    }

    public Bitmap getThumbnail() {
        return mThumbnailUnlocked;
    }

    public Bitmap getLockThumbnail() {
        return mThumbnailLocked;
    }

    public String getDescription() {
        return mParams.get(KEY_DESCRIPTION);
    }

    /**
     * Yields 0 when "score" is missing or not an integer.
     */
    public int getScore() {
        return getParamsInt("score");
    }

    /**
     * アチーブメントの状態を取得する
     * 
     * @return true: 解放済 / false: 未解放
     */
    public boolean isUnlocked() {
        // True only when status is exactly the string "0"; a missing status counts as false.
        String status = mParams.get(KEY_STATUS);
        return status != null ? status.equals("0") : false;
    }

    private int getParamsInt(String key) {
        int value = 0;
        try {
            // Integer.parseInt(null) also throws NumberFormatException, so a missing key yields 0
            // as well, after printing the stack trace.
            value = Integer.parseInt(mParams.get(key));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * アチーブメントのサムネイルを非同期的に取得する。
     * 
     * @param listener コールバックを受け取るリスナー
     * @return true: 通信を開始 / false: 通信を開始しなかった
     */
    public boolean loadThumbnail(final boolean isUnlocked, final OnResponseListener<Bitmap> listener) {
        // True only means the request was started; the bitmap arrives later through the listener.
        boolean result = true;

        String url;
        if (isUnlocked) {
            url = mParams.get("thumbnail_url");
        } else {
            url = mParams.get("lock_thumbnail_url");
        }

        // No URL for the chosen state returns false, and the listener is never called.
        if (url == null) {
            result = false;
        } else {
            BitmapClient client = new BitmapClient();
            client.makeRequest(url, 1, new OnResponseListener<Bitmap>() {
                @Override
                public void onSuccess(Bitmap response) {
                    // The cache is stored before forwarding, so getThumbnail or getLockThumbnail
                    // already returns the bitmap inside the caller's callback.
                    if (isUnlocked)
                        mThumbnailUnlocked = response;
                    else
                        mThumbnailLocked = response;
                    listener.onSuccess(response);
                }

                @Override
                public void onFailure(String response) {
                    listener.onFailure(response);
                }
            });
        }

        return result;
    }

    private void parse(JSONObject obj) throws JSONException {
        // Set associated user information
        if (obj.has(KEY_USER_ID)) {
            // Builds a one-field object {"id": user_id} so that People.parse sets only the owner's
            // id.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_ID, obj.getString(KEY_USER_ID));

            mPeople = new People();
            mPeople.parse(jsonObject);
        }

        // Parse everythings
        mParams = new HashMap<String, String>();
        Iterator<?> i = obj.keys();
        while (i.hasNext()) {
            final String key = (String) i.next();
            // Values are read with getString and stored as strings; a JSONException aborts parse
            // and propagates to the list callback.
            mParams.put(key, obj.getString(key));
        }
    }

    /**
     * アチーブメントを解除する。
     * 
     * @param listener コールバックを受け取るリスナー
     * @return true: 通信を開始 / false: 通信を開始しなかった
     */
    public boolean unlock(final OnResponseListener<Void> listener) {
        boolean result;
        // Allowed only when the owner is the current user according to People.isMe and the
        // selector is 1; otherwise it returns false without calling the listener.
        if (!People.isMe(mPeople.getId()) || mSelector != 1) {
            // Unlock request is available for only itself's achievements
            result = false;
        } else {
            String detailId = getId();
            // The nonce is the current time in this pattern, ending in the time-zone offset, and
            // it is sent next to the hash.
            String nonceString = new SimpleDateFormat("yyyy-MMddHHmmssZ").format(new Date());
            // The HMAC key is the current user's id followed by the nonce, which ties the hash to
            // this user and this moment.
            String secretString = Gree.getCurrentUser().getId() + nonceString;
            SecretKeySpec secretKey = new SecretKeySpec(secretString.getBytes(), "HmacSHA1");
            byte[] hashByte;
            try {
                final Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(secretKey);
                // HMAC-SHA1 over the detail id bytes, using the platform default charset.
                hashByte = mac.doFinal(detailId.getBytes());
                String hashString = AESEnc.toHex(hashByte).toLowerCase();

                Map<String, Object> params = new HashMap<String, Object>();
                params.put(KEY_DETAIL_ID, detailId);
                params.put(KEY_NONCE, nonceString);
                params.put(KEY_HASH, hashString);

                GreeRequest client = new GreeRequest();
                // With a null people argument the path is "/sgpachievement/@me/" +
                // People.toSelectorString(1) + "/@app".
                client.makeGreeRequest(generateQuery(null, 1), 2, params, new OnResponseListener<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The response body is discarded; success carries no data.
                        listener.onSuccess(null);
                    }

                    @Override
                    public void onFailure(String response) {
                        listener.onFailure(response);
                    }
                });
                result = true;
            } catch (NoSuchAlgorithmException e) {
                listener.onFailure(e.toString());
                result = false;
            } catch (InvalidKeyException e) {
                listener.onFailure(e.toString());
                result = false;
            }
        }

        return result;
    }

    /**
     * 指定したユーザーのアチーブメント一覧を非同期的に取得する。
     * 
     * @param people アチーブメントを取得するユーザー
     * @param listener コールバックを受け取るリスナー
     */
    public static void list(final People people, final OnResponseListener<ListableResource<Achievement>> listener) {
        // A null map means no paging parameters are sent.
        list(people, null, listener);
    }

    /**
     * 指定したユーザーのアチーブメント一覧を非同期的に取得する。<br>
     * 
     * @param people アチーブメントを取得するユーザー
     * @param startIndex 取得を開始するインデックス
     * @param count 取得件数
     * @param listener コールバックを受け取るリスナー
     */
    public static void list(final People people, int startIndex, int count, final OnResponseListener<ListableResource<Achievement>> listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Paging values are sent as strings.
        params.put("startIndex", String.valueOf(startIndex));
        params.put("count", String.valueOf(count));

        list(people, params, listener);
    }

    private static void list(final People people, Map<String, Object> params, final OnResponseListener<ListableResource<Achievement>> listener) {
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        GreeCore greeCore = GreeCore.getInstance();
        // appVersion is added on every call, whether or not paging was given.
        params.put("appVersion", greeCore.getAppVersion());

        makeRequest(generateQuery(people, 1), params, new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                ListableResource<Achievement> achievements = null;

                // A null response is reported as onSuccess(null), not as a failure.
                if (response != null) {
                    try {
                        JSONArray jsonArray = response.getJSONArray("entry");
                        List<Achievement> list = new ArrayList<Achievement>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Every entry gets the requested user and selector 1; unlock then
                            // works on it only if that user is the current user.
                            Achievement achievement = new Achievement(people, 1);
                            achievement.parse(jsonArray.getJSONObject(i));

                            list.add(achievement);
                        }

                        // totalResults comes from the server and can exceed the list size when
                        // paging.
                        achievements = new ListableResource<Achievement>(response.getInt("totalResults"), list);
                    } catch (JSONException e) {
                        // One malformed entry fails the whole call, and the partial list is
                        // discarded.
                        listener.onFailure(e.toString());
                        return;
                    }
                }

                listener.onSuccess(achievements);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        });
    }

    /**
     * 自分のアチーブメント状態一覧を非同期的に取得する。
     * 
     * @param selector 取得内容の種類
     * @param listener コールバックを受け取るリスナー
     * @return true: 通信を開始 / false: 通信を開始しなかった
     */
    public boolean list(final int selector, final OnResponseListener<ListableResource<Achievement>> listener) {
        boolean result = true;
        // Selector 1 is refused here because it belongs to the static list; the method returns
        // false and the listener is not called.
        if (selector == 1) {
            result = false;
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            list(selector, params, listener);
        }
        return result;
    }

    /**
     * 自分のアチーブメント状態一覧を非同期的に取得する。
     * 
     * @param startIndex 取得を開始するインデックス
     * @param count 取得件数
     * @param selector 取得内容の種類
     * @param listener コールバックを受け取るリスナー
     * @return true: 通信を開始 / false: 通信を開始しなかった
     */
    public boolean list(final int selector, int startIndex, int count, final OnResponseListener<ListableResource<Achievement>> listener) {
        boolean result = true;
        if (selector == 1) {
            result = false;
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("startIndex", String.valueOf(startIndex));
            params.put("count", String.valueOf(count));

            list(selector, params, listener);
        }

        return result;
    }

    private void list(final int selector, Map<String, Object> params, final OnResponseListener<ListableResource<Achievement>> listener) {
        // Sends this achievement's id, so it must be called on a parsed instance.
        params.put(KEY_DETAIL_ID, getId());

        // The path uses this object's owner, or "@me" when mPeople is null.
        makeRequest(generateQuery(mPeople, selector), params, new OnResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                ListableResource<Achievement> achievements = null;

                if (response != null) {
                    final String detailId = getId();
                    try {
                        JSONArray jsonArray = response.getJSONArray("entry");
                        List<Achievement> list = new ArrayList<Achievement>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each state entry takes this achievement's detail id as its id
                            jsonArray.getJSONObject(i).put(KEY_ID, detailId);

                            // Built without a user; mPeople is set only if the entry carries a
                            // user_id.
                            Achievement achievement = new Achievement(selector);
                            achievement.parse(jsonArray.getJSONObject(i));

                            list.add(achievement);
                        }

                        achievements = new ListableResource<Achievement>(response.getInt("totalResults"), list);
                    } catch (JSONException e) {
                        listener.onFailure(e.toString());
                        return;
                    }
                }

                listener.onSuccess(achievements);
            }

            @Override
            public void onFailure(String response) {
                listener.onFailure(response);
            }
        });
    }

    private static void makeRequest(String url, Map<String, Object> params, OnResponseListener<JSONObject> listener) {
        GreeRequest client = new GreeRequest();
        client.makeGreeRequest(url, 1, params, listener);
    }

    private static String generateQuery(People people, int selector) {
        // Example: people null and selector 1 give "/sgpachievement/@me/" +
        // People.toSelectorString(1) + "/@app"; otherwise the user's GUID string replaces "@me".
        return "/sgpachievement/" + (people == null ? "@me" : people.toGuidString()) + "/" + People.toSelectorString(selector) + "/@app";
    }
}
