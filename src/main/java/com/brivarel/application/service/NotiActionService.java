package com.brivarel.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.brivarel.application.download.DownloadManager;

/**
 * The service a running download's notification starts when tapped (action "download"+id, int
 * extra "downloadID"): it cancels that download.
 */
public class NotiActionService extends Service {
	public IBinder onBind(Intent intent) {
		return null;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("downloadID"))
			DownloadManager.getInstance().cancel(intent.getIntExtra("downloadID", -1));
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
