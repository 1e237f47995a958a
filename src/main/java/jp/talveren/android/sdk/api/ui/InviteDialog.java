/*
 * Friend invite dialog built on GreeServiceDialog, which it supplies with the invite content URL,
 * its opened and closed event codes, and its own WebView client. That client aborts the dialog
 * whenever a page that starts loading carries a close hash. When the dialog closes, it pulls the
 * recipientIds value out of the URL fragment into mReturnData.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;

import java.net.URLDecoder;

import jp.talveren.android.sdk.core.GreeURL;
import jp.talveren.android.sdk.core.ui.GreeServiceDialog;

/**
 * 友達招待ダイアログを開きます。<br />
 * 以下のように利用します。
 * <pre>
  public void onInvite() {
      new InviteDialog(context).show();
  }
 * </pre>
 */
public final class InviteDialog extends GreeServiceDialog {
    //  PUBLIC FINAL FIELDS
    /** ダイアログが開いたことを示すイベント値です。 */
    public static final int OPENED = 005;
    /** ダイアログが閉じたことを示すイベント値です。 */
    public static final int CLOSED = 006;

    //  PRIVATE FINAL FIELDS
    private static final String ENDPOINT = GreeURL.getInviteDialogContentUrl();

    public InviteDialog(Context context) {
        super(context);
    }

    @Override
    protected final int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected final int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected final String getEndPoint() {
        return ENDPOINT;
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
        // The client is created the first time it is requested and reused after that.
        if (mWebViewClient == null) {
            mWebViewClient = new InviteDialogWebViewClient(getContext());
        }
        return mWebViewClient;
    }

    private final class InviteDialogWebViewClient extends GreeServiceDialogWebViewClient {
        public InviteDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // This is checked at every page start, so navigating to a closing URL ends the dialog.
            if (isCloseHash(url)) {
                abortDialog(view, url);
            }
        }

        @Override
        protected void onDialogClose(String url) {
            String anInvitedList = "";
            // Without a #, the method returns and leaves mReturnData as it was; with a # but no
            // recipientIds pair, mReturnData becomes an empty string.
            if(url.lastIndexOf("#") >= 0){
                // URLから#(ハッシュ)以降のパラメータ文字列を取得する
                String aHashParamArray[] = url.substring(url.lastIndexOf("#") , url.length()).split("&");
                for (int i = 0; i < aHashParamArray.length; i++){
                    // recipientIdsパラメータが存在するかチェック
                    if (aHashParamArray[i].startsWith("recipientIds=")) {
                        // Splitting at the first = keeps any later = inside the value, and
                        // decoding turns 3%2C4 into 3,4.
                        anInvitedList = URLDecoder.decode(aHashParamArray[i].split("=", 2)[1]);
                        break;
                    }
                }
            }else{
                return;
            }
            // The decoded list is stored in the mReturnData field inherited from
            // GreeServiceDialog.
            mReturnData = anInvitedList;
        }
    }
}
