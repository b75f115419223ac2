package com.brivarel.engine.base;

import java.util.Vector;

/** Tasks kept in order of priority, highest first; equal priorities keep their arrival order. */
public class TaskPriorityQueue extends Vector<Task> {
	public synchronized void addElement(Task task) {
		int i = size();
		while (i > 0 && elementAt(i - 1).getPriority() < task.getPriority()) {
			i--;
		}
		insertElementAt(task, i);
	}
}
