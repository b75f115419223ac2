/*
 * Runs queued tasks one at a time on a daemon thread that the constructor starts. addTask inserts
 * by priority and wakes that thread, which takes the head of the queue, skips canceled tasks and
 * hands the rest to process. mCurrent holds the running task so that cancelCurrentTask, called
 * from other threads, can mark it canceled and let onCancel stop what it waits on.
 */
package com.brivarel.engine.base;

/** An ITaskManager with one worker thread that runs its queued tasks in order of priority. */
public abstract class TaskWorker implements ITaskManager, Runnable {
	private final TaskPriorityQueue mQueue = new TaskPriorityQueue();
	private volatile Task mCurrent;

	protected TaskWorker(String name) {
		Thread thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	public void addTask(Task task) {
		synchronized (mQueue) {
			mQueue.addElement(task);
			mQueue.notifyAll();
		}
	}

	public void removeAllTasks() {
		mQueue.removeAllElements();
	}

	public void cancelCurrentTask(Object owner) {
		Task current = mCurrent;
		if (current != null && current.getOwner() == owner) {
			current.cancel();
			onCancel(current);
		}
	}

	/** The running task was canceled: stop what it waits for. */
	protected void onCancel(Task task) {
	}

	protected abstract void process(Task task);

	public void run() {
		while (true) {
			Task task;
			synchronized (mQueue) {
				while (mQueue.isEmpty()) {
					try {
						mQueue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = mQueue.remove(0);
			}
			// A task canceled while still queued is dropped here with no callback.
			if (task.isCanceled())
				continue;
			mCurrent = task;
			try {
				process(task);
			} catch (RuntimeException e) {
				com.brivarel.util.L.e(getClass().getSimpleName(), "task failed: " + task, e);
			} finally {
				mCurrent = null;
			}
		}
	}
}
