/*
 * Handles C2DM push callbacks for the SDK. On registration it sends the registration id and the
 * device's ANDROID_ID to the server. On each message it reads string extras keyed "in-…" from the
 * intent. When the user is authorized and the app is in the background, messages of type none,
 * service message or service request become status-bar notifications built by notify. In the
 * foreground, with in-app views on, the listed types open GreeC2DMNotifyDialog instead. The sender
 * id given to the base class is read once, at construction, from GreeC2DMUtil.
 */
package jp.talveren.android.sdk.api.notification.c2dm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.talveren.android.sdk.api.GreeRequest;
import jp.talveren.android.sdk.core.GreeCore;

public abstract class GreeC2DMReceiver extends C2DMBaseReceiver {
    private static final String TAG = "GreeC2DMReceiver";
    
    private static final String C2DM_REGISTER_ACTION_URL = "/registerpnkey/@me/@self/@app";
    private static final int INVALID_ID = -1;
    /**
     * Upper bound on the recent and running tasks that notify scans when looking for this app's
     * task.
     */
    private static final int CHECK_TASK_NUM = 50;
    
    public GreeC2DMReceiver() {
        super(GreeC2DMUtil.getSenderId());
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
        // Sent through makeGreeRequest to the register path; device_id is the Settings.Secure
        // ANDROID_ID returned by getDeviceId.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("device", "android");
        params.put("device_id", getDeviceId(context));
        params.put("notification_key", registrationId);
        new GreeRequest().makeGreeRequest(getRegisterUrl(), 
                2, params);
    }
    
    @Override
    public void onError(Context context, String errorId) {
        // no op
    }

