/*
 * Relays a tapped service notification. When the "app-start" extra is present, it first launches
 * the activity named by the gree_first_activity string, and it turns the in-app view on if in-app
 * notifications are "true". With both type and info-key, it opens the notification list for them
 * and logs an analytics event for request or message types; otherwise it opens the plain list. It
 * then finishes without showing anything of its own.
 */
package jp.talveren.android.sdk.api.notification.c2dm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import jp.talveren.android.sdk.api.Gree;
import jp.talveren.android.sdk.api.ui.GreeNotificationListActivity;
import jp.talveren.android.sdk.core.GreeAnalytics;
import jp.talveren.android.sdk.core.GreeCore;

public class GreeC2DMRelayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
        	// app was not running
        	if (bundle.containsKey("app-start")) {
        		// set default activity
        		int activityId = GreeCore.getInstance().getResourceId(getApplicationContext(), "string.gree_first_activity");
        		// As after sign-in, the in-app view is shown when in-app notifications are on.
        		if (getString(GreeCore.getInstance().getResourceId(getApplicationContext(), "string.gree_use_in_app_notification")).toLowerCase().equals("true")) {
        			GreeCore.getInstance().setIsShowInAppView(true);
        		}
        		Intent startActIntent = new Intent();
        		startActIntent.setClassName(getApplicationContext(), getString(activityId));
            	startActivity(startActIntent);
        	}
        	
        	// Both keys are needed; the receiver puts them together for service types, and
        	// containsKey is true even when info-key holds null.
        	if (bundle.containsKey("type") && bundle.containsKey("info-key")) {
                Integer type = bundle.getInt("type");
    	    	String infoKey = bundle.getString("info-key");
            	GreeNotificationListActivity.launch(this, type, infoKey);
            	
            	HashMap<String, String> params = new HashMap<String, String>();
            	params.put("p", infoKey);
            	params.put("t", GreeCore.Util.getTimeStamp());
            	// Service requests log event "3" and service messages log "4"; other types log
            	// nothing.
            	if (type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_REQUEST) {
            		params.put("from_sdka", "request_"+Gree.getApplicationInfo().getId());
                    GreeAnalytics.log("3", params);
            	} else if (type == GreeC2DMUtil.FLAG_NOTIFICATION_SERVICE_MESSAGE) {
            		params.put("from_sdka", "message_"+Gree.getApplicationInfo().getId());
            		GreeAnalytics.log("4", params);
            	}
            } else {
            	GreeNotificationListActivity.launch(this);
            }
        } else {
        	GreeNotificationListActivity.launch(this);
        }
        finish();
    }
}
