/*
 * Models one leaderboard entry, a score and rank plus the person who holds it, and wraps the
 * leaderboard calls around it. The static highScore and ranking calls build a request path with
 * generateQuery, send it through GreeRequest and fill each new Score through parse, which is also
 * what creates mParams. Submitting goes through prepareSubmit, which signs the score with an HMAC
 * keyed by the current user's id and a time-based nonce. When an asynchronous submit fails, retry
 * schedules repeated synchronous resubmits through syncSubmit while the caller is still told of
 * success.
 */
package jp.talveren.android.sdk.api.resource;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.api.OnResponseListener;
import jp.talveren.android.sdk.core.GreeScheduler;
import jp.talveren.android.sdk.core.codec.AESEnc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ハイスコア　Modelクラス
 */
public class Score {
	/**
	 * Both values are handed to GreeScheduler.repeat by retry, the interval as both timing
	 * arguments and the count as the limit.
	 */
	private static final int RETRY_MAX_COUNT = 100;
	private static final int RETRY_INTERVAL = 60 * 1000;

	static final String KEY_RANK = "rank";
	static final String KEY_SCORE = "score";
	static final String KEY_CATEGORY = "category";
	static final String KEY_HASH = "hash";
	static final String KEY_NONCE = "nonce";

	static final String KEY_PERIOD = "period";

	public static final int PERIOD_DAILY = 0;
	public static final int PERIOD_WEEKLY = 1;
	public static final int PERIOD_MONTHLY = 2;
	public static final int PERIOD_TOTAL = 3;

	private String mLeaderboardId;
	private Map<String, String> mParams;
	private People mPeople;
	/**
	 * Selector the entry was fetched with; the instance submit only proceeds when it is 1.
	 */
	private int mSelector;

	Score(int selector, String leaderboardId) {
		mSelector = selector;
		mLeaderboardId = leaderboardId;
	}

	/**
	 * スコアを上塗りする
	 * 
	 * @param score
	 */
	public void setScore(int score) {
		// Only changes the local map; nothing reaches the server until submit is called.
		mParams.put(KEY_SCORE, String.valueOf(score));
	}

	public People getPeople() {
		return mPeople;
	}

	public long getScore() {
		return getParamsLong(KEY_SCORE);
	}

	public long getRank() {
		return getParamsLong(KEY_RANK);
	}

	public Map<String, String> map() {
		// Callers get a read-only view, so changes must go through setScore.
		return Collections.unmodifiableMap(mParams);
	}

	public String getLeaderboardId() {
		return mLeaderboardId;
	}

