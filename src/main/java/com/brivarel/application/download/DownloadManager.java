package com.brivarel.application.download;

import android.content.Context;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.util.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

/**
 * Downloads files into Settings.getFileUrl(), each on a thread of its own, with a
 * DownloadNotification per download. The task (data the URL, parameter {icon, title}) gets the
 * notification as its owner, which is told op 27 (data the file name), op 1 (parameter the
 * percent) and op 22 (done, or failed), as tasker 1.
 */
public class DownloadManager {
	private static DownloadManager instance;
	private final Hashtable<Integer, Task> mRunning = new Hashtable<Integer, Task>();
	private int mNextID;

	public static synchronized DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	/** Posts the download's notification and starts the download. */
	public void addTask(final Task task) {
		if (!(task.getData() instanceof String))
			return;
		Context context = ScreenManager.getMainApp().getApplicationContext();
		final int id;
		synchronized (this) {
			id = ++mNextID;
		}
		DownloadNotification notification = new DownloadNotification(context, task, id);
		task.reset();
		task.setOwner(notification);
		mRunning.put(Integer.valueOf(id), task);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					download(task);
				} finally {
					mRunning.remove(Integer.valueOf(id));
				}
				// once out of mRunning a cancel can no longer come in between
				if (!task.isCanceled())
					task.callback(1, 22);
			}
		}, "Download-" + id);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the running download with this id and removes its notification and partial file. The
	 * download's thread stops at its next read (disconnecting would wait for that read anyway).
	 */
	public void cancel(int id) {
		Task task = mRunning.remove(Integer.valueOf(id));
		if (task == null)
			return;
		task.cancel();
		((DownloadNotification) task.getOwner()).cancel();
	}

	/** Leaves the task complete, failed or (stopped early) canceled. */
	private void download(Task task) {
		HttpURLConnection c = null;
		OutputStream out = null;
		try {
			c = IOManager.openConnection((String) task.getData());
			int code = c.getResponseCode();
			if (code >= 400)
				throw new IOException("HTTP " + code);
			String path = c.getURL().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.length() == 0)
				name = "download";
			if (task.isCanceled())
				return;
			task.setData(name);
			task.callback(1, 27);
			long length = c.getContentLength();
			out = File.openOutputStream(File.openFile(Settings.getFileUrl().concat(name)));
			if (out == null)
				throw new IOException("cannot write " + name);
			InputStream in = c.getInputStream();
			byte[] buffer = new byte[4096];
			long done = 0;
			int percent = 0;
			for (int n; (n = in.read(buffer)) != -1;) {
				if (task.isCanceled())
					return;
				out.write(buffer, 0, n);
				done += n;
				if (length > 0 && done * 100 / length != percent) {
					percent = (int) (done * 100 / length);
					task.setParameter(Integer.valueOf(percent));
					task.callback(1, 1);
				}
			}
			if (length > 0 && done < length)
				throw new IOException("connection closed at " + done + " of " + length);
			if (length <= 0) {
				task.setParameter(Integer.valueOf(100));
				task.callback(1, 1);
			}
			out.close();
			out = null;
			task.complete();
		} catch (IOException e) {
			if (task.isCanceled())
				return;
			task.fail(-1, e.getMessage() == null ? e.toString() : e.getMessage());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (c != null)
				c.disconnect();
		}
	}
}
