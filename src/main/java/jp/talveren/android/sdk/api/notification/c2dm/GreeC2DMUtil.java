/*
 * Holds the push sender id and the notification type flags shared with the receiver and the relay
 * activity. initialize stores the sender id from resources when push is enabled, and register then
 * starts C2DM registration with it. The receiver reads getSenderId when it is constructed, so
 * initialize must run first or the receiver gets the initial value.
 */
package jp.talveren.android.sdk.api.notification.c2dm;

import android.content.Context;
import android.os.Build;

import com.google.android.c2dm.C2DMessaging;

import jp.talveren.android.sdk.core.GreeCore;

public class GreeC2DMUtil {
	private static String sSenderId = "";
	
    /**
     * Each type except NONE is a single bit, but the receiver compares them by equality, not as
     * masks.
     */
    public final static int FLAG_NOTIFICATION_NONE = 0;
    public final static int FLAG_NOTIFICATION_CUSTOM_MESSAGE = 0x0001;
    public final static int FLAG_NOTIFICATION_MY_LOGIN = 0x0002;
    public final static int FLAG_NOTIFICATION_FRIEND_LOGIN = 0x0004;
    public final static int FLAG_NOTIFICATION_MY_ACHIEVEMENT = 0x0008;
    public final static int FLAG_NOTIFICATION_FRIEND_ACHIEVEMENT = 0x0010;
    public final static int FLAG_NOTIFICATION_MY_HIGHSCORE = 0x0020;
    public final static int FLAG_NOTIFICATION_FRIEND_HIGHSCORE = 0x0040;
    public final static int FLAG_NOTIFICATION_SERVICE_MESSAGE = 0x0100;
    public final static int FLAG_NOTIFICATION_SERVICE_REQUEST = 0x0200;
    
    public static void initialize(Context context) {
    	// A case-insensitive match, unlike the receiver's exact "false" check.
    	if (context.getResources().
            getString(GreeCore.getInstance().getResourceId(context, "string.gree_use_push_notification")).
            toLowerCase().equals("true")) {
    		setSenderId(
                context.getString(GreeCore.getInstance().getResourceId(context, "string.gree_push_notification_sender_id")));
    	}
    }
    
    private final static void setSenderId(String senderId) {
        if (senderId == null) {
            throw new RuntimeException("Set the gree_push_notification_sender_id in strings.xml on your application!");
        }
        sSenderId = senderId;
    }
    
    public final static String getSenderId() {
        return sSenderId;
    }
    
    public final static void register(Context context) {
    	if (!context.getResources().
                getString(GreeCore.getInstance().getResourceId(context, "string.gree_use_push_notification")).
                toLowerCase().equals("true")) {
    		// Does nothing when push is disabled; on older SDKs registration is skipped without
    		// notice.
    		return;
    	}
    	// C2DM requires Android 2.2+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            C2DMessaging.register(context, getSenderId());
        }
    }
}
