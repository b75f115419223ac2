package com.brivarel.engine.base;

/** Receives the tasks that a tasker (1 IO, 2 parser, 3 renderer, 4 page) hands back. */
public interface IEventHandler {
	void handleTask(int tasker, Task task, int operation);
}
