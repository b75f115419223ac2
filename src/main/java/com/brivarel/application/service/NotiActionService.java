package com.brivarel.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(issue 10) placeholder so the tree compiles
public class NotiActionService extends Service {
	public IBinder onBind(Intent intent) {
		return null;
	}
}
