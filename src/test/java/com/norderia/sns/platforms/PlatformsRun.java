package com.norderia.sns.platforms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalnedor.ministar.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * Starts the app as a fresh process would, with a new PlatformsHelper, on a device that decodes no
 * picture from a file that is none; an activity started for a result is run and answers as on
 * Android.
 */
public abstract class PlatformsRun {
	@Rule
	public Engine engine = new Engine();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Activity activity;
	private String account;

	@Before
	public void startApp() throws Exception {
		// Read before any test changes it, so restoreAccount can put back the file the run started
		// with.
		account = System.getProperty("sns.account");
		// With invalid image data refused, decoding a path that holds no picture gives null
		// instead of a stub bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		activity = Engine.startAppWithNewPlatforms();
	}

	@After
	public void restoreAccount() {
		// System.setProperty rejects null, so sns.account must be set before the run starts.
		System.setProperty("sns.account", account);
	}

	protected void useAccountFile(String json) throws Exception {
		// TemporaryFolder.newFile fails if the name exists, so call useAccountFile at most once
		// per test.
		File file = folder.newFile("account.json");
		Files.write(file.toPath(), json.getBytes("UTF-8"));
		System.setProperty("sns.account", file.getPath());
	}

	/** The first line that the engine printed starting with head, once it has. */
	protected String await(String head) throws Exception {
		// Every poll first answers any activity started for a result, because a platform waiting
		// on sign-in never prints the line otherwise. On failure the message is all printed
		// output.
		assertTrue(engine.printed(), Engine.await(() -> {
			answerStartedActivity();
			return line(head) != null;
		}));
		return line(head);
	}

	private String line(String head) {
		for (String line : engine.printed().split("\n")) {
			if (line.startsWith(head)) {
				return line;
			}
		}
		return null;
	}

	private void answerStartedActivity() {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (started != null) {
			try {
				// The answering activity is loaded from the intent's class name, and an unknown
				// class fails the test.
				Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
				// setup runs the activity's lifecycle so it has set its result before the result
				// is read.
				Activity answering = Robolectric.buildActivity(cls, started.intent).setup().get();
				shadowOf(activity).receiveResult(started.intent, shadowOf(answering).getResultCode(), shadowOf(answering).getResultIntent());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}
}
