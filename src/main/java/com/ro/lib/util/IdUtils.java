package com.ro.lib.util;

import java.util.concurrent.atomic.AtomicLong;

public class IdUtils {

	private static final AtomicLong LAST = new AtomicLong();

	private IdUtils() {
	}

	/**
	 * Unique within this process and growing over time: the current millis shifted left by 12
	 * bits, moved past the last id given when they collide.
	 */
	public static long newID() {
		// Allows 4096 ids per millisecond before ids run ahead of the clock.
		long candidate = System.currentTimeMillis() << 12;
		while (true) {
			long last = LAST.get();
			long next = Math.max(candidate, last + 1);
			// Retries when another thread took an id in between.
			if (LAST.compareAndSet(last, next))
				return next;
		}
	}

	/**
	 * The id in upper case base 36.
	 */
	public static String getHumanReadableId(long id) {
		return Long.toString(id, 36).toUpperCase();
	}
}
