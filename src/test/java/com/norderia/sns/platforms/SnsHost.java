package com.norderia.sns.platforms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.stub.StandInServer;
import com.norderia.sns.platforms.helper.PlatformsHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's side of an SNS test: starts the app as MiniStarRun does, with a PlatformsHelper of its
 * own, and keeps what the engine is told.
 */
public class SnsHost {
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream out;
	public Activity activity;

	public void start() throws Exception {
		StandInServer.start();
		Field helper = PlatformsHelper.class.getDeclaredField("platformsHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		out = System.out;
		System.setOut(new PrintStream(engine, true));
		activity = Robolectric.buildActivity(MiniStarActivity.class).setup().get();
	}

	public void stop() {
		System.setOut(out);
	}

	/** Waits until the engine has been told text, and returns all that it was told. */
	public String await(String text) throws InterruptedException {
		return await(text, 1);
	}

	/** Waits until the engine has been told text this many times, and returns all that it was told. */
	public String await(String text, int times) throws InterruptedException {
		for (int i = 0; i < 200 && count(text) < times; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return engine.toString();
	}

	/** How many times the engine has been told text. */
	public int count(String text) {
		return engine.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	/** Waits until a dialog of this type is showing, and returns it. */
	public Dialog await(Class<? extends Dialog> type) throws InterruptedException {
		for (int i = 0; i < 200 && !(type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return ShadowDialog.getLatestDialog();
	}
}
