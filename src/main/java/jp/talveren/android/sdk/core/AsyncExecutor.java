package jp.talveren.android.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a task on a shared thread pool and delivers the result, on the calling looper thread when there is one.
 */
public abstract class AsyncExecutor<Params, Result> {

	private static final String TAG = "AsyncExecutor";

	private static final String ERROR_MSG = "An error occured while executing a request";

	private static final int MIN_THREADS = 1; // number of core threads

	private static final int MAX_THREADS = 128;// maximum number of threads

	private static final long THREAD_LIFETIME = 1; // seconds

	/**
	 * The queue holds no task, so each task that finds no idle thread gets a new one, up to
	 * MAX_THREADS; tasks run side by side.
	 */
	private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(MIN_THREADS, MAX_THREADS, THREAD_LIFETIME, TimeUnit.SECONDS,
			new SynchronousQueue<Runnable>());

	private Callable<Result> mWorker = new Callable<Result>() {
		public Result call() throws Exception {
			// set the priority inside call() so the pool thread runs the task at background priority
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			return doInBackground(mParams);
		}
	};

	private Params mParams;

	private Handler mHandler;

	private FutureTask<Result> mFuture = new FutureTask<Result>(mWorker) {
		@Override
		protected void done() {
			Result result = null;
			try {
				result = get();
			} catch (InterruptedException e) {
				Log.w(TAG, e);
			} catch (ExecutionException e) {
				// A failure in doInBackground is rethrown on the pool thread from done(), so
				// onPostExecute is not called for it.
				throw new RuntimeException(ERROR_MSG, e.getCause());
			} catch (Throwable t) {
				throw new RuntimeException(ERROR_MSG, t);
			}

			if (mHandler == null) {
				onPostExecute(result);
			} else {
				final Result tmp = result;
				mHandler.post(new Runnable() {
					public void run() {
						onPostExecute(tmp);
					}
				});
			}
		}
	};

	protected abstract Result doInBackground(Params request);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	/**
	 * Creates the Handler before onPreExecute so the result is posted back to this looper thread;
	 * without a looper, onPostExecute runs on the pool thread instead.
	 */
	public void execute(Params request) {

		if (Looper.myLooper() != null) {
			mHandler = new Handler();
		}
		onPreExecute();

		mParams = request;
		// One FutureTask per instance, so a second execute() call on the same object will not run
		// doInBackground again. It is executed, not submitted, so what done() rethrows reaches
		// the pool thread instead of a wrapping future.
		sExecutor.execute(mFuture);
	}

	public Result syncExecute(Params request) {

		onPreExecute();

		mParams = request;

		// Submits the bare Callable, not mFuture, so done() and onPostExecute are never invoked
		// for synchronous calls.
		Future<Result> future = sExecutor.submit(mWorker);

		Result result = null;
		try {
			result = future.get();
		} catch (InterruptedException e) {
			Log.w(TAG, e);
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new RuntimeException(ERROR_MSG, e.getCause());
		} catch (Throwable t) {
			throw new RuntimeException(ERROR_MSG, t);
		}

		return result;
	}

	/**
	 * Blocks until the task started by execute() finishes; before execute() it waits indefinitely.
	 */
	public Result get() throws InterruptedException, ExecutionException {
		return mFuture.get();
	}
}
