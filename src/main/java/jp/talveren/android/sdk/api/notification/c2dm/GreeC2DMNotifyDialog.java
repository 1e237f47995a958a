/*
 * Shows a short text banner as a borderless, non-modal window pinned near the top of the screen;
 * it closes itself after a timeout or on the first touch. launch() starts it in a new task only
 * while the app is in the foreground, and launchInAppNotificationWelcomeMsg() does the same after
 * about a second of waiting on a background thread. Extras from the starting intent choose the
 * text, the close delay and, through the type, which screen a touch inside the banner opens. A
 * Timer thread fires the close, and mCloseHandler carries it back to the main thread. Every close
 * path goes through finish(), which cancels the timer, drops the handler and clears the static
 * mIsActive flag.
 */
package jp.talveren.android.sdk.api.notification.c2dm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.talveren.android.sdk.api.ui.DashboardActivity;
import jp.talveren.android.sdk.api.ui.GreeNotificationListActivity;
import jp.talveren.android.sdk.core.GreeCore;

/**
 * A dialog to show gree's in-app notifications.
 * <p>
 * Use {@link GreeC2DMNotifyDialog#launch(Context, String)} to make the gree library
 * display in-app notifications to users.
 */
public final class GreeC2DMNotifyDialog extends Activity {

    // ------- const values -----------
    /** view time (milli seconds) */
    private static final int VIEW_TIME_NOTIFICATION_DIALOG = 3500;
    /**
     * Both offsets are multiplied by the display scale before use; at scale 2.0 this is a 40 px
     * total side margin, so a 1080 px display gives a 1040 px wide banner.
     */
    private static final int OFFSET_NOTIFICATION_DIALOG_WIDTH_PIXELS = 20;
    /**
     * Scaled the same way, this is the distance from the top edge, e.g. 34 * 1.5 = 51 px at scale
     * 1.5.
     */
    private static final int OFFSET_NOTIFICATION_DIALOG_HEIGHT_GRAVITY = 34;

    /** Waiting time for display InApp view **/
    private static final int WAIT_DISPLAY_INAPP_VIEW_TIME = 1000;

    /**
     * Non-null only while a close is pending; the posted close runnables check it so the banner is
     * not finished twice.
     */
    private Timer mCloseTimer = null;
    /**
     * Posts the timer's close step onto the main thread; set to null when the dialog goes away so
     * a late timer tick does nothing.
     */
    Handler mCloseHandler = null;
    /**
     * Bundle.getInt returns 0 when the intent carries no "type" extra, as with intents built by
     * launch().
     */
    int mType = 0;
    int mUserId = 0;
    String mInfoKey = null;
    String mViewText = null;
    /**
     * Close delay in milliseconds; it stays at 3500 unless a "timer" extra parses as an integer.
     */
    Integer mPopTime = VIEW_TIME_NOTIFICATION_DIALOG;
    /**
     * Static, so it is shared by every instance; onTouchEvent acts only while it is true, which
     * limits each banner to one touch-driven action.
     */
    private static boolean mIsActive = false;
    Configuration mConfig;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(getResourceId("style.NotificationDialog"));
        setContentView(getResourceId("layout.gree_notification_dialog_layout"));
        mConfig = getResources().getConfiguration();

        mCloseHandler = new Handler();

        // Every intent sent by launch() carries "text", so this bundle exists on that path.
        Bundle aExtra = getIntent().getExtras();
        mType = aExtra.getInt("type");
        mViewText = aExtra.getString("text");
        mUserId = aExtra.getInt("act");
        if (aExtra.containsKey("info-key")) {
            mInfoKey = aExtra.getString("info-key");
        }
        // "timer" is read as a string: "5000" gives 5000 ms, while "abc" or a missing value makes
        // Integer.valueOf throw NumberFormatException and falls back to 3500.
        if (aExtra.containsKey("timer")) {
            try {
                mPopTime = Integer.valueOf(aExtra.getString("timer"));
            } catch (NumberFormatException e) {
                mPopTime = VIEW_TIME_NOTIFICATION_DIALOG;
            }
        }

        mIsActive = true;

        // For message and request notifications, the request count is refreshed as the banner
        // appears.
        if ((mType == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE) || (mType == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST)) {
            // invite/ignore notification.
            GreeCore.getInstance().getRequestCount();
        }


        final Window aWindow = getWindow();
        // NOT_TOUCH_MODAL passes touches outside the banner to the window behind, and
        // WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE. Clearing the dim keeps
        // the app behind fully visible.
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        aWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        final Display aDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final WindowManager.LayoutParams aLayoutParams = aWindow.getAttributes();
        float aScale = GreeCore.Util.getDisplayScale(this);
        aLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        aLayoutParams.y = (int)(OFFSET_NOTIFICATION_DIALOG_HEIGHT_GRAVITY * aScale);
        // The width is the display width minus the scaled margin, so it must be recomputed
        // whenever the display width changes.
        aLayoutParams.width = aDisplay.getWidth() - (int)(OFFSET_NOTIFICATION_DIALOG_WIDTH_PIXELS * aScale);
        aWindow.setAttributes(aLayoutParams);

