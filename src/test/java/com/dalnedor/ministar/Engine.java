package com.dalnedor.ministar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dalnedor.ministar.stub.MediaStoreStandIn;
import com.dalnedor.ministar.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the native engine stand-in prints, captured from System.out while a test runs, and the
 * app started on a device with its SD card and media store.
 */
public class Engine extends ExternalResource {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private PrintStream out;

	@Override
	protected void before() {
		out = System.out;
		System.setOut(new PrintStream(printed, true));
	}

	@Override
	protected void after() {
		System.setOut(out);
	}

	public static MiniStarActivity startApp() throws Exception {
		StandInServer.start();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(MiniStarActivity.class).setup().get();
	}

	public String printed() {
		return printed.toString();
	}

	public void clear() {
		printed.reset();
	}

	public boolean await(String text) throws InterruptedException {
		return await(() -> printed().contains(text));
	}

	/** Lets the main looper and other threads run until done, for 5 seconds at most. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return done.getAsBoolean();
	}
}
