package com.brivarel.application.download;

import com.brivarel.engine.base.Task;

// TODO(issue 10) placeholder so the tree compiles
public class DownloadManager {
	private static DownloadManager instance;

	public static synchronized DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	public void addTask(Task task) {
	}
}
