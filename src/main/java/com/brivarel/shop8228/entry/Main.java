package com.brivarel.shop8228.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.brivarel.application.page.PageManager;
import com.brivarel.application.service.ServiceManager;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.oobe.IOOBEImpl;
import com.brivarel.oobe.OOBE;
import com.brivarel.platform.Settings;

/**
 * The launcher activity: it shows the splash, which starts the app's parts and reports back here;
 * then the home page loads. Keys go to the screen on top.
 */
public class Main extends Activity implements IOOBEImpl {
	private static Main instance;
	private Handler mHandler;
	/** A pushed page to open instead of the home page (from a push notification's tap). */
	private String mPushUrl;

	public static Main getInstance() {
		return instance;
	}

	/** The main thread's handler, whose messages ScreenManager handles. */
	public Handler getHandler() {
		return mHandler;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mHandler = new Handler(Looper.getMainLooper(), ScreenManager.getInstance());
		Settings.initShopInfo();
		mPushUrl = getIntent().getStringExtra(ServiceManager.EXTRA_URL);
		ScreenManager.init(this, getApplicationContext(), new OOBE(this, this, true));
	}

	/**
	 * 0 online and -2 offline load the home page (offline its download fails); -1 ends the app.
	 * Once the activity is finishing (back on the splash), nothing more starts.
	 */
	public void loadComplete(int result) {
		if (isFinishing())
			return;
		if (result == -1) {
			ScreenManager.postMessage(ScreenManager.EXIT_PROGRAM);
			return;
		}
		String pushUrl = mPushUrl;
		mPushUrl = null;
		if (pushUrl != null) {
			openPushed(pushUrl);
			return;
		}
		PageManager.getInstance().load("http://" + Settings.getDomain() + "/", "GET", null, true, true);
	}

	/** A push notification tapped while the app runs. */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String url = intent.getStringExtra(ServiceManager.EXTRA_URL);
		if (url != null && PageManager.getInstance() == null)
			mPushUrl = url;
		else if (url != null)
			openPushed(url);
	}

	/** The loading screen (OOBE in notification mode) shows until the pushed page is shown. */
	private void openPushed(String url) {
		ScreenManager.postMessage(ScreenManager.POPUP_NOTIFICATION);
		PageManager.getInstance().load(url, "GET", null, true, false);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return onKey(12, keyCode) || super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(13, keyCode) || super.onKeyUp(keyCode, event);
	}

	/** Page screens take every key; a web view takes back and menu. */
	private boolean onKey(int type, int keyCode) {
		View current = ScreenManager.getCurrent();
		if (current instanceof MScreen)
			return ((MScreen) current).onKey(type, keyCode);
		if (current instanceof CWebView && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU)) {
			if (type == 13) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					ScreenManager.onBackPressed();
				else
					ScreenManager.onMenuPressed();
			}
			return true;
		}
		return false;
	}
}
