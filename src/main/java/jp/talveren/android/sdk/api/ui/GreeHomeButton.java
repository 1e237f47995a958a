package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import jp.talveren.android.sdk.core.GreeCore;

public class GreeHomeButton extends ImageButton {
    /**
     * Length of the vibration in milliseconds, used on each click.
     */
    private static final int VIBRATE_TIME = 100;

    public GreeHomeButton(Context context) {
        super(context);
        init();
    }

    public GreeHomeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressWarnings("unused")
	public GreeHomeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final Vibrator vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                vib.vibrate(VIBRATE_TIME);
                // The package name is appended directly after the resource string with no
                // separator, so that string must already end with the query key it belongs to.
                final String marketUrl = getContext().getString(GreeCore.getInstance().getResourceId(getContext(), "string.android_market_url_with_query"))
                + "jp.talveren.android.app";

                final String scheme = "greeapp://start";
                GreeCore.launchGreeApp(getContext(), scheme, marketUrl);
            }
        });
        setBackgroundResource(GreeCore.getInstance().getResourceId(getContext(), "drawable.status_home_selector"));
    }

}
