/*
 * Opens the SDK's status bar, dashboard and notification-list screens for a signed-in user and
 * checks the URL each started activity loads. opened() takes the next activity the test activity
 * started, runs it through SdkHost and reads the URL in its window. Each launch or click is
 * therefore followed by one opened() call, in order.
 */
package jp.talveren.android.sdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.dalnedor.ministar.MiniStarRun;

import java.lang.reflect.Method;

import jp.talveren.android.sdk.SdkHost;
import jp.talveren.android.sdk.core.GreeURL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreeStatusBarTest {
	private Activity activity;

	@Before
	public void signIn() throws Exception {
		activity = SdkHost.start();
		SdkHost.signIn(activity, null);
	}

	private String opened() throws Exception {
		Activity started = SdkHost.run(shadowOf(activity).getNextStartedActivity());
		return SdkHost.loadedUrl(started.getWindow().getDecorView());
	}

	@Test
	public void statusBarShowsTheBadgeCountAndOpensTheDashboardAndTheNotifications() throws Exception {
		GreeStatusBar bar = new GreeStatusBar(activity);
		activity.setContentView(bar);
		MiniStarRun.settle();
		// Child 0 is the home button, child 1 opens the dashboard, and child 2 holds the
		// notification button and a group whose first child is the badge.
		assertEquals(GreeHomeButton.class, bar.getChildAt(0).getClass());
		NotificationListButtonLayout notifications = (NotificationListButtonLayout) bar.getChildAt(2);
		TextView badge = (TextView) ((android.view.ViewGroup) notifications.getChildAt(1)).getChildAt(0);
		// The badge shows 2 for this user and its container is visible.
		assertEquals("2", badge.getText().toString());
		assertEquals(View.VISIBLE, ((View) badge.getParent()).getVisibility());
		bar.getChildAt(1).performClick();
		assertEquals(GreeURL.getDashboardContentUrl(), opened());
		notifications.getChildAt(0).performClick();
		// The notification list URL is the list dialog URL with "&app_id=12345" appended.
		assertEquals(GreeURL.getNotificationListViewDialog() + "&app_id=12345", opened());
	}

	@Test
	public void dashboardOpensTheUsersOwnPageOrTheOneThatActNames() throws Exception {
		DashboardActivity.launch(activity);
		assertEquals("http://pf-sb.talveren.jp/?mode=sgp&act=my_dashboard", opened());
		// The string given to launch is placed as the act value whole, including its extra
		// "&user_id=1002" parameter. With no string, act is my_dashboard.
		DashboardActivity.launch(activity, "user_dashboard&user_id=1002");
		assertEquals("http://pf-sb.talveren.jp/?mode=sgp&act=user_dashboard&user_id=1002", opened());
	}

	@Test
	public void notificationListOpensAMessageOrRequestDetailByType() throws Exception {
		// Type 256 opens the message detail and 512 the request detail, each with "&key=" and the
		// key. Any other type, here 1, opens the plain list.
		GreeNotificationListActivity.launch(activity, 256, "m1");
		assertEquals(GreeURL.getMessageDetailView() + "&key=m1", opened());
		GreeNotificationListActivity.launch(activity, 512, "r1");
		assertEquals(GreeURL.getRequestDetailView() + "&key=r1", opened());
		GreeNotificationListActivity.launch(activity, 1, "x1");
		assertEquals(GreeURL.getNotificationListViewDialog() + "&app_id=12345", opened());
	}

	@Test
	public void notificationListOpensFromTheApplicationContext() throws Exception {
		GreeNotificationListActivity.launch(activity.getApplicationContext());
		assertEquals(GreeURL.getNotificationListViewDialog() + "&app_id=12345", opened());
	}

	@Test
	public void notificationListsPagesOpenOnlyWebAddressesOutside() throws Exception {
		GreeNotificationListActivity.launch(activity);
		Activity list = SdkHost.run(shadowOf(activity).getNextStartedActivity());
		// Gets the object the list page registered under "GreeAndroidSDK". openExternalView must
		// carry @JavascriptInterface to be callable from page script.
		Object bridge = shadowOf(MiniStarRun.findWebView(list.getWindow().getDecorView())).getJavascriptInterface("GreeAndroidSDK");
		Method open = bridge.getClass().getMethod("openExternalView", String.class, String.class);
		assertNotNull(open.getAnnotation(JavascriptInterface.class));
		// A tel: address starts nothing, while an http address starts an activity with that
		// address as its data.
		open.invoke(bridge, "tel:123", null);
		assertNull(shadowOf(list).getNextStartedActivity());
		open.invoke(bridge, "http://example.com/", null);
		assertEquals("http://example.com/", shadowOf(list).getNextStartedActivity().getDataString());
	}
}
