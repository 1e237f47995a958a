/*
 * Black status bar layout with a centred logo and three button slots: left, right, and a second
 * slot just left of the right one. initView creates one instance of each of the four button types,
 * scales their padding, fills the slots with home, dashboard and notification list, and then adds
 * the logo. Each slot setter removes that slot's current view before adding the new one. All sizes
 * are density-independent numbers multiplied by the display scale.
 */
package jp.talveren.android.sdk.api.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.talveren.android.sdk.core.GreeCore;
import jp.talveren.android.sdk.view.GreeFrameLayout;

/**
 * GreeStatusBarクラスはステータスバーを提供します。
 * @see jp.talveren.android.sdk.api.ui.ScreenShotButton
 */
public final class GreeStatusBar extends FrameLayout {

/*** フィールド変数 */

    /** ボタン群 */
    private ScreenShotButton mSsButton;
    private GreeHomeButton mHomeButton;
    private DashboardButton mDashboardButton;
    private NotificationListButtonLayout mNotificationListButton;
    /** ボタン配置用 */
    private View mLeftButton;
    /**
     * Together with mLeftButton, these hold the view currently shown in each slot, so that the
     * setters can remove it before swapping.
     */
    private View mRightButton;
    private View mSecondRightButton;

/*** 各種定数 */

    private static final int BUTTON_WIDTH = 38;
    private static final int BUTTON_HEIGHT = 24;
    /**
     * Right margin of the second slot before scaling. Because 47 is more than the 38-wide button,
     * it sits just left of the right button with a 9-unit gap.
     */
    private static final int BUTTON_SECOND_RIGHT_PADDING = 47;
    private static final int BUTTON_PADDING = 2;
    private static final int LOGO_GREE_WIDTH = 58;
    private static final int LOGO_GREE_HEIGHT = 16;


/*** コンストラクタ */

    public GreeStatusBar(final Context context) {
        super(context);
        initView();
    }
    public GreeStatusBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView();
    }
    @SuppressWarnings("unused")
	public GreeStatusBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setVisibility(final boolean visibility) {
        // True maps to VISIBLE and false to GONE, so a hidden bar takes up no layout space.
        setVisibility(visibility ? VISIBLE : GONE);
    }

