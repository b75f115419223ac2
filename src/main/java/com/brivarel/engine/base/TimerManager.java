/*
 * Posts Timers to a Handler on the main looper, made on first use, so each doTimeout runs on the
 * main thread after its delay.
 */
package com.brivarel.engine.base;

import android.os.Handler;
import android.os.Looper;

/** Runs timers on the main thread's clock. */
public class TimerManager {
	private static Handler mHandler;

	public static void init() {
		if (mHandler == null) {
			mHandler = new Handler(Looper.getMainLooper());
		}
	}

	static void schedule(final Timer timer, long delay) {
		init();
		mHandler.postDelayed(timer, delay);
	}
}
