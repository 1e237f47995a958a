/*
 * Builds a footer button that opens the notification list, with a badge in its lower right corner
 * showing the pending request count. The count is read from GreeCore's cache when the view is
 * built and again in updateButton, and the listener passed to setTitlebarListener redraws the
 * badge when onUpdated is called. All three paths apply the same rules: a zero count hides the
 * badge, counts from 100 use the wide badge image and width, and sizes are multiplied by the
 * display scale. A change to these rules has to be made in each place.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.core.GreeRequestCount;

/**
 * Footer notification button <br>
 * 
 * 
 */
public class NotificationListButtonLayout extends FrameLayout {

    /**
     * The badge views are kept as fields so the update listener and updateButton can change them
     * after construction.
     */
    ImageButton mButton;
    LinearLayout mBadgeLayout;
    TextView mText;
    ImageView mIcon;
    /**
     * Kept so updateButton can register the same listener again.
     */
    GreeRequestCount.UpdateListener mUpdateListner;

    private static final int VIBRATE_TIME = 100;
    /**
     * Counts of 100 or more switch to the wide badge image and the 19-unit width.
     */
    private static final int USE_BADGE_LONG_ICON_START_NUM = 100;
    private static final int BADGE_IMAGE_PADDING_RIGHT = 1;
    /**
     * Badge sizes are units multiplied by the display scale. At scale 2.0 a count of 5 gets a 28
     * by 28 pixel badge, a count of 120 a 38 by 28 badge, and both get a 2 pixel right margin.
     */
    private static final int VIEW_WIDTH_SHORT = 14;
    private static final int VIEW_WIDTH_LONG = 19;
    private static final int VIEW_HEIGHT = 14;
    private static final int BADGE_NUMBER_TEXT_SIZE = 9;

    /**
     * フッターの通知ボタン
     * 
     * @param context
     */
    public NotificationListButtonLayout(Context context) {
        super(context);
        initNotificationListButtonLayout();
    }
    
