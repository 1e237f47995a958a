/*
 * Checks that GreeScheduler.repeat stops a repeating task in two ways: when a run returns true,
 * and after a maximum count, where a run that throws counts as one that returned false. Each test
 * counts runs in the shared counter and reads it once the future is done.
 */
package jp.talveren.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GreeSchedulerTest {
	private final AtomicInteger runs = new AtomicInteger();

	/** Waits for the repetition to stop, then a while longer to see that no run follows. */
	private int runsWhenStopped(ScheduledFuture<?> future) throws InterruptedException {
		// Polls up to 200 times at 10 ms each, about two seconds, before the assertion below
		// fails.
		for (int i = 0; i < 200 && !future.isDone(); i++) {
			Thread.sleep(10);
		}
		assertTrue(future.isDone());
		// The extra 100 ms lets any run scheduled after the stop show up in the count.
		Thread.sleep(100);
		return runs.get();
	}

	@Test
	public void stopsWhenTheTaskReturnsTrue() throws Exception {
		ScheduledFuture<?> future = GreeScheduler.repeat(new Callable<Boolean>() {
			public Boolean call() {
				return runs.incrementAndGet() == 3;
			}
		}, 0, 10);
		assertEquals(3, runsWhenStopped(future));
	}

	@Test
	public void stopsAfterMaxCountAndCountsAThrowingRunAsFalse() throws Exception {
		ScheduledFuture<?> future = GreeScheduler.repeat(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				runs.incrementAndGet();
				throw new Exception("failed run");
			}
		}, 0, 10, 4);
		assertEquals(4, runsWhenStopped(future));
	}
}
