package com.brivarel.application.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.IOManager;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.shop8228.entry.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Push notifications: every Settings.getNotificationTime() ms (on the main looper's clock) the
 * list at Settings.getNotificationUrl() is fetched through IOManager, with the app's headers. Each
 * line "title|URL" becomes a status-bar notification whose tap opens Main on that URL.
 */
public class ServiceManager implements IEventHandler, Runnable {
	/** The Intent extra that carries a pushed page's URL to Main. */
	public static final String EXTRA_URL = "pushUrl";
	private static ServiceManager instance;
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mNextID = 1000;

	private ServiceManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized ServiceManager getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceManager(context);
			instance.mHandler.postDelayed(instance, Settings.getNotificationTime());
		}
		return instance;
	}

	/** One poll; the next one is due a polling time later. */
	public void run() {
		mHandler.postDelayed(this, Settings.getNotificationTime());
		Task task = new Task(null, Settings.getNotificationUrl(), "GET", null, this);
		IOManager.getInstance().addTask(task);
	}

	public void handleTask(int tasker, Task task, int operation) {
		if (operation != 22 || !task.isComplete())
			return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) task.getData(), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				int bar = line.indexOf('|');
				if (bar > 0 && bar < line.length() - 1)
					notify(line.substring(0, bar).trim(), line.substring(bar + 1).trim());
			}
		} catch (Exception e) {
		}
	}

	private void notify(String title, String url) {
		int id;
		synchronized (this) {
			id = ++mNextID;
		}
		Intent intent = new Intent(mContext, Main.class);
		intent.putExtra(EXTRA_URL, url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(Settings.shopTitle)
				.setContentText(title)
				.setTicker(title)
				.setAutoCancel(true)
				// the request code keeps each notification's URL apart
				.setContentIntent(PendingIntent.getActivity(mContext, id, intent, 0))
				.build();
		((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}
}