    /**
     * @param context
     * @param attrs
     */
    public NotificationListButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNotificationListButtonLayout();
    }
    
    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public NotificationListButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initNotificationListButtonLayout();
    }
    
    /**
     * All three constructors end here, so every instance builds its children the same way.
     */
    private void initNotificationListButtonLayout()
    {

        final float scale = GreeCore.Util.getDisplayScale(getContext());
        // The system font scale, defaulting to 1.0, later divides the badge text size.
        float fontScale = Settings.System.getFloat(getContext().getContentResolver(), Settings.System.FONT_SCALE, 1.0f);
        int num = GreeCore.getInstance().getRequestCountFromCache();

        mButton = new ImageButton(getContext());
        // Looked up once here and captured by the click listener.
        final Vibrator vib = (Vibrator)getContext().getSystemService(Context.VIBRATOR_SERVICE);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Vibrates for 100 ms, then opens the notification list.
                vib.vibrate(VIBRATE_TIME);
                GreeNotificationListActivity.launch(getContext());
            }
        });
        mButton.setBackgroundResource(getResourceId("drawable.status_info_selector"));        
        addView(mButton);

        mBadgeLayout = new LinearLayout(getContext());
        mBadgeLayout.setOrientation(LinearLayout.HORIZONTAL);
        int currentWidth = (num >= USE_BADGE_LONG_ICON_START_NUM) ? VIEW_WIDTH_LONG : VIEW_WIDTH_SHORT ;
        LayoutParams layoutParams = new LayoutParams((int)(currentWidth * scale), (int)(VIEW_HEIGHT * scale), Gravity.BOTTOM | Gravity.RIGHT);
        layoutParams.setMargins(0, 0, (int)(BADGE_IMAGE_PADDING_RIGHT * scale), 0);
        mBadgeLayout.setLayoutParams(layoutParams);

        mText = new TextView(getContext());
        // Dividing by the font scale cancels the user's font setting, so the number keeps its 9 sp
        // size; at font scale 1.3 the value set is about 6.9.
        mText.setTextSize(BADGE_NUMBER_TEXT_SIZE / fontScale);
        mText.setText(String.valueOf(num));
        mText.setTextColor(getResources().getColor(getResourceId("color.status_info_badge_number")));

        // 100件以上の場合は横長のイメージ
        if (num >= USE_BADGE_LONG_ICON_START_NUM) {
            mText.setBackgroundResource(getResourceId("drawable.status_info_badge_long"));
        } else {
            mText.setBackgroundResource(getResourceId("drawable.status_info_badge"));
        }
        mText.setGravity(Gravity.CENTER);
        mBadgeLayout.addView(mText);

        // INVISIBLE hides the badge but keeps its place in the frame.
        if (num == 0) {
            mBadgeLayout.setVisibility(INVISIBLE);
        } else {
            mBadgeLayout.setVisibility(VISIBLE);
        }
        
        // Each nonzero update recomputes the badge size and image, because the count can cross 100
        // in either direction; the text is updated even when the badge is then hidden.
        mUpdateListner = new GreeRequestCount.UpdateListener() {
            @Override
            public void onUpdated(int num) {
                mText.setText(String.valueOf(num));

                if (num == 0) {
                    mBadgeLayout.setVisibility(INVISIBLE);
                } else {
                    final float scale = GreeCore.Util.getDisplayScale(getContext());
                    int currentWidth = (num >= USE_BADGE_LONG_ICON_START_NUM) ? VIEW_WIDTH_LONG : VIEW_WIDTH_SHORT ;
                    LayoutParams layoutParams = new LayoutParams((int)(currentWidth * scale), (int)(VIEW_HEIGHT * scale), Gravity.BOTTOM | Gravity.RIGHT);
                    layoutParams.setMargins(0, 0, (int)(BADGE_IMAGE_PADDING_RIGHT * scale), 0);
                    mBadgeLayout.setLayoutParams(layoutParams);
                    if (num >= USE_BADGE_LONG_ICON_START_NUM) {
                        mText.setBackgroundResource(getResourceId("drawable.status_info_badge_long"));
                    } else {
                        mText.setBackgroundResource(getResourceId("drawable.status_info_badge"));
                    }
                    mBadgeLayout.setVisibility(VISIBLE);
                }
            }
        };
        // Gives the listener to GreeCore so later count changes reach this view.
        GreeCore.getInstance().setTitlebarListener(mUpdateListner);
        
        addView( mBadgeLayout);
    }

    /**
     * フッターのその他ボタンの状態を更新します。
     */
    public void updateButton(){
        // Repeats the construction steps: reads the cached count, registers this view's listener
        // again, then redraws the badge.
        int num = GreeCore.getInstance().getRequestCountFromCache();
        GreeCore.getInstance().setTitlebarListener(mUpdateListner);
        mText.setText(String.valueOf(num));
        if (num == 0) {
            mBadgeLayout.setVisibility(INVISIBLE);
        } else {
            final float scale = GreeCore.Util.getDisplayScale(getContext());
            int currentWidth = (num >= USE_BADGE_LONG_ICON_START_NUM) ? VIEW_WIDTH_LONG : VIEW_WIDTH_SHORT ;
            LayoutParams layoutParams = new LayoutParams((int)(currentWidth * scale), (int)(VIEW_HEIGHT * scale), Gravity.BOTTOM | Gravity.RIGHT);
            layoutParams.setMargins(0, 0, (int)(BADGE_IMAGE_PADDING_RIGHT * scale), 0);
            mBadgeLayout.setLayoutParams(layoutParams);
            if (num >= USE_BADGE_LONG_ICON_START_NUM) {
                mText.setBackgroundResource(getResourceId("drawable.status_info_badge_long"));
            } else {
                mText.setBackgroundResource(getResourceId("drawable.status_info_badge"));
            }
            mBadgeLayout.setVisibility(VISIBLE);
        }
    }

    private int getResourceId(String id) {
        // Looks up a resource through GreeCore by a type.name string instead of a generated R
        // constant.
        return GreeCore.getInstance().getResourceId(getContext(), id);
    }

}
