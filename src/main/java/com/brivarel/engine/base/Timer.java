package com.brivarel.engine.base;

/**
 * A one-shot timer: started on creation, it calls the listener's doTimeout after the delay. The
 * parameter tells the listener's timers apart; the listener compares the timer itself.
 */
public class Timer implements Runnable {
	private final ITimer mListener;

	public Timer(long delay, ITimer listener, Object param) {
		mListener = listener;
		TimerManager.schedule(this, delay);
	}

	public void run() {
		mListener.doTimeout(this);
	}
}
