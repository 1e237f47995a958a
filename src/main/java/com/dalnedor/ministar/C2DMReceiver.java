package com.dalnedor.ministar;

import jp.talveren.android.sdk.api.notification.c2dm.GreeC2DMReceiver;

/**
 * The app's push receiver service, under the name that the push library starts: the talveren SDK's
 * receiver as it stands.
 */
public class C2DMReceiver extends GreeC2DMReceiver {
}