    private String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getRegisterUrl() {
        return C2DM_REGISTER_ACTION_URL;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The resource is compared case-sensitively with "false", so only that exact value turns
        // all message handling off; any other value lets it run.
        if (context.getResources().getString(getResourceId("string.gree_use_push_notification")).equals("false")) {
            return;
        }
    	
        if (!GreeCore.getInstance().isAuthorized()) {
            Log.d(TAG, "Not authorized.");
        } else {
            if (GreeCore.isInBackground()) {
                Integer type = null;
                try {
                    // A missing in-type extra gives Integer.valueOf(null), which also throws
                    // NumberFormatException, so untyped messages are dropped here.
                    type = Integer.valueOf(getMessageStringInternal(intent, "in-type"));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "Not defined notification type.");
                    return;
                }
                // The comparisons unbox type; other types, such as the login or highscore ones,
                // are ignored while in the background.
                if (type == GreeC2DMUtil.FLAG_NOTIFICATION_NONE || 
                        type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE || 
                        type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
                	boolean playSound = false;
                    String title = getMessageStringInternal(intent, "in-title");
                    String bodyMsg = getMessageStringInternal(intent, "in-body");
                    String sound = getMessageStringInternal(intent, "in-sound");
                    String infoKey = getMessageStringInternal(intent, "in-infokey");
                    // Any non-null in-sound value turns sound on; its content is not used.
                    if (sound != null) {
                        playSound = true;
                    }
                    Integer notifyId = null;
                    try {
                        notifyId = Integer.valueOf(getMessageStringInternal(intent, "in-notifyid"));
                    } catch (NumberFormatException e) {
                        // Without a numeric in-notifyid the type is used, so every service message
                        // without one shares notify id 256 (0x0100) and replaces the previous one.
                        notifyId = type;
                    }
                    notify(context, type, notifyId, title, bodyMsg, playSound, infoKey);
                }
            } else {
            	// Foreground path: needs the in-app resource to be something other than exactly
            	// "false" and GreeCore's in-app view flag to be set; otherwise the message is
            	// dropped.
            	if (!context.getResources().getString(getResourceId("string.gree_use_in_app_notification")).equals("false") && GreeCore.getInstance().getIsShowInAppView()) {
            		Integer type = null;
            		try {
            			type = Integer.valueOf(getMessageStringInternal(intent, "in-type"));
            		} catch (NumberFormatException e) {
            			Log.w(TAG, "Not defined notification type.");
            			return;
            		}
            		if (type == GreeC2DMUtil.FLAG_NOTIFICATION_CUSTOM_MESSAGE ||
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_MY_LOGIN || 
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_LOGIN ||
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_MY_ACHIEVEMENT || 
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_ACHIEVEMENT ||
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_MY_HIGHSCORE || 
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_FRIEND_HIGHSCORE || 
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE || 
            				type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
            			// The dialog's text comes from in-title, not in-body; in-act falls back to
            			// -1 when it is missing or not numeric.
            			String bodyMsg = getMessageStringInternal(intent, "in-title");
            			String infoKey = getMessageStringInternal(intent, "in-infokey");
            			String timerInfoStr = getMessageStringInternal(intent, "in-timer");
            			Integer act = null;
            			try {
            				act = Integer.valueOf(getMessageStringInternal(intent, "in-act"));
            			} catch (NumberFormatException e) {
            				act = -1;
            			}
            			Intent bindIntent = new Intent(context, GreeC2DMNotifyDialog.class);
            			bindIntent.putExtra("type", type);
            			bindIntent.putExtra("text", bodyMsg);
            			bindIntent.putExtra("act", act);
            			if (infoKey != null) {
            				bindIntent.putExtra("info-key", infoKey);
            			}
            			if (timerInfoStr != null) {
            				bindIntent.putExtra("timer", timerInfoStr);
            			}
            			// NEW_TASK is required because startActivity is called here from a
            			// receiver context rather than an activity.
            			bindIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			context.startActivity(bindIntent);
            		}
            	}
            }
        }
    }
    
    private static final String[] reservedWord = { "in-type", "in-title", "in-body", "in-sound", "in-notifyid", "in-infokey" };
    /**
     * Returns the extra for wordStr unless it is one of the reserved keys, which give null; any
     * other key is read straight from the intent.
     */
    public String getMessageString(Intent intent, String wordStr) {
        for (int i = 0; i < reservedWord.length; i++) {
            if (reservedWord[i].equals(wordStr)) {
                // reserved words are not exposed to the application
                return null;
            }
        }
        return getMessageStringInternal(intent, wordStr);
    }
    
    private String getMessageStringInternal(Intent intent, String wordStr) {
        return intent.getStringExtra(wordStr);
    }

    private void notify(Context context, Integer type, Integer notifyId, String title, String bodyMsg, 
    		boolean playSound, String infoKey) {
    	// Used only when playSound is set: no delay, then 100 ms of vibration.
    	long[] vibratePattern = {0, 100};
    	String applicationId = context.getString(getResourceId("string.app_id"));
    	// The id is the app id followed by the notify id padded to four digits, e.g. app id "12"
    	// and notify id 7 give 120007. A notify id above 9999 just adds digits; a number past int's
    	// range keeps its low 32 bits.
    	int notificationId = Long.valueOf(applicationId + 
    			String.format("%04d", notifyId.intValue())).intValue();
    	
        NotificationManager mNotificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears any notification already shown under this id before the new one is posted.
        mNotificationManager.cancel(notificationId);

        Intent backIntent = null;
        PackageManager packageManager = getPackageManager();

        // get activity already launched
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(CHECK_TASK_NUM, 0);

        // Takes the base intent of the first recent task belonging to this package, so tapping the
        // notification brings back that task.
        for (ActivityManager.RecentTaskInfo recentInfo : recentTasks) {
            ComponentName cn = recentInfo.baseIntent.getComponent();
            String packageName = cn.getPackageName();
            if (packageName.equals(context.getPackageName())) {
                backIntent = recentInfo.baseIntent;
                break;
            }
        }

        // if no back intent, app has not launched. so, launch app
        if (backIntent == null) {
            // Fallback when none of the first CHECK_TASK_NUM recent tasks belongs to this app.
            backIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        }

        if (type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE || 
                type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
            // launch the relay activity whether or not the app is running
            String relayActivityName = context.getString(getResourceId("string.c2dm_relay_activity"));
            // Replaces any back intent found above; the relay activity's class name comes from the
            // c2dm_relay_activity string resource.
            backIntent = new Intent();
            backIntent.setClassName(context, relayActivityName);
            backIntent.putExtra("type", type);
            backIntent.putExtra("info-key", infoKey);
            
            ActivityManager.RunningTaskInfo runningAppTask = null;
            List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(CHECK_TASK_NUM);
            boolean isStartApp = true;
            // isStartApp stays true only if no running task among the first CHECK_TASK_NUM has a
            // base activity in this package; the extra is added only then, because the relay
            // activity checks whether the key is present.
            for (int i=0;i<runningTasks.size();i++) {
                runningAppTask = runningTasks.get(i);
                if (runningAppTask.baseActivity.getPackageName().equals(context.getPackageName())) {
                    isStartApp = false;
                    break;
                }
            }
            
            if (isStartApp) {
            	backIntent.putExtra("app-start", isStartApp);
            }
        }   
    	
        // content
        RemoteViews contentView = new RemoteViews(getPackageName(), getResourceId("layout.gree_notification_bar_layout"));
        contentView.setImageViewResource(getResourceId("id.image"), getResourceId("drawable.icon_notification_bar"));
        contentView.setTextViewText(getResourceId("id.text"), bodyMsg);
        
        Notification notification = new Notification(getResourceId("drawable.icon_notification_bar"), title, System.currentTimeMillis());
        notification.contentView = contentView;
        if (playSound) {
        	notification.defaults |= Notification.DEFAULT_SOUND;
        	notification.vibrate = vibratePattern;
        }
    	// The notification id is the request code, so each notification keeps its own PendingIntent
    	// and only a repost under the same id replaces its extras.
    	notification.setLatestEventInfo(context, context.getString(getResourceId("string.app_name")), bodyMsg, PendingIntent.getActivity(context, notificationId, backIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    	// The notification is removed when the user taps it.
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	mNotificationManager.notify(notificationId, notification);
    }
    
    /**
     * Resolves names such as "string.app_id" to resource ids through GreeCore, using the
     * application context.
     */
    private int getResourceId(String resIdStr) {
        return GreeCore.getInstance().getResourceId(getApplicationContext(), resIdStr);
    }
}
