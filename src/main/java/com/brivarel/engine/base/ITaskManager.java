package com.brivarel.engine.base;

/** A worker that runs tasks one at a time from its queue. */
public interface ITaskManager {
	void addTask(Task task);

	void removeAllTasks();

	/** Cancels the running task when it belongs to the given owner. */
	void cancelCurrentTask(Object owner);
}