        TextView aTextView = (TextView) findViewById(getResourceId("id.text"));
        aTextView.setText(mViewText);

        final View f = this.getCurrentFocus();
        if (f != null) {
            f.setFocusable(false);
        }

        if (mCloseTimer == null) {
            // A daemon timer thread does not keep the process alive; its task only posts work,
            // because finish() has to run on the main thread.
            mCloseTimer = new Timer(true);
        }
        mCloseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A local copy is taken so that onDestroy nulling the field between the check and
                // the post cannot cause a NullPointerException.
                Handler aHandler = mCloseHandler;
                if (aHandler == null) {
                    return;
                }
                aHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If a touch already closed the banner, mCloseTimer is null and this
                        // runnable does nothing.
                        if (mCloseTimer != null) {
                            mIsActive = false;
                            mCloseTimer.cancel();
                            mCloseTimer = null;
                            GreeC2DMNotifyDialog.this.finish();
                        }
                    }
                });
            }
        }, mPopTime);
    }

    @Override
    protected void onDestroy() {
        if (mCloseTimer != null) {
            mCloseTimer.cancel();
            mCloseTimer = null;
        }

        // Dropping the handler here, together with cancelling the timer, stops any close from
        // reaching a destroyed activity.
        if (mCloseHandler != null) {
            // A timer task that is already running sees the null handler and posts nothing.
            mCloseHandler = null;
        }
        mIsActive = false;

        super.onDestroy();
    }

    /**
     * Handles a new notification delivered to the running banner: the layout is rebuilt, the old
     * timer is cancelled and a fresh one starts, so the newest text gets the full display time.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        setContentView(getResourceId("layout.gree_notification_dialog_layout"));

        if (mCloseTimer != null) {
            mCloseTimer.cancel();
            mCloseTimer = null;
        }

        // mInfoKey and mPopTime keep their previous values when the new intent lacks "info-key" or
        // "timer".
        Bundle aExtra = intent.getExtras();
        // The new text replaces mViewText, so rotation shows the newest notification.
        mViewText = aExtra.getString("text");
        mUserId = aExtra.getInt("act");
        mType = aExtra.getInt("type");
        mIsActive = true;
        if (aExtra.containsKey("info-key")) {
            mInfoKey = aExtra.getString("info-key");
        }
        if (aExtra.containsKey("timer")) {
            try {
                mPopTime = Integer.valueOf(aExtra.getString("timer"));
            } catch (NumberFormatException e) {
                mPopTime = VIEW_TIME_NOTIFICATION_DIALOG;
            }
        }

        final Window aWindow = getWindow();
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        aWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        aWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        final Display aDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final WindowManager.LayoutParams aLayoutParams = aWindow.getAttributes();
        float aScale = GreeCore.Util.getDisplayScale(this);
        aLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        aLayoutParams.y = (int)(OFFSET_NOTIFICATION_DIALOG_HEIGHT_GRAVITY * aScale);
        aLayoutParams.width = aDisplay.getWidth() - (int)(OFFSET_NOTIFICATION_DIALOG_WIDTH_PIXELS * aScale);
        aWindow.setAttributes(aLayoutParams);

        TextView aTextView = (TextView) findViewById(getResourceId("id.text"));
        // The animation is played only on this replacement path, which marks the text change to
        // the user.
        Animation aAnime = AnimationUtils.loadAnimation(this, getResourceId("anim.dialog_lotate"));

        aTextView.setText(mViewText);
        aTextView.startAnimation(aAnime);

        mCloseTimer = new Timer(true);
        mCloseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Handler aHandler = mCloseHandler;
                if (aHandler == null) {
                    return;
                }
                aHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This close relies on finish() to cancel the timer and drop the handler.
                        if (mCloseTimer != null) {
                            mIsActive = false;
                            GreeC2DMNotifyDialog.this.finish();
                        }
                    }
                });
            }
        }, mPopTime);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int aOrientation = newConfig.orientation;

        // The layout is rebuilt for any orientation change; the window size is recomputed because
        // the display width changes, e.g. 720 px in portrait versus 1280 px in landscape.
        if ((aOrientation == Configuration.ORIENTATION_LANDSCAPE) ||
                (aOrientation == Configuration.ORIENTATION_PORTRAIT) ||
                (aOrientation == Configuration.ORIENTATION_SQUARE)) {

            // With no text there is nothing to show, so the current views are left as they are.
            if (mViewText != null) {
                setContentView(getResourceId("layout.gree_notification_dialog_layout"));

                Window aWindow = getWindow();
                aWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                aWindow.addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
                aWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                aWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                Display aDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                WindowManager.LayoutParams aLayoutParams = aWindow.getAttributes();
                float aScale = GreeCore.Util.getDisplayScale(this);
                aLayoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                aLayoutParams.y = (int)(OFFSET_NOTIFICATION_DIALOG_HEIGHT_GRAVITY * aScale);
                aLayoutParams.width = aDisplay.getWidth() - (int)(OFFSET_NOTIFICATION_DIALOG_WIDTH_PIXELS * aScale);
                aWindow.setAttributes(aLayoutParams);

                TextView aTextView = (TextView) findViewById(getResourceId("id.text"));
                aTextView.setText(mViewText);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIsActive == true) {
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                // A touch outside the banner only dismisses it.
                mIsActive = false;

                if (mCloseTimer != null) {
                    mCloseTimer.cancel();
                    mCloseTimer = null;
                }
                finish();
            } else {
                // A touch on the banner dismisses it and then opens a screen chosen by mType;
                // unknown types only close.
                mIsActive = false;

                if (mCloseTimer != null) {
                    mCloseTimer.cancel();
                    mCloseTimer = null;
                }
                finish();
                switch (mType) {
                    case GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_LOGIN:
                        //$FALL-THROUGH$
                    case GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_ACHIEVEMENT:
                        //$FALL-THROUGH$
                    case GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_HIGHSCORE:
                        // A user id of 0 means the intent had no "act" extra, so friend
                        // notifications without it only close.
                        if (mUserId != 0) {
                            DashboardActivity.launch(this, "user_dashboard&user_id=" + mUserId);
                            overridePendingTransition(getResourceId("anim.activity_open_enter"),
                                    getResourceId("anim.activity_open_exit"));
                        }
                        break;

                    case GreeC2DMUtil.FLAG_NOTIFICATION_MY_ACHIEVEMENT:
                        //$FALL-THROUGH$
                    case GreeC2DMUtil.FLAG_NOTIFICATION_MY_HIGHSCORE:
                        DashboardActivity.launch(this);
                        overridePendingTransition(getResourceId("anim.activity_open_enter"),
                                getResourceId("anim.activity_open_exit"));
                        break;

                    case GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE:
                        //$FALL-THROUGH$
                    case GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST:
                        // 招待通知
                        if (mInfoKey != null) {
                            GreeNotificationListActivity.launch(this, mType, mInfoKey);
                        } else {
                            GreeNotificationListActivity.launch(this);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
        // The touch still goes to the default handling after any action taken above.
        return super.onTouchEvent(event);
    }

    @Override
    public void finish() {
        // Cleanup runs here rather than only in onDestroy, so every close path cancels the timer
        // and clears mIsActive at once. A transition of 0, 0 removes the exit animation.
        super.finish();
        if (mCloseTimer != null) {
            mCloseTimer.cancel();
            mCloseTimer = null;
        }
        if (mCloseHandler != null) {
            mCloseHandler = null;
        }
        mIsActive = false;
        overridePendingTransition(0, 0);
    }

    /**
     * dialog launch
     * 
     * @param context Context
     * @param text    text
     */
    public static void launch(Context context, String text) {
        // While the app is in the background the notification is dropped rather than shown.
        if (!GreeCore.isInBackground()) {
            final Intent aNewIntent = new Intent(context, GreeC2DMNotifyDialog.class);
            aNewIntent.putExtra("text", text);
            // NEW_TASK is needed because the caller may pass a non-Activity context such as an
            // application context.
            aNewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GreeCore.launchActivity(context, aNewIntent);
        }
    }

    /**
     * Launch InApp Welcom Message, after 1000 milliseconds
     * After 1000 miliseconds the view should display
     * 
     * @param context The context.
     */
    public static void launchInAppNotificationWelcomeMsg(Context context) {

        AsyncTask<Context, Void, Context> mTask = new AsyncTask<Context, Void, Context>() {

            @Override
            protected Context doInBackground(Context... params) {
                try {
                    long aStartTime = System.currentTimeMillis();
                    // The start time is taken just before this line, so the sleep is close to the
                    // full 1000 ms. The sleep is skipped if the app is already in the background.
                    long aSleepTime = WAIT_DISPLAY_INAPP_VIEW_TIME - (System.currentTimeMillis() - aStartTime);
                    if (aSleepTime > 0) {
                        if (!GreeCore.isInBackground()) {
                            Thread.sleep(aSleepTime);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The context passed to execute() is handed on to onPostExecute on the main
                // thread.
                return params[0];
            }

            @Override
            protected void onPostExecute(Context result) {
                // Background state is checked again after the wait. Only a banner that is actually
                // launched sets the show-in-app-view flag to true.
                if (!GreeCore.isInBackground()) {
                    // The greeting text wraps the current user's nickname.
                    launch(result,
                            "ようこそ " + GreeCore.getInstance().getUser().getNickName() + "さん");
                    GreeCore.getInstance().setIsShowInAppView(true);
                }
            }
        };
        mTask.execute(context);
    }

    /**
     * Resource ids are looked up by "type.name" strings through GreeCore using the application
     * context.
     */
    private int getResourceId(String resIdStr) {
        return GreeCore.getInstance().getResourceId(getApplicationContext(), resIdStr);
    }
}
