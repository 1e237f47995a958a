/*
 * Pays through the shared IVGMM and checks both outcomes. Without setNextOrderPaid, the engine
 * gets PAY_FAILED and a "not paid" message shows. With the order marked paid and a uuid set on
 * Network, the engine gets PAY_SUCCEED and StandInServer records a post carrying user, game, item,
 * status and uuid. start swaps System.out for a buffer and restore puts it back, so the printed
 * engine lines can be searched.
 */
package com.norderia.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dalnedor.ministar.MiniStarActivity;
import com.dalnedor.ministar.stub.StandInServer;
import com.norderia.network.Network;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import mm.vending.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IVGMMTest {
	private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
	private PrintStream out;

	@Before
	public void start() throws Exception {
		StandInServer.start();
		out = System.out;
		System.setOut(new PrintStream(engine, true));
		Robolectric.buildActivity(MiniStarActivity.class).setup();
	}

	@After
	public void restore() {
		System.setOut(out);
	}

	/**
	 * Waits up to 100 × 50 ms, about 5 seconds, idling the main looper until any
	 * handlePurchaseResponse line appears. It does not fail on timeout; the assertions that follow
	 * do.
	 */
	private void pay() throws InterruptedException {
		IVGMM.sharedIVGMM().payFromMM("30000812", "42");
		for (int i = 0; i < 100 && !engine.toString().contains("handlePurchaseResponse"); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void unpaidOrderReachesEngineAsFailureAndShowsMessage() throws Exception {
		pay();
		assertTrue(engine.toString().contains("handlePurchaseResponse " + IVGMM.PAY_FAILED));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("not paid"));
	}

	@Test
	public void paidOrderIsPostedWithUuidThenReachesEngine() throws Exception {
		Network.sharedNetwork().initNetwork("uuid-7");
		Purchase.setNextOrderPaid(true);
		// mmPosts may already hold posts from earlier tests, so the count is taken first and the
		// new post is read at that index.
		int before = StandInServer.mmPosts.size();
		pay();
		assertTrue(engine.toString().contains("handlePurchaseResponse " + IVGMM.PAY_SUCCEED));
		Map<String, String> post = StandInServer.mmPosts.get(before);
		assertEquals("42", post.get("uid"));
		assertEquals("gameid-placeholder", post.get("gid"));
		assertEquals("30000812", post.get("itemid"));
		assertEquals("PURCHASED", post.get("status"));
		assertEquals("uuid-7", post.get("uuid"));
		// After a paid order a dialog is still shown, and it must be showing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
