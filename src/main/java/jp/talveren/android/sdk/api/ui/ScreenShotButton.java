/*
 * Provides a footer image button that captures the screen and opens MoodDialog with the capture.
 * setOnScreenShotView installs the click handling: each click vibrates, then takes the screenshot
 * either at once from a view or asynchronously from a GreeFrameLayout surface. When the surface
 * yields no bitmap it falls back to the view. Each click makes a new dialog that gets the caller's
 * handler.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import jp.talveren.android.sdk.api.GreeScreenShot;
import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.view.GreeFrameLayout;

/**
 * フッターダイアログのスクリーンキャプチャ取得ボタン
 * 
 * 
 */
public class ScreenShotButton extends ImageButton {

    private static final int VIBRATE_TIME = 100;

    /**
     * @param context
     */
    public ScreenShotButton(Context context) {
        super(context);
        initScreenShotButton();
    }

    /**
     * @param context
     * @param attrs
     */
    public ScreenShotButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenShotButton();
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public ScreenShotButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScreenShotButton();
    }

    private void initScreenShotButton() {
        setBackgroundResource(GreeCore.getInstance().getResourceId(getContext(), "drawable.status_capture_selector"));
    }

    /**
     * 
     * スクリーンショットを投稿するためのダイアログを表示する
     * 
     * @param context コンテキスト
     * @param view スクリーンショットを取得したい対象の画面 activityのgetWindow().getDecorView()などを設定してください
     * @param handler MoodDialogからの戻り値を受け取るためのハンドラー
     */
    public void setOnScreenShotView(Context context, View view, Handler handler) {
        // Passes a null layout, so clicks always capture directly from view.
        setOnScreenShotView(context, null, view, handler);
    }

    /**
     * 
     * スクリーンショットを投稿するためのダイアログを表示する<br>
     * layoutが指定された場合はSurfaceからキャプチャを取得する
     * 
     * @param context コンテキスト
     * @param layout キャプチャ取得対象のレイアウト。nullの場合はviewから取得する
     * @param view スクリーンショットを取得したい対象の画面 activityのgetWindow().getDecorView()などを設定
     * @param handler MoodDialogからの戻り値を受け取るためのハンドラー
     */
    public void setOnScreenShotView(final Context context, final GreeFrameLayout layout, final View view, final Handler handler){
        // Replaces any earlier click listener; the vibrator is looked up once here and reused by
        // every click.
        final Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View clicked) {

                vib.vibrate(VIBRATE_TIME);

                if (layout == null) {
                    Bitmap ss = GreeScreenShot.get(view);
                    showMoodDialog(context, ss, handler);
                } else {
                    // Created inside onClick on the UI thread, so the capture result is handled on
                    // that thread's looper.
                    Handler surfaceHandler = new Handler() {
                        @Override
                        public void handleMessage(Message message) {
                            switch (message.what) {
                            // Only message id 1 carries a capture; other ids are ignored and no
                            // dialog opens.
                            case 1:
                                Bitmap ss = (Bitmap)message.obj;
                                // A missing surface capture falls back to drawing view directly.
                                if (ss == null) {
                                    ss = GreeScreenShot.get(view);
                                }
                                showMoodDialog(context, ss, handler);
                                break;
                            }
                        }
                    };
                    GreeScreenShot.getFromSurface(layout, surfaceHandler);
                }

            }
        });

    }

    /**
     * MoodDialog encodes and recycles the bitmap when its first page finishes, so the bitmap must
     * not be reused after this call.
     */
    private void showMoodDialog(Context context, Bitmap image, Handler handler) {

        MoodDialog dialog = new MoodDialog(context);
        dialog.setHandler(handler);
        dialog.setImage(image);
        dialog.show();
    }
}
