package com.brivarel.util;

import com.brivarel.engine.base.IMemoryHandler;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 内存不足时的回收入口: 注册的处理者各自释放内存, 然后 System.gc().
 */
public class OOM {
	private static final CopyOnWriteArrayList<IMemoryHandler> sHandlers = new CopyOnWriteArrayList<IMemoryHandler>();

	/** Registers a handler; registering the same one twice keeps one entry. */
	public static void init(IMemoryHandler handler) {
		if (handler != null) {
			sHandlers.addIfAbsent(handler);
		}
	}

	/**
	 * Asks every registered handler to free memory, then runs the collector.
	 *
	 * @return true when any handler released something
	 */
	public static boolean collectMemory() {
		boolean freed = false;
		for (IMemoryHandler handler : sHandlers) {
			if (handler.collectMemory()) {
				freed = true;
			}
		}
		System.gc();
		return freed;
	}
}
