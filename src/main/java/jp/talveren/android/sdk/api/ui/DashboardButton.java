/*
 * Image button that, when clicked, vibrates the device briefly and then opens the dashboard screen
 * through DashboardActivity.launch. Every constructor runs the same setup, which attaches the
 * click handler and sets a background drawable that GreeCore finds by resource name.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import jp.talveren.android.sdk.core.GreeCore;

/**
 * DashboardActivity呼び出しボタン。<br />
 * アプリにDashboardButtonを表示する場合はこのクラスを使用すること。
 */
public class DashboardButton extends ImageButton {
    /**
     * Length of the vibration in milliseconds, passed to Vibrator.vibrate on each click.
     */
    private static final int VIBRATE_TIME = 100;

    public DashboardButton(Context context) {
        super(context);
        initDashboardButton();
    }
    public DashboardButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDashboardButton();
    }
    @SuppressWarnings("unused")
	public DashboardButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDashboardButton();
    }

    /** ボタンの設定処理 */
    private void initDashboardButton() {
        // The Vibrator is looked up once during setup and captured by the listener, so every click
        // reuses that same service object.
        final Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vib.vibrate(VIBRATE_TIME);
                DashboardActivity.launch(getContext());
            }
        });
        setBackgroundResource(GreeCore.getInstance().getResourceId(getContext(), "drawable.status_db_selector"));
    }
}
