/*
 * Exposes static helpers to native code that act on one stored Activity. They launch intents, read
 * device and package details, start payments and forward social-platform calls to PlatformsHelper.
 * setActivity must run first, because many methods dereference the stored activity and goToPay
 * needs the handler it creates. goToPay hands the product and uid to a Handler on the main looper,
 * so IVGMM.payFromMM runs on the UI thread whatever thread made the call. readKey backs getChannel
 * by reading manifest meta-data.
 */
package com.norderia.jni;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.norderia.mm.IVGMM;
import com.norderia.sns.platforms.helper.PlatformsHelper;

import java.util.Locale;

/**
 * JNI to java class
 */
@SuppressLint("HandlerLeak")
public class JNIUtilities {
    private static Activity activity = null;
    private static Handler handler = null;

    private JNIUtilities() {
    }

    /**
     * Passing null clears the activity but keeps any handler created earlier.
     */
    public static void setActivity(Activity activity) {
        JNIUtilities.activity = activity;
        if (activity != null) {
            // Bound to the activity's main looper, so handleMessage runs on the UI thread.
            JNIUtilities.handler = new Handler(activity.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    System.out.println("(String)msg.obj = " + (String)msg.obj);
                    // The uid in arg1 is passed as text; for example, 42 becomes "42".
                    IVGMM.sharedIVGMM().payFromMM((String)msg.obj, "" + msg.arg1);
                }

            };
        }
    }

    public static Activity getActivity() {
        return activity;
    }

    public static void viewMarket(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.example/mobile/details?id=" + packageName));
        activity.startActivity(intent);
    }
    
    public static void goToPay(String product, int uid)
    {
		System.out.println("product = " + product);
		Message msg = new Message();
		msg.arg1 = uid;
		msg.obj = product;
		// Returns at once; the payment starts when the main looper handles this message.
		handler.sendMessage(msg);
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Only whether the lookup succeeds matters; flag 0 asks for no extra package details.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void reroot() {
        System.out.println("reroot");
        // Finishes this activity, then starts the fixed main-activity component named below.
        activity.finish();
        Intent i = new Intent(Intent.ACTION_MAIN);
        ComponentName cn = new ComponentName("com.dalnedor.ministar", "com.dalnedor.ministar.MiniStarActivity");
        i.setComponent(cn);
        activity.startActivity(i);
    }

    public static String getPhoneIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = telephonyManager.getDeviceId();
        System.out.println("---------------FROM JAVA-------------------" + IMEI);
        return IMEI;
    }
    
    public static String getFileSysLanguage() {
        Locale locale = Locale.getDefault();
        System.out.println(locale.getLanguage());
        // For example, a default locale of en_US yields "en".
        return locale.getLanguage().toLowerCase();
    }
    
    public static String getSDPath() { 
        // Returns an empty string when external storage is not mounted.
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            return Environment.getExternalStorageDirectory().toString();
        }
        return "";
    }
    
    
    public static String getVersion() {
        // "1.0" is returned if the package lookup fails.
        String versionName = "1.0";
        try {
            PackageManager pkgManager = activity.getPackageManager();
            PackageInfo pkg = pkgManager.getPackageInfo(activity.getApplication().getPackageName(), 0);
            versionName = pkg.versionName;
            System.out.println("versionName:" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    public static int getAndroidApiLevel() {
    	return android.os.Build.VERSION.SDK_INT;
    }

    public static String getChannel(){
        // Null when readKey fails; the cast needs the meta-data value to be a String.
        String channel = (String) readKey("CHANNEL");
        System.out.println("channel:" + channel);
        return channel;
    }

    private static Object readKey(String keyName){
        try {
            ApplicationInfo appi = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appi.metaData;
            // With no meta-data, bundle is null, and with a missing key, o is null; both cases
            // throw a NullPointerException that the catch turns into a null result.
            Object o = bundle.get(keyName);
            System.out.println("value = " + o.toString());
            return o;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void ivgLogin(final int platform)
    {
    	// Login is passed the stored activity; the info and friend calls below need only the
    	// platform id.
    	PlatformsHelper.sharedPlatformsHelper().loginPlatforms(platform, activity);
    }
    
    
	/*
	 * 获取我的信息
	 */
    public static void getMyInfo(final int platform)
	{
		PlatformsHelper.sharedPlatformsHelper().getMyInfo(platform);
	}
	
	/*
	 * 获取所有的朋友
	 */
    public static void ivgGetAllFriends(final int platform)
	{
		PlatformsHelper.sharedPlatformsHelper().getFans(platform);
	}
	
	public static void getFriendsFace(final int platform, String path){
		PlatformsHelper.sharedPlatformsHelper().getFriendsFace(platform, path);
	}
	
	public static void getMyFace(final int platform, String path){
		PlatformsHelper.sharedPlatformsHelper().getMeFace(platform, path);
	}
	
	public static void publish(final int platform,String jsonToIds, String title,String content,String touchLink, String photoPath){
		// Delegates with the stored activity; jsonToIds is passed through without being parsed
		// here.
		PlatformsHelper.sharedPlatformsHelper().publish(activity, platform, jsonToIds, title, content, touchLink, photoPath);
	}
	
	public static void savePicture(String url, String path){
		PlatformsHelper.sharedPlatformsHelper().savePicture(activity, url, path);
	}
}
