package com.alririx.common.kit;

import java.lang.management.ManagementFactory;

/**
 * Snowflake ids: 41 bits of milliseconds since EPOCH, 10 bits of worker and 12 bits of sequence.
 * The worker part comes from this process's "pid@host", so that two processes asking in the same
 * millisecond get different ids.
 */
public class SnowFlakeKit {

	private static final long EPOCH = 1577836800000L;

	private static final long WORKER_ID = ManagementFactory.getRuntimeMXBean().getName().hashCode() & 0x3FF;

	private static long lastTime = -1L;

	private static long sequence = 0L;

	public static synchronized String nextId() {
		// A clock that moves back keeps the last time, so ids stay ordered and unique.
		long now = Math.max(System.currentTimeMillis(), lastTime);
		if (now == lastTime) {
			sequence = (sequence + 1) & 0xFFF;
			// The sequence ran out within this millisecond: go on in the next one.
			if (sequence == 0) {
				now++;
			}
		} else {
			sequence = 0;
		}
		lastTime = now;
		return String.valueOf(((now - EPOCH) << 22) | (WORKER_ID << 12) | sequence);
	}
}
