package com.brivarel.oobe;

/** Told, on the splash's loader thread, how start-up ended: 0 online, -2 offline, -1 failed. */
public interface IOOBEImpl {
	void loadComplete(int result);
}
