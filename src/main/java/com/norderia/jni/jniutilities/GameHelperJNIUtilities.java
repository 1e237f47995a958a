/*
 * Static bridge that keeps one Activity and forwards calls, marked as coming from native code, to
 * the PlatformsHelper and CCamera singletons, passing that activity where they take one. It also
 * schedules a one-shot wake-up alarm that broadcasts to NotificationReceiver. setActivity must run
 * before any call that uses the activity.
 */
package com.norderia.jni.jniutilities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norderia.camera.CCamera;
import com.norderia.sns.platforms.helper.PlatformsHelper;

public class GameHelperJNIUtilities {
    private static Activity activity;

    /**
     * A null argument is ignored, so an activity set earlier stays in place.
     */
    public static void setActivity(Activity activity) {
        if (activity != null) {
            GameHelperJNIUtilities.activity = activity;
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    //call java
    public static void ivgLogin(int type) {
        // The stored activity is passed as is, which is null until setActivity has run.
        PlatformsHelper.sharedPlatformsHelper().loginPlatforms(type, activity);
    }

    public static void ivgGetAllFriends(int type) {
        PlatformsHelper.sharedPlatformsHelper().getFriends(type);
    }

    public static void getFriendsFace(int type, String sns_ids) {
        PlatformsHelper.sharedPlatformsHelper().getFriendsFace(type, sns_ids);
    }

    public static void getMyFace(int type, String sns_id) {
        PlatformsHelper.sharedPlatformsHelper().getMeFace(type, sns_id);
    }

    public static void publish(int type, String sns_id, String title, String message, String link, String picture) {
        PlatformsHelper.sharedPlatformsHelper().publish(activity, type, sns_id, title, message, link, picture);
    }

    public static void savePicture(String imgPath, String imgName) {
        PlatformsHelper.sharedPlatformsHelper().savePicture(activity, imgPath, imgName);
    }

    //camera
    public static void openCamera() {
        // Unlike the platform calls, the camera calls are skipped silently when no activity is
        // set.
        if (activity != null) {
            CCamera.sharedCamera().openCamera(activity);
        }
    }

    public static void openXiangCe() {
        if (activity != null) {
            CCamera.sharedCamera().openXiangCe(activity);
        }
    }

    public static void startNotificationService(int hours) {
        // The activity is dereferenced here, so calling this before setActivity throws
        // NullPointerException.
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same Intent give the same PendingIntent on every call, so a new
        // call replaces the pending alarm instead of adding one.
        PendingIntent notification = PendingIntent.getBroadcast(activity, 0, new Intent(activity, NotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // The int hours is multiplied by a long, so the product is long and does not overflow;
        // hours = 2 fires 7,200,000 ms after the current wall-clock time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + hours * AlarmManager.INTERVAL_HOUR, notification);
    }
}
