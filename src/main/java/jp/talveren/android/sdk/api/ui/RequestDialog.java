/*
 * Configures and shows a web dialog for sending a request to other users. The setters store values
 * that getEndPoint turns into query parameters on the dialog address, with a callback address
 * built from the application id sent as callbackurl and backto_url. The inner web client watches
 * for the platform URL with a verify token that leads back to that callback. It parses the request
 * id and the remaining parameters into mReturnData and aborts the dialog. Any link the page
 * follows also closes the dialog, and each finished page's title becomes the dialog title.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeServiceDialog;

import org.json.JSONObject;

/**
 * リクエスト送信ダイアログ表示用クラス
 * 
 * 
 */
public final class RequestDialog extends GreeServiceDialog {
	/**
	 * Only the first 15 positions of the array given to setUserIdList are read.
	 */
	public static final int USER_ID_LIST_MAX_NUM = 15;
	private final static String TAG = "RequestDialog";
	
	private static final String ENDPOINT = GreeURL.getRequestDialogContentUrl();
	/**
	 * Built once when the class loads, so Gree.getApplicationInfo must already return the
	 * application info by then.
	 */
	private static final String NATIVE_CALLBACK_SCHEME = "greeapp" + Gree.getApplicationInfo().getId() + "://request?";
	
	public static final int OPENED = 11;
	public static final int CLOSED = 12;
	
	private String mTitle = null;
	/**
	 * Starts as an empty string, so a body parameter is always sent unless setBody(null) is
	 * called.
	 */
	private String mBody = "";
	private String mMobileImageUrl = null;
	private String mTouchImageUrl = null;
	private String mMobileUrl = null;
	private String mTouchUrl = null;
	private String mListType = null;
	/**
	 * Holds ready-made to_user_id[] parameters, each with its leading ampersand, or null when
	 * setUserIdList was never called.
	 */
	private String mUserIdList = null;
	private boolean mEditable = false;
	private String mExpireTime = null;
	private String mNativeAndroidUrl = null;
	private String mNativeIosUrl = null;
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public RequestDialog(Context context) {
		super(context);
	}
	 /**
     * リクエストのタイトル設定
     * 
     * @param title リクエストのタイトル
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setTitle(String title) {
		mTitle = title;
		return this;
	}
	
	/**
     * リクエストの本文設定
     * 
     * @param body リクエストの本文
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setBody(String body) {
		mBody = body;
		return this;
	}
	
	/**
     * リクエストアイコンのURL設定
     * 
     * @param url リクエストアイコンのURL
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setMobileImage(String url) {
		mMobileImageUrl = url;
		return this;
	}
	
	/**
     * リクエストアイコンのURL設定（スマートフォン用）
     * 
     * @param url リクエストアイコンのURL（スマートフォン用）
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setTouchImage(String url) {
		mTouchImageUrl = url;
		return this;
	}
	
	/**
     * リクエストアイコン押下で遷移するURL設定
     * 
     * @param url リクエストアイコン押下で遷移するURL
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setMobileUrl(String url) {
		mMobileUrl = url;
		return this;
	}
	
	/**
     * リクエストアイコン押下で遷移するURL（スマートフォン用）設定
     * 
     * @param url リクエストアイコン押下で遷移するURL（スマートフォン用）
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setTouchUrl(String url) {
		mTouchUrl = url;
		return this;
	}
	
	/**
     * リクエスト受信者のリストタイプ設定
     * 
     * @param type リクエスト受信者のリストタイプ
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setListType(String type) {
		mListType = type;
		return this;
	}
	
	/**
     * リクエスト受信者を設定
     * 
     * @param list リクエスト受信者ユーザID(最大15名)
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setUserIdList(String[] list) {
		// list must not be null, because its length is read first.
		StringBuilder sb = new StringBuilder("");
		if (list.length != 0){
			for (int i = 0; i < list.length ; i++){
				// The limit counts positions, not appended ids: with 20 ids where the fourth is
				// empty, only 14 are sent.
				if (i == USER_ID_LIST_MAX_NUM) break;
								
				if (list[i] != null && list[i].length() != 0) {
					// Each id is URL-encoded and added as its own to_user_id[] entry; null and
					// empty entries are skipped.
					sb.append("&to_user_id[]=").append(URLEncoder.encode(list[i]));
				}
			}
			mUserIdList = sb.toString();			
		}else{
			// An empty array gives an empty string, so no user parameters are added, yet the field
			// is no longer null.
			mUserIdList = "";
		}
		return this;		
	}

	/**
     * 編集可能かどうか設定
     * 
     * @param editable 可能かどうか
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setEditable(boolean editable) {
		mEditable = editable;
		return this;
	}
	
	/**
     * リクエストの有効期限設定
     * 
     * @param time リクエストの有効期限
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setExpireTime(String time) {
		mExpireTime = time;
		return this;
	}
	
	/**
     * アプリ内フッタ経由モバイル版で利用するAndroidアプリ用起動URL
     * 
     * @param url 
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setNativeAndroidUrl(String url) {
		mNativeAndroidUrl = url;
		return this;
	}
	
	/**
     * アプリ内フッタ経由モバイル版で利用するiOSアプリ用起動URL
     * 
     * @param url 
     * @return 設定を変更したインスタンス
     */
	public RequestDialog setNativeIosUrl(String url) {
		mNativeIosUrl = url;
		return this;
	}
	
