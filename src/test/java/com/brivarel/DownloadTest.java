/*
 * Checks the download notification and push notifications in Robolectric. Each download test opens
 * the downloads page, deletes app.apk and taps one link. It then reads notification 1 by inflating
 * its RemoteViews and reading the TextViews by id. Waits poll that text, because the download runs
 * off the main thread. The push test advances the main looper by the notification interval to get
 * notification 1001. It then delivers that notification's intent to the activity and follows the
 * screens it shows.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;


import com.brivarel.application.page.PageManager;
import com.brivarel.application.service.NotiActionService;
import com.brivarel.engine.render.control.NotificationScreen;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

public class DownloadTest extends AppTestBase {
	private static final String PAGE = "http://shopmaker.example/downloads.xml";

	/**
	 * Robolectric's shadow records every notification the app posts, so they can be looked up by
	 * id.
	 */
	private ShadowNotificationManager notifications() {
		Context app = RuntimeEnvironment.getApplication();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The text a view of the download notification's layout shows. */
	private String text(int viewId) {
		// A null notification (not posted yet, or cancelled) yields null rather than an exception,
		// so waitFor conditions simply stay false.
		Notification n = notifications().getNotification(1);
		if (n == null)
			return null;
		// apply inflates the RemoteViews into a real view tree, which is the only way to read the
		// text it carries.
		TextView v = n.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(viewId);
		return v == null ? null : String.valueOf(v.getText());
	}

	private File apk() {
		// getFileUrl is used as a directory prefix and concatenated directly with the file name.
		return new File(Settings.getFileUrl() + "app.apk");
	}

	private void tapDownload(String id) {
		startOn("http://shopmaker.example/");
		PageManager.getInstance().load(PAGE, "GET", null, true, false);
		waitForPage(PAGE);
		// Deleting first makes the later exists and length checks depend on this download alone.
		apk().delete();
		tap(display(id));
	}

	@Test
	public void aDownloadEndsInTheDoneNotification() {
		tapDownload("dl_app");
		assertEquals("准备下载[悦淘客户端]", ShadowToast.getTextOfLatestToast());
		assertEquals("悦淘客户端", text(R.id.downloading_title));
		waitFor("done", () -> "下载完成".equals(text(R.id.download_text_state)));
		assertEquals("点击安装", text(R.id.download_text_noti));
		// The whole body reached the file: 8192 bytes.
		assertEquals(8192, apk().length());
		Notification n = notifications().getNotification(1);
		// The flags equal exactly FLAG_AUTO_CANCEL, so the finished notification is not ongoing
		// and closes when tapped.
		assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags);
		// The content intent views the saved file with the package-archive MIME type, which hands
		// the APK to the installer.
		Intent install = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk().getPath(), install.getData().getPath());
	}

	@Test
	public void aFailedDownloadShowsTheFailureAndDeletesItsFile() {
		tapDownload("dl_broken");
		// A failure swaps the notification's layout for download_noti_fail, then the partly
		// written file must be gone.
		waitFor("failure", () -> notifications().getNotification(1).contentView.getLayoutId() == R.layout.download_noti_fail);
		assertFalse(apk().exists());
		assertEquals("悦淘客户端", text(R.id.downloading_title));
	}

	@Test
	public void tappingARunningDownloadCancelsItThroughTheService() {
		tapDownload("dl_stall");
		// dl_stall stops after half the file, so the download stays running with a partial file on
		// disk.
		waitFor("half of the file", () -> "下载中 50%".equals(text(R.id.download_text_state)));
		assertTrue(apk().exists());
		Intent tap = shadowOf(notifications().getNotification(1).contentIntent).getSavedIntent();
		// The saved intent is fed straight to NotiActionService (start flags 0, start id 1).
		// Handling it must cancel the notification and delete the partial file.
		Robolectric.buildService(NotiActionService.class, tap).create().startCommand(0, 1);
		assertNull(notifications().getNotification(1));
		assertFalse(apk().exists());
	}

	@Test
	public void aPushLineBecomesANotificationThatOpensItsPage() {
		startOn("http://shopmaker.example/");
		// Advancing by getNotificationTime lets the push polling fire once.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Settings.getNotificationTime()));
		waitFor("push", () -> notifications().getNotification(1001) != null);
		Notification n = notifications().getNotification(1001);
		assertEquals("新品上架", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The push intent arrives as a new intent, and runOneTask runs the task it posts, which
		// puts up a NotificationScreen first.
		new Instrumentation().callActivityOnNewIntent(main, open);
		shadowOf(Looper.getMainLooper()).runOneTask();
		ViewGroup content = main.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof NotificationScreen);
		waitForPage(PAGE);
		// Drawing the interim screen and idling lets it hand over to the loaded page's MScreen.
		content.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the page comes on the screen", content.getChildAt(0) instanceof MScreen);
	}
}
