package com.brivarel.engine.render.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A component that changes over time. submit(period, frames) calls step() and repaints every
 * period milliseconds on the main thread, frames times (-1 for as long as isRunning() holds), then
 * onComplete().
 */
public abstract class Animation extends Component {
	private static Handler sHandler;
	private int mPeriod;
	private int mFrames;
	private boolean mSubmitted;
	private final Runnable mTick = new Runnable() {
		public void run() {
			tick();
		}
	};

	private static Handler handler() {
		if (sHandler == null)
			sHandler = new Handler(Looper.getMainLooper());
		return sHandler;
	}

	public void submit(int period, int frames) {
		mPeriod = period;
		mFrames = frames;
		mSubmitted = true;
		handler().removeCallbacks(mTick);
		handler().postDelayed(mTick, period);
	}

	private void tick() {
		if (!mSubmitted)
			return;
		if (isRunning()) {
			step();
			repaint();
			if (mFrames < 0 || --mFrames > 0) {
				handler().postDelayed(mTick, mPeriod);
				return;
			}
		}
		stop();
		onComplete();
	}

	public void stop() {
		mSubmitted = false;
		handler().removeCallbacks(mTick);
	}

	public void release() {
		stop();
		super.release();
	}

	public abstract boolean isRunning();

	public abstract boolean step();

	public abstract void onComplete();
}
