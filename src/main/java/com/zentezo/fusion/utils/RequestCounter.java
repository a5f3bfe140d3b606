/*
 * A process-wide request number sequence starting at 1, plus a volatile label slot.
 */
package com.zentezo.fusion.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The request id sequence that the public calls return and their results carry in arg1.
 */
public class RequestCounter {
	private static final AtomicInteger counter = new AtomicInteger();
	/**
	 * volatile, so a label set on one thread is seen by reads on other threads.
	 */
	private static volatile String label;

	public static int incrementCounter() {
		// incrementAndGet is atomic, so concurrent callers each get a distinct number; the first
		// call gives 1.
		return counter.incrementAndGet();
	}

	public static int getCounter() {
		return counter.get();
	}

	/** Marks the current request, e.g. with the access token it produced. */
	public static void setLabel(String value) {
		label = value;
	}
}
