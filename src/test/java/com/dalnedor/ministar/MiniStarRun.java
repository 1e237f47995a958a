/*
 * Drives the app from the -Dcalls system property, the way the native engine would. run sets up
 * the device (server, media store, camera, SD card, device id), builds the activity, waits for it
 * to settle and records what the screen shows. It then splits the property on semicolons and sends
 * each entry either to web, which hands a URL to the newest dialog's WebView client, or to call,
 * which finds a class and method by reflection and invokes it. After each step, settle drains the
 * main looper and the AsyncTask pool. showScreen then prints only what changed since the last
 * print, by comparing against the last* fields and the notification count. call also answers
 * started-for-result activities and fires pending alarms.
 */
package com.dalnedor.ministar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.dalnedor.ministar.stub.DeviceCameraStandIn;
import com.dalnedor.ministar.stub.MediaStoreStandIn;
import com.dalnedor.ministar.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The host's part of a start: builds MiniStarActivity, starts the stand-in server and makes each
 * call in -Dcalls the way the native engine would, printing what comes back and what the screen
 * shows.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniStarRun {
	/**
	 * Last dialog, toast and views text printed, and how many notifications were already printed;
	 * showScreen compares against these so each change is printed once.
	 */
	private Activity activity;
	private Dialog lastDialog;
	private Toast lastToast;
	private String lastViews;
	private int notifications = 0;

	@Test
	public void run() throws Exception {
		StandInServer.start();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		DeviceCameraStandIn.register(RuntimeEnvironment.getApplication());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A fixed device id, so a call that reads the phone identity gets the same answer on every
		// run.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("000000000000000");
		// With false, decoding bytes that are not a valid image gives no bitmap rather than a
		// made-up one.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
		// The baseline is taken only after start-up settles, so the first showScreen prints what
		// the calls bring, not the start screen.
		settle();
		lastDialog = ShadowDialog.getLatestDialog();
		lastToast = ShadowToast.getLatestToast();
		lastViews = views();
		for (String call : System.getProperty("calls", "").split(";")) {
			if (!call.isBlank()) {
				System.out.println("> " + call.trim());
				// The first word is the name and the rest are text arguments; there is no quoting,
				// so an argument cannot hold a space.
				String[] words = call.trim().split("\\s+");
				if (words[0].equals("web")) {
					web(words[1]);
				} else {
					call(words);
				}
			}
		}
	}

	/**
	 * The class is everything before the last dot, and a name without a dot is looked up on
	 * JNIUtilities. Example: "GameHelperJNIUtilities.openCamera" gives that class and openCamera.
	 * "getVersion" gives dot -1, so substring(0) keeps the whole name.
	 */
	private void call(String[] words) throws Exception {
		String name = words[0];
		int dot = name.lastIndexOf('.');
		Class<?> cls = findClass(dot < 0 ? "JNIUtilities" : name.substring(0, dot));
		String methodName = name.substring(dot + 1);
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		Method method = findMethod(cls, methodName, args.length);
		// Context parameters take the activity and use no word, while the others take words in
		// order. Example: (Context, String, int) with words "a 3" gets activity, "a", 3.
		// findMethod already matched the word count to the non-Context parameters.
		Object[] values = new Object[method.getParameterCount()];
		int next = 0;
		for (int i = 0; i < values.length; i++) {
			Class<?> type = method.getParameterTypes()[i];
			values[i] = Context.class.isAssignableFrom(type) ? activity : convert(args[next++], type);
		}
		// An instance method runs on the object returned by the class's static no-argument
		// accessor.
		Object target = Modifier.isStatic(method.getModifiers()) ? null : accessor(cls).invoke(null);
		Object result = method.invoke(target, values);
		// Settling first lets posted work run before the result and screen are printed. Only
		// non-void results are printed, as "= value".
		settle();
		if (method.getReturnType() != void.class) {
			System.out.println("= " + result);
		}
		// The screen is printed first for what the call showed. Then activities started for a
		// result are answered and alarms are fired, and each of those prints its own changes.
		showScreen();
		deliverResults();
		passTime();
	}

	private void web(String url) throws Exception {
		navigate(url);
		settle();
		showScreen();
	}

	/** Hands url to the WebView client of the latest dialog with a WebView, as the page's navigation would. */
	public static void navigate(String url) {
		WebView view = null;
		for (int i = ShadowDialog.getShownDialogs().size() - 1; view == null; i--) {
			view = findWebView(ShadowDialog.getShownDialogs().get(i).getWindow().getDecorView());
		}
		WebViewClient client = shadowOf(view).getWebViewClient();
		// If the client does not take the URL, its start and finish callbacks are called as a real
		// load would call them, but nothing is loaded.
		if (!client.shouldOverrideUrlLoading(view, url)) {
			client.onPageStarted(view, url, null);
			client.onPageFinished(view, url);
		}
	}

	/**
	 * Depth-first in child order; the first WebView found wins, and a leaf that is not a WebView
	 * gives null.
	 */
	public static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Walks each classpath root that has a com/norderia folder, looking for simpleName.class, and
	 * the first match wins. This works on directory roots, since Paths.get needs a file-system
	 * URI.
	 */
	private static Class<?> findClass(String simpleName) throws Exception {
		for (URL root : Collections.list(MiniStarActivity.class.getClassLoader().getResources("com/norderia"))) {
			try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
				Optional<Path> found = files.filter(p -> p.getFileName().toString().equals(simpleName + ".class")).findFirst();
				if (found.isPresent()) {
					// The root is .../com/norderia, so its grandparent is the classpath root.
					// Example: com/norderia/jni/JNIUtilities.class becomes
					// com.norderia.jni.JNIUtilities.
					String relative = Paths.get(root.toURI()).getParent().getParent().relativize(found.get()).toString();
					return Class.forName(relative.replace(File.separatorChar, '.').replaceAll("\\.class$", ""));
				}
			}
		}
		throw new IllegalArgumentException("no class " + simpleName);
	}

	/**
	 * Matches public methods, inherited ones included, by name and by their count of non-Context
	 * parameters. getMethods has no set order, so among overloads with the same count any one may
	 * be picked.
	 */
	private static Method findMethod(Class<?> cls, String name, int argCount) {
		for (Method method : cls.getMethods()) {
			long textArgs = Arrays.stream(method.getParameterTypes())
					.filter(t -> !Context.class.isAssignableFrom(t)).count();
			if (method.getName().equals(name) && textArgs == argCount) {
				return method;
			}
		}
		throw new IllegalArgumentException("no method " + cls.getSimpleName() + "." + name + " with " + argCount + " arguments");
	}

	/**
	 * The first public static no-argument method whose return type is exactly cls, such as a
	 * shared-instance getter.
	 */
	private static Method accessor(Class<?> cls) {
		for (Method method : cls.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0
					&& method.getReturnType() == cls) {
				return method;
			}
		}
		throw new IllegalArgumentException("no static accessor in " + cls.getSimpleName());
	}

	/**
	 * Primitive and wrapper types are parsed with valueOf; any other type gets the text itself.
	 * Bad numbers throw NumberFormatException. Boolean.valueOf gives true only for "true",
	 * ignoring case.
	 */
	private static Object convert(String text, Class<?> type) {
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		}
		return text;
	}

	/** Lets the main looper and background work run until nothing has happened for a while. */
	public static void settle() throws InterruptedException {
		// quiet counts passes in a row that found the main looper idle and no active pool threads.
		// Ten such passes (about half a second) end the wait, and 400 passes (about 20 s) cap it.
		// Busy is sampled before idle(), so the pass that drains the looper counts as busy.
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 10; i++) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
					|| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			shadowOf(Looper.getMainLooper()).idle();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(50);
		}
	}

	/** Lets the main looper run until done holds, for ten seconds at most. */
	public static void settleUntil(BooleanSupplier done) throws InterruptedException {
		// Unlike Engine.await it returns nothing, so the caller must check done itself afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	private void showScreen() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs and toasts are compared by identity, so a new one with the same text is still
		// printed. An AlertDialog prints its message; any other dialog prints its class name.
		if (dialog != null && dialog != lastDialog) {
			lastDialog = dialog;
			CharSequence message = dialog instanceof android.app.AlertDialog
					? shadowOf((android.app.AlertDialog) dialog).getMessage() : null;
			System.out.println("dialog: " + (message != null ? message : dialog.getClass().getName()));
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast) {
			lastToast = toast;
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent started;
		// getNextStartedActivity removes each intent it returns, so every started activity is
		// printed once.
		while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
			System.out.println("intent: " + started.toUri(0));
		}
		List<Notification> posted = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
		// notifications holds how many were already printed, so only newly posted ones are shown.
		for (; notifications < posted.size(); notifications++) {
			System.out.println("notification: " + posted.get(notifications).extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		String views = views();
		if (!views.equals(lastViews)) {
			lastViews = views;
			System.out.println("views: " + views);
		}
	}

	/** The views that the app put into its content view: their class, whether shown, and their gravity. */
	private String views() {
		// The content view is a FrameLayout, so each child's params are cast to
		// FrameLayout.LayoutParams. Example: a shown child at Gravity.BOTTOM adds "<SimpleName>
		// shown gravity 80; ".
		ViewGroup content = activity.findViewById(android.R.id.content);
		StringBuilder views = new StringBuilder();
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			views.append(child.getClass().getSimpleName()).append(child.getVisibility() == View.VISIBLE ? " shown" : " hidden")
					.append(" gravity ").append(((FrameLayout.LayoutParams) child.getLayoutParams()).gravity).append("; ");
		}
		return views.length() == 0 ? "none" : views.toString();
	}

	/** Lets the time pass until each alarm that the app set goes off, as the device would. */
	private void passTime() throws Exception {
		// The wait is measured from the wall clock and printed in whole minutes; an alarm two
		// hours ahead prints "after 120 min". Idling the looper for that long moves Robolectric's
		// clock forward before the alarm fires. Settling and showScreen after each alarm print
		// what it posted.
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarms.peekNextScheduledAlarm()) != null) {
			long wait = Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis());
			System.out.println("alarm: after " + wait / 60000 + " min");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
			alarms.fireAlarm(alarm);
			settle();
			showScreen();
		}
	}

	/** Runs each activity that the call started for a result, as Android would, and hands the result back. */
	@SuppressWarnings("unchecked")
	private void deliverResults() throws Exception {
		// A negative request code is skipped, since Android treats it as a plain start with no
		// result. A chooser is unwrapped to its inner intent to find the activity, but the result
		// is delivered for the original intent so it matches the request.
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (started.requestCode < 0) {
				continue;
			}
			Intent intent = Intent.ACTION_CHOOSER.equals(started.intent.getAction())
					? (Intent) started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
			ResolveInfo found = activity.getPackageManager().resolveActivity(intent, 0);
			if (found == null) {
				System.out.println("no activity answers " + intent);
				continue;
			}
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.activityInfo.name);
			// The answering activity gets a copy of the intent and is set up through resume. Its
			// result code and intent, as it set them, are handed back to the app.
			Activity answering = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
			settle();
			shadowOf(activity).receiveResult(started.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
			settle();
			showScreen();
		}
	}
}
