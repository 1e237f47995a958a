package jp.talveren.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.MiniStarRun;
import com.dalnedor.ministar.stub.StandInServer;
import com.dalnedor.ministar.stub.TalverenStandIn;

import jp.talveren.android.sdk.api.Gree;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the SDK's screens: starts the app, signs in through the sign-in path,
 * and runs the activities and services that the app started, as Android would.
 */
public final class SdkHost {
	private SdkHost() {
	}

	public static Activity start() throws Exception {
		// The server is started before the activity is built and set up.
		StandInServer.start();
		// setup takes the activity through create, start and resume, as a launch would.
		Activity activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		MiniStarRun.settle();
		return activity;
	}

	/**
	 * Signs in as the account file's user, declining the single sign-on search, and lets the welcome
	 * that follows a second later go by.
	 */
	public static void signIn(Activity activity, Gree.AuthListener listener) throws Exception {
		Gree.authorize(activity, listener);
		MiniStarRun.settle();
		MiniStarRun.navigate("greeapp://checksso_no");
		MiniStarRun.settle();
		MiniStarRun.navigate(activity.getString(R.string.oauth_callback_url) + "?oauth_verifier=" + TalverenStandIn.account().getString("id"));
		// Waits for the welcome activity and takes it off the queue, so the caller sees only the
		// activities it starts itself.
		MiniStarRun.settleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		shadowOf(activity).getNextStartedActivity();
	}

	/** Installs an app of the platform that the account file lists for single sign-on. */
	public static void installPlatformApp(Activity activity, int versionCode) {
		PackageInfo app = new PackageInfo();
		app.packageName = "jp.talveren.android.app";
		app.versionCode = versionCode;
		app.applicationInfo = new ApplicationInfo();
		app.applicationInfo.packageName = app.packageName;
		shadowOf(activity.getPackageManager()).installPackage(app);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.packageName;
		launcher.activityInfo.name = app.packageName + ".Start";
		// Without this launcher entry, a launcher intent for the package finds nothing, even with
		// the package installed.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), launcher);
	}

	public static Activity run(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity started = Robolectric.buildActivity(type, intent).setup().get();
		MiniStarRun.settle();
		return started;
	}

	/** Runs the services that the app started, each to the end of its work. */
	public static void runServices() throws Exception {
		Intent intent;
		// Loops until the queue is empty, so services started by other services also run.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// Delivers the intent as start id 1 with no flags, then waits for the service to call
			// stopSelf.
			Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
			MiniStarRun.settleUntil(() -> shadowOf(service).isStoppedBySelf());
			MiniStarRun.settle();
		}
	}

	public static String loadedUrl(View root) {
		// The root must contain a WebView.
		return shadowOf(MiniStarRun.findWebView(root)).getLastLoadedUrl();
	}
}