/*** ビュー表示更新 */
    public void updateView() {
        // Only the notification list button is asked to refresh.
        mNotificationListButton.updateButton();
    }

    /** 初期化処理 */
    private void initView() {
        final Context aContext = getContext();
        final float scale = GreeCore.Util.getDisplayScale(aContext);

        // 各ボタンの状態を設定
        mHomeButton = new GreeHomeButton(aContext);
        // Padding of 2 is scaled on all four sides; for example, at scale 1.5 it is 3 px.
        mHomeButton.setPadding(adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale));

        // The screenshot button is created here but is not shown until a slot setter chooses
        // SCREENSHOT.
        mSsButton = new ScreenShotButton(aContext);
        mSsButton.setPadding(adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale));

        mDashboardButton = new DashboardButton(aContext);
        mDashboardButton.setPadding(adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale));

        mNotificationListButton = new NotificationListButtonLayout(aContext);
        mNotificationListButton.setPadding(adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale), adjustButtonSize(BUTTON_PADDING, scale));

        // 左右のボタンを設定する
        setLeftButton(Buttons.GREEHOME);
        setRightButton(Buttons.DASHBOARD);
        setSecondRightButton(Buttons.NOTIFICATION_LIST);

        // Greeロゴを表示する
        final ImageButton aGreeLogo = new ImageButton(aContext);
        aGreeLogo.setBackgroundResource(GreeCore.getInstance().getResourceId(aContext, "drawable.status_logo"));
        // The logo is added after the buttons, so FrameLayout draws it above them wherever they
        // overlap; at scale 2 it measures 116 by 32 px.
        addView(aGreeLogo, new FrameLayout.LayoutParams(adjustButtonSize(LOGO_GREE_WIDTH, scale), adjustButtonSize(LOGO_GREE_HEIGHT, scale), Gravity.CENTER));

        setBackgroundColor(Color.BLACK);
    }

    /**
     * スクリーンショット処理に必要なHandlerとContextを設定します。
     * @param aGreeFrameLayout スクリーンショット処理に必要なGreeFrameLayout
     * @param aDecorView スクリーンショット処理に必要なupdateDecorViewメソッドが実行されたView
     * @param aHandler スクリーンショット処理に必要なHandler
     * @param aContext スクリーンショット処理に必要なContext
     */
    public void setOnScreenShotView(final Context aContext, final GreeFrameLayout aGreeFrameLayout, final View aDecorView, final Handler aHandler){
        if(null != mSsButton) {
            // Calls are forwarded to the screenshot button whether or not that button is currently
            // in a slot.
            mSsButton.setOnScreenShotView(aContext, aGreeFrameLayout, aDecorView, aHandler);
        }
    }

    /**
     * スクリーンショット処理に必要なHandlerとContextを設定します。
     * @param aDecorView スクリーンショット処理に必要なupdateDecorViewメソッドが実行されたView
     * @param aHandler スクリーンショット処理に必要なHandler
     * @param aContext スクリーンショット処理に必要なContext
     */
    public void setOnScreenShotView(final Context aContext, final View aDecorView, final Handler aHandler){
        // This overload passes null for the frame layout.
        setOnScreenShotView(aContext, null, aDecorView, aHandler);
    }


    public enum Buttons { GREEHOME, SCREENSHOT, DASHBOARD, NOTIFICATION_LIST };

    /**
     * ボタンの種類に応じたviewを返す
     * @param aButtonObj ボタンの種類を指定
     * @return ボタンの種類に対応したviewを返す
     */
    private View getButtonObj(final Buttons aButtonObj){

        View aButton = null;
        // Each enum value maps to the single instance built in initView; a null argument makes the
        // switch throw NullPointerException.
        switch (aButtonObj) {
            case GREEHOME:
                aButton = mHomeButton;
                break;
            case SCREENSHOT:
                aButton = mSsButton;
                break;
            case DASHBOARD:
                aButton = mDashboardButton;
                break;
            case NOTIFICATION_LIST:
                aButton = mNotificationListButton;
                break;
        }

        return aButton;
    }

    /**
     * 左側にボタンを追加します。
     * @param aButtonObj ボタンの種類
     */
    public void setLeftButton(final Buttons aButtonObj){

        // 既存のボタンは取り除いてから、入れ替え
        if (null != mLeftButton) {
            removeView(mLeftButton);
        }
        // Each button instance can fill only one slot at a time, because addView rejects a view
        // that already has a parent.
        mLeftButton = getButtonObj(aButtonObj);

        setButton(mLeftButton, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }
    /**
     * 左側にボタンを追加します。
     * @param aButton 追加するボタン
     */
    public void setLeftButton(final View aButton){

        // 既存のボタンは取り除いてから、入れ替え
        if (null != mLeftButton) {
            removeView(mLeftButton);
        }
        // Any caller-supplied view is accepted and gets the same scaled size as the built-in
        // buttons.
        mLeftButton = aButton;
        setButton(mLeftButton, Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /**
     * 右側にボタンを追加します。
     * @param aButtonObj ボタンの種類
     */
    public void setRightButton(final Buttons aButtonObj){

        // 既存のボタンは取り除いてから、入れ替え
        if (null != mRightButton) {
            removeView(mRightButton);
        }
        mRightButton = getButtonObj(aButtonObj);

        setButton(mRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
    }

    /**
     * 右側の左隣にさらにボタンを追加します。
     * @param aButtonObj ボタンの種類
     */
    public void setSecondRightButton(final Buttons aButtonObj){

        // 既存のボタンは一度は取り除いてから、入れ替え
        if (null != mSecondRightButton) {
            removeView(mSecondRightButton);
        }
        mSecondRightButton = getButtonObj(aButtonObj);

        // The four-argument setButton adds the right margin that pushes this button left of the
        // right slot.
        setButton(mSecondRightButton, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, BUTTON_SECOND_RIGHT_PADDING);
    }

    /**
     * 設定されたボタンを表示します。
     * @param aButton ボタンのインスタンス
     * @param aGravity regionの左か右どちら側に追加するかを示す値
     */
    private void setButton(final View aButton, final int aGravity){

        final float scale = GreeCore.Util.getDisplayScale(getContext());
        // Width 38 and height 24 are scaled; for example, at scale 1.5 the button is 57 by 36 px.
        addView(aButton, new FrameLayout.LayoutParams(adjustButtonSize(BUTTON_WIDTH, scale), adjustButtonSize(BUTTON_HEIGHT, scale), aGravity));
    }

    /**
     * 設定されたボタンを表示します。
     * @param aButton ボタンのインスタンス
     * @param aGravity regionの左か右どちら側に追加するかを示す値
     * @param aLeftMargin ボタン位置の左スペース隙間調整
     * @param aRightMargin ボタン位置の右スペース隙間調整
     */
    private void setButton(final View aButton, final int aGravity, final int aLeftMargin, final int aRightMargin) {
        final float scale = GreeCore.Util.getDisplayScale(getContext());
        final FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(adjustButtonSize(BUTTON_WIDTH, scale), adjustButtonSize(BUTTON_HEIGHT, scale), aGravity);
        // Only the horizontal margins are set, and both are scaled like the size.
        params.setMargins(adjustButtonSize(aLeftMargin, scale), 0, adjustButtonSize(aRightMargin, scale), 0);
        aButton.setLayoutParams(params);
        addView(aButton);
    }

    /**
     * scale 密度を元に調整したサイズを取得。
     * @param baseSize オリジナルのサイズ(pixel)
     * @param scale 密度
     * @return 調整したサイズ(pixel)
     */
    private static int adjustButtonSize(final int baseSize, final float scale) {
        // The cast truncates toward zero: 38 at scale 1.33 gives 50, not 50.54.
        return (int) (baseSize * scale);
    }
}