	private long getParamsLong(String key) {
		long value = 0;
		try {
			// A missing key hands null to parseLong, which throws NumberFormatException, so absent
			// or non-numeric values come back as 0 after the stack trace is printed.
			value = Long.parseLong(mParams.get(key));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Score and rank are removed from the passed object itself, so every field left over is
	 * treated as person data; an entry holding only score and rank leaves mPeople null.
	 */
	void parse(JSONObject obj) throws JSONException {
		mParams = new HashMap<String, String>();
		String score = (String) obj.remove(KEY_SCORE);
		String rank = (String) obj.remove(KEY_RANK);

		if (score != null) {
			mParams.put(KEY_SCORE, score);
		}
		if (rank != null) {
			mParams.put(KEY_RANK, rank);
		}

		if (obj.length() > 0) {
			mPeople = new People();
			mPeople.parse(obj);
		}
	}

	/**
	 * Falls back to owner only when the entry carried no person fields of its own.
	 */
	void parse(JSONObject obj, People owner) throws JSONException {
		parse(obj);
		// owner情報の付与
		if (mPeople == null) {
			mPeople = owner;
		}
	}

	private static String toPeriodString(int period) {
		String str = null;
		switch (period) {
		case PERIOD_DAILY:
			str = "daily";
			break;
		case PERIOD_WEEKLY:
			str = "weekly";
			break;
		case PERIOD_MONTHLY:
			str = "monthly";
			break;
		case PERIOD_TOTAL:
			str = "total";
			break;
		}
		// A period outside the four constants falls through the switch and returns null, and that
		// null is then stored as the period parameter.
		return str;
	}

	/**
	 * 現在のスコアをサーバーに書き込む
	 * 
	 * @param callback
	 * @return 送信を開始した場合true
	 */
	public boolean submit(final OnResponseListener<Void> callback) {
		// Only an entry of the current user that was fetched with selector 1 is sent; when false
		// is returned the callback is never called.
		if (mPeople == null || !People.isMe(mPeople.getId())
				|| mSelector != 1) {
			return false;
		}
		Score.submit(mLeaderboardId, getScore(), callback);
		return true;
	}

	private static Map<String, Object> prepareSubmit(
			final String leaderboardId, final long score) {
		String hashStr = null;
		try {
			// The nonce is the current time in this pattern, so each call, including every retry,
			// gets a new nonce and therefore a new hash.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MMddHHmmssZ");
			String nonce = fmt.format(new Date());

			// The key is the current user's id followed by the nonce, and the signed message is
			// the decimal score; for example, score 1500 signs the bytes of "1500". getBytes uses
			// the platform default charset.
			String key = Gree.getCurrentUser().getId() + nonce;
			String value = String.valueOf(score);

			// パーソナライズドハッシュ生成
			SecretKeySpec skey = new SecretKeySpec(key.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(skey);
			byte[] rawHmac = mac.doFinal(value.getBytes());

			// The raw HMAC bytes are sent as lowercase hex alongside the nonce, so the receiver
			// can rebuild the same key.
			hashStr = AESEnc.toHex(rawHmac).toLowerCase();

			Map<String, Object> params = new HashMap<String, Object>();
			params.put(KEY_CATEGORY, leaderboardId);
			params.put(KEY_HASH, hashStr);
			params.put(KEY_NONCE, nonce);
			params.put(KEY_SCORE, String.valueOf(score));
			return params;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		// ハッシュ生成に失敗した場合はnullを返す
		return null;
	}

	/**
	 * 指定ユーザーのスコアをサーバーに書き込む
	 * 
	 * @param leaderboardId
	 * @param score
	 * @param callback
	 */
	public static void submit(final String leaderboardId, final long score,
			final OnResponseListener<Void> callback) {
		// A null map means signing failed; the listener gets onFailure with a null message and no
		// request is made.
		Map<String, Object> params = prepareSubmit(leaderboardId, score);
		if (params == null) {
			callback.onFailure(null);
		} else {
			new GreeRequest().makeGreeRequest(
					generateQuery("sgpscore", null, 1), 2, params,
					new OnResponseListener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject response) {
							callback.onSuccess(null);
						}

						@Override
						public void onFailure(String res) {
							// 失敗時はリトライを予約して成功扱いにする
							retry(leaderboardId, score);
							callback.onSuccess(null);
						};
					});
		}
	}

	/**
	 * 同期的に指定ユーザーのスコアをサーバーに書き込む
	 * 
	 * @param leaderboardId
	 * @param score
	 */
	private static boolean syncSubmit(final String leaderboardId,
			final long score) {
		Map<String, Object> params = prepareSubmit(leaderboardId, score);
		if (params == null) {
			return false;
		} else {
			// This is the blocking form used by retry; only a non-null response counts as success.
			JSONObject json = new GreeRequest().makeGreeRequest(
					generateQuery("sgpscore", null, 1), 2, params);
			return json != null;
		}
	}

	/** リトライ機能付きスコア送信リクエスト. */
	private static void retry(final String leaderboardId, final long score) {
		// Each scheduled run calls syncSubmit, which signs the score afresh, and hands its boolean
		// result back to the scheduler.
		GreeScheduler.repeat(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return syncSubmit(leaderboardId, score);
			}
		}, RETRY_INTERVAL, RETRY_INTERVAL, RETRY_MAX_COUNT);
	}

