package net.talveren.asdk.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task repeatedly until it reports success. The task runs off the UI thread; the waits
 * between tries are timed on the main looper.
 */
public class Scheduler {
	private static final String TAG = Scheduler.class.getSimpleName();
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	/**
	 * @param delay milliseconds before the first try
	 * @param interval milliseconds between a failed try and the next
	 * @param maxCount most tries in all
	 */
	public static void repeat(final Callable<Boolean> predicate, int delay, final int interval, final int maxCount) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			private int mCount = 0;

			@Override
			public void run() {
				final Runnable next = this;
				sExecutor.execute(new Runnable() {
					@Override
					public void run() {
						boolean done = false;
						try {
							done = Boolean.TRUE.equals(predicate.call());
						} catch (Exception e) {
							GLog.printStackTrace(TAG, e);
						}
						if (!done && ++mCount < maxCount) {
							handler.postDelayed(next, interval);
						}
					}
				});
			}
		}, delay);
	}
}
