/*
 * Callback interface that receives a local notification's info string.
 */
package jp.talveren.android.sdk.api.notification.local;

public interface LocalNotificationListener {
    public abstract void onNotified(String info);
}
