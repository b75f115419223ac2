/*
 * Receives a Timer's expiry; doTimeout runs on the main thread.
 */
package com.brivarel.engine.base;

public interface ITimer {
	void doTimeout(Timer timer);
}
