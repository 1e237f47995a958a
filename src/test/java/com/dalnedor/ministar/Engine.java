package com.dalnedor.ministar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dalnedor.ministar.stub.MediaStoreStandIn;
import com.dalnedor.ministar.stub.StandInServer;
import com.norderia.sns.platforms.helper.PlatformsHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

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
		// Keeps the real stream so after() can put it back; otherwise later tests would print into
		// this buffer.
		out = System.out;
		// Auto-flush is on, so each println is in the buffer as soon as it is made.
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

	/**
	 * Starts the app with a PlatformsHelper of its own, so that the platforms are set up again
	 * for this activity rather than for an earlier test's.
	 */
	public static MiniStarActivity startAppWithNewPlatforms() throws Exception {
		// Sets the static platformsHelper field to null. Renaming that field makes
		// getDeclaredField throw NoSuchFieldException.
		Field helper = PlatformsHelper.class.getDeclaredField("platformsHelper");
		helper.setAccessible(true);
		helper.set(null, null);
		return startApp();
	}

	public String printed() {
		return printed.toString();
	}

	public void clear() {
		printed.reset();
	}

	/** How many times text was printed. */
	public int count(String text) {
		// Pattern.quote matches the text literally, not as a regex. Limit -1 keeps trailing empty
		// pieces, so a match at the very end still counts: "a,b," split on "," gives 3 pieces,
		// which is a count of 2.
		return printed().split(Pattern.quote(text), -1).length - 1;
	}

	public boolean await(String text) throws InterruptedException {
		return await(() -> printed().contains(text));
	}

	/** Lets the main looper and other threads run until done, for 5 seconds at most. */
	public static boolean await(BooleanSupplier done) throws InterruptedException {
		// 100 rounds of 50 ms make the 5 seconds. The check comes first, so a condition that is
		// already true returns at once.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// Checked once more, so a condition met during the last sleep still counts.
		return done.getAsBoolean();
	}
}
