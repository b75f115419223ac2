package com.brivarel.engine.base;

/** Frees what it can when memory runs short; true when something was released. */
public interface IMemoryHandler {
	boolean collectMemory();
}
