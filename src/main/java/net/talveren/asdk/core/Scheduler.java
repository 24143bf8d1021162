package net.talveren.asdk.core;

import java.util.concurrent.Callable;

/** Runs a task repeatedly until it reports success. */
public class Scheduler {
	public static void repeat(Callable<Boolean> predicate, int delay, int interval, int maxCount) {
		throw new UnsupportedOperationException("issue 9");
	}
}