	/**
	 * グリーのサーバーから対象ユーザーのスコアを取得
	 * 
	 * @param owner
	 * @param selector
	 * @param leaderboardId
	 * @param callback
	 */
	public static void highScore(final People owner, final int selector,
			final String leaderboardId,
			final OnResponseListener<Score> callback) {
		// Only the category is sent; the person and selector travel in the path.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_CATEGORY, leaderboardId);
		new GreeRequest().makeGreeRequest(generateQuery(
				"sgpscore", owner, selector), 1, params,
				new OnResponseListener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject json) {
						Score score = null;
						// A null body is passed on as a null Score rather than as a failure, while
						// a malformed entry reports the JSONException text and stops.
						if (json != null) {
							try {
								score = new Score(selector, leaderboardId);
								score.parse(
										json.getJSONObject("entry"),
										owner);
							} catch (JSONException e) {
								callback.onFailure(e.toString());
								return;
							}
						}
						callback.onSuccess(score);
					}

					@Override
					public void onFailure(String res) {
						callback.onFailure(res);
					};
				});
	}

	/**
	 * グリーのサーバーからスコアランキングを取得
	 * 
	 * @param owner
	 * @param selector
	 * @param leaderboardId
	 * @param period
	 * @param callback
	 */
	public static void ranking(final People owner, final int selector,
			final String leaderboardId, final int period,
			final OnResponseListener<ListableResource<Score>> callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The period goes out as one of the strings "daily", "weekly", "monthly" or "total".
		params.put(KEY_PERIOD, toPeriodString(period));
		ranking(owner, selector, leaderboardId, params, callback);
	}

	/**
	 * グリーのサーバーからスコアランキングを取得
	 * 
	 * @param owner
	 * @param selector
	 * @param leaderboardId
	 * @param period
	 * @param startIndex
	 * @param count
	 * @param callback
	 */
	public static void ranking(final People owner, final int selector,
			final String leaderboardId, final int period,
			final int startIndex, final int count,
			final OnResponseListener<ListableResource<Score>> callback) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(KEY_PERIOD, toPeriodString(period));
		params.put("startIndex", String.valueOf(startIndex));
		params.put("count", String.valueOf(count));
		ranking(owner, selector, leaderboardId, params, callback);
	}

	/**
	 * Both public ranking calls end here; they differ only in the paging parameters they add
	 * before it.
	 */
	private static void ranking(final People owner, final int selector,
			final String leaderboardId, Map<String, Object> params,
			final OnResponseListener<ListableResource<Score>> callback) {
		params.put(KEY_CATEGORY, leaderboardId);
		new GreeRequest()
				.makeGreeRequest(generateQuery("sgpranking",
						owner, selector), 1, params,
						new OnResponseListener<JSONObject>() {
							@Override
							public void onSuccess(JSONObject json) {
								ListableResource<Score> ranking = null;
								if (json != null) {
									try {
										JSONArray entry = json
												.getJSONArray("entry");
										List<Score> list = new ArrayList<Score>();
										// Entries keep the server's order, and each is parsed
										// without an owner, so its person comes only from its own
										// fields.
										for (int i = 0; i < entry.length(); i++) {
											Score score = new Score(selector,
													leaderboardId);
											score.parse(entry.getJSONObject(i));
											list.add(score);
										}
										// The total is read from totalResults instead of being
										// counted from the list.
										ranking = new ListableResource<Score>(
												json.getInt("totalResults"),
												list);
									} catch (JSONException e) {
										callback.onFailure(e.toString());
										return;
									}
								}
								callback.onSuccess(ranking);
							}

							@Override
							public void onFailure(String res) {
								callback.onFailure(res);
							}
						});
	}

	private static String generateQuery(String type, People people, int selector) {
		StringBuilder sb = new StringBuilder();
		sb.append("/").append(type).append("/");
		// ピープル指定
		sb.append(people == null ? "@me" : people.toGuidString()).append("/");
		// セレクタ（フレンド・自分）
		sb.append(People.toSelectorString(selector)).append("/");
		// アプリ
		sb.append("@app");
		return sb.toString();
	}
}
