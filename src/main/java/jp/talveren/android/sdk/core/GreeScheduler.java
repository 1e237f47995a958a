package jp.talveren.android.sdk.core;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Repeats tasks on a background thread until a task returns TRUE or has run maxCount times. A task
 * that throws counts as a run that returned false.
 */
public final class GreeScheduler {
	private static final String TAG = "GreeScheduler";

	/**
	 * One thread runs every task from every caller, one at a time, so a slow task delays the
	 * others. As a daemon thread, it does not keep the process alive.
	 */
	private static final ScheduledExecutorService sExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});

	private GreeScheduler() {
	}

	/**
	 * Repeats the task until it returns TRUE, with no limit on the number of runs.
	 */
	public static ScheduledFuture<?> repeat(Callable<Boolean> task, long initialDelayMs, long periodMs) {
		return repeat(task, initialDelayMs, periodMs, 0);
	}

	/**
	 * Repeats the task until it returns TRUE or has run maxCount times; 0 means no limit.
	 */
	public static ScheduledFuture<?> repeat(Callable<Boolean> task, long initialDelayMs, long periodMs, int maxCount) {
		Repetition repetition = new Repetition(task, maxCount);
		// run is synchronized on the same object, so a first run with no initial delay waits here
		// until mFuture is set. Otherwise it could call cancel on null.
		synchronized (repetition) {
			// Fixed delay means periodMs counts from the end of one run to the start of the next.
			repetition.mFuture = sExecutor.scheduleWithFixedDelay(repetition, initialDelayMs, periodMs, TimeUnit.MILLISECONDS);
			return repetition.mFuture;
		}
	}

	private static final class Repetition implements Runnable {
		private final Callable<Boolean> mTask;
		private final int mMaxCount;
		private int mCount = 0;
		private ScheduledFuture<?> mFuture;

		Repetition(Callable<Boolean> task, int maxCount) {
			mTask = task;
			mMaxCount = maxCount;
		}

		public synchronized void run() {
			boolean done;
			try {
				// A null result counts as not done.
				done = Boolean.TRUE.equals(mTask.call());
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				done = false;
			}
			mCount++;
			// With maxCount 3, the task is cancelled after its third run. cancel(false) lets the
			// current run finish.
			if (done || (mMaxCount > 0 && mCount >= mMaxCount)) {
				mFuture.cancel(false);
			}
		}
	}
}