	/**
     * ダイアログを開いた時のイベントIDを返す
     */
	@Override
	protected final int getOpenedEvent() {
		return OPENED;
	}
	
	/**
     * ダイアログを閉じた時のイベントIDを返す
     */
	@Override
	protected final int getClosedEvent() {
		return CLOSED;
	}
	
	  /**
     * ダイアログのエンドポイント取得
     */
	@Override
	protected final String getEndPoint() {
		// Builds the address anew from the current field values on each call; every value is
		// URL-encoded, and fields left null are omitted.
		StringBuilder builder = new StringBuilder(ENDPOINT);
        // The fixed parameters are appended straight after the ENDPOINT text, each starting with
        // an ampersand.
        builder.append("&application_id=").append(Gree.getApplicationInfo().getId());
        builder.append("&is_native=1");
        builder.append("&callbackurl=").append(NATIVE_CALLBACK_SCHEME);
        
        if (mTitle != null) {
            builder.append("&title=").append(URLEncoder.encode(mTitle));
        }
        if (mBody != null) {
            builder.append("&body=").append(URLEncoder.encode(mBody));
        }
        if (mMobileImageUrl != null) {
            builder.append("&mobile_image=").append(URLEncoder.encode(mMobileImageUrl));
        }
        if (mTouchImageUrl != null) {
            builder.append("&touch_image=").append(URLEncoder.encode(mTouchImageUrl));
        }
        if (mMobileUrl != null) {
            builder.append("&mobile_url=").append(URLEncoder.encode(mMobileUrl));
        }
        if (mTouchUrl != null) {
            builder.append("&touch_url=").append(URLEncoder.encode(mTouchUrl));
        }
        if (mListType != null) {
            builder.append("&list_type=").append(URLEncoder.encode(mListType));
        }
        if (mUserIdList != null) {
            builder.append(mUserIdList);
        }
        // editable is sent only when true; false adds nothing.
        if (mEditable) {
            builder.append("&editable=true");
        }
        if (mExpireTime != null) {
            builder.append("&expire_time=").append(URLEncoder.encode(mExpireTime));
        }
        
        // 端末別の起動URLを設定する
        if(mNativeIosUrl != null || mNativeAndroidUrl != null){
            JSONObject ios_obj = new JSONObject();
            JSONObject android_obj = new JSONObject();
            boolean setIosUrl = false;
            builder.append("&device_custom_urls=[");
            if (mNativeIosUrl != null) {
                try {
                    ios_obj.put("type", "ios");
                    ios_obj.put("url", mNativeIosUrl);
                    builder.append(URLEncoder.encode(ios_obj.toString()));
                    // Records that an iOS entry was written, so the Android entry gets a comma
                    // before it.
                    setIosUrl = true;
                } catch (Exception e) {
                    // A JSON failure is logged and that entry is left out; the rest of the address
                    // is still built.
                    Log.e(TAG, e.toString());
                }
            }
            if (mNativeAndroidUrl != null) {
                try {
                    android_obj.put("type", "android");
                    android_obj.put("url", mNativeAndroidUrl);
                    if (setIosUrl){builder.append(",");}
                    builder.append(URLEncoder.encode(android_obj.toString()));
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            builder.append("]");
        }
        // The callback address is sent a second time, as the return address.
        builder.append("&backto_url=").append(NATIVE_CALLBACK_SCHEME);
        return builder.toString();
	}
	
	@Override
	public GreeServiceDialog setHandler(Handler handler) {
		return super.setHandler(handler);
	}

	@Override
	public void show() {
		super.show();
	}
	
	@Override
	protected final GreeServiceDialogWebViewClient getWebViewClient() {
		// Created on the first call and cached in the inherited mWebViewClient.
		if (mWebViewClient == null) {
			mWebViewClient = new RequestDialogWebViewClient(getContext());
		}

		return mWebViewClient;
	}

	/**
	 * WebViewと通信するためのクライアントクラス<br>
	 * 
	 * 
	 */
	private final class RequestDialogWebViewClient extends
			GreeServiceDialogWebViewClient {

		public RequestDialogWebViewClient(Context context) {
			super(context);
		}

		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			// Below API 11 this check is skipped here, and the callback is handled only in
			// shouldOverrideUrlLoading.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				String decodeUrl = URLDecoder.decode(url);
				// The URL is decoded and lowercased before matching, so the platform URL prefix
				// matches only in its lowercase form.
				if (decodeUrl.toLowerCase().contains(GreeURL.getPfUrl() + Gree.getApplicationInfo().getId() + "?verify_token=")){
					// Everything after url= followed by the callback address is treated as the
					// callback's query.
					String target = "url=" + NATIVE_CALLBACK_SCHEME;
					int pos = decodeUrl.indexOf(target);			     
					pos = pos + target.length();
	
					// Example: a remainder of request_id=42&a=1&b=2 maps request_id to "42" and
					// result to "a=1&b=2", each value wrapped in double quotes.
					String parseData = decodeUrl.substring(pos, decodeUrl.length());				
					if (parseData.length() != 0){
						Map<String, String> map = new HashMap<String, String>();
	                    String[] listText = parseData.split("&");
	                    String results = "";
	                    for(int i=0; i < listText.length; i++){
	                        // Empty pieces from doubled ampersands are skipped, and a second
	                        // request_id piece replaces the first.
	                        if(listText[i].length() != 0) {
	                                if(listText[i].startsWith("request_id=")){
	                                    map.put("request_id", "\"" + listText[i].split("=", 2)[1] + "\"");
	                                } else {
	                                    if (results.length() != 0) {
	                                        results = results + "&";
	                                    } else {
	                                        results = results + "\"" ;
	                                    }
	                                    results = results + listText[i];
	                                }
	                        }
	                    }
	                    // With no other parameters, result becomes just a pair of double quotes.
	                    results = results.length() != 0 ? results + "\"" : "\"\"";
	                    map.put("result", results);
					    // mReturnData holds the map's toString form, such as {request_id="42",
					    // result="a=1&b=2"}; HashMap order is not fixed, so the two entries may
					    // appear in either order.
					    mReturnData = map.toString();
					    Log.d(TAG, "ReturnData:" + mReturnData);
						abortDialog(view, url);
					} else {
						// A callback with nothing after the address clears the return data and
						// lets the page load normally.
						mReturnData = null;
					    super.onPageStarted(view, url, favicon);		
					}
				} else {
				    super.onPageStarted(view, url, favicon);		
				}
			} else {
				super.onPageStarted(view, url, favicon);		
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
			// The page title is padded with a space on each side; if getTitle returns null, the
			// text null is shown.
			setDialogTitle(" " + view.getTitle() + " ");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Repeats the parsing from onPageStarted, here on every API level.
			String decodeUrl = URLDecoder.decode(url);
			if (decodeUrl.toLowerCase().contains(GreeURL.getPfUrl() + Gree.getApplicationInfo().getId() + "?verify_token=")){
				String target = "url=" + NATIVE_CALLBACK_SCHEME;
				int pos = decodeUrl.indexOf(target);			     
				pos = pos + target.length();

				String parseData = decodeUrl.substring(pos, decodeUrl.length());				
				if (parseData.length() != 0){
					Map<String, String> map = new HashMap<String, String>();
                    String[] listText = parseData.split("&");
                    String results = "";
                    for(int i=0; i < listText.length; i++){
                        if(listText[i].length() != 0) {
                                if(listText[i].startsWith("request_id=")){
                                    map.put("request_id", "\"" + listText[i].split("=", 2)[1] + "\"");
                                } else {
                                    if (results.length() != 0) {
                                        results = results + "&";
                                    } else {
                                        results = results + "\"" ;
                                    }
                                    results = results + listText[i];
                                }
                        }
                    }
                    results = results.length() != 0 ? results + "\"" : "\"\"";
                    map.put("result", results);
				    mReturnData = map.toString();
				    Log.d(TAG, "ReturnData:" + mReturnData);
				} else {
					mReturnData = null;
				}
			} else {
				mReturnData = null;
			}
			// Runs for every navigation, so following any link closes the dialog; mReturnData is
			// set only for the callback address and is null otherwise.
			abortDialog(view, url);
			return false;
		}

		@Override
		protected void onDialogClose(String url) {
		}
	}

}
