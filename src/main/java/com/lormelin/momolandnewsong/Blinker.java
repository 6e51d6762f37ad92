/*
 * Runs a given action on the main thread right away and then every half second. It does this by
 * having a wrapper runnable post itself again after each run. start begins the chain only when it
 * is not already running. stop clears the flag and removes the pending post, which ends the chain.
 */
package com.lormelin.momolandnewsong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every half second between start and stop.
 */
public class Blinker {

	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	public Blinker(final Runnable runnable) {
		tick = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				// Each run posts itself again, so ticks continue until stop removes the queued
				// post. Removing that post is the only thing that ends the chain.
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	/**
	 * A second start while running does not add a second chain of ticks.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
