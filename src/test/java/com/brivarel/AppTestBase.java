package com.brivarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivarel.application.download.DownloadManager;
import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.application.service.ServiceManager;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MProgressDialog;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.Main;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import stubs.ShopServer;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as the host launches it, against the stub shop server started in-process and
 * reached through the JVM's HTTP proxy settings, as the app's host names stay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public abstract class AppTestBase {
	protected static ShopServer server;
	protected Main main;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ShopServer.start(0, Paths.get("stubs/site"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The app's singletons outlive a test in this JVM: start each test as a fresh install. */
	@Before
	public void freshStart() throws Exception {
		setStatic(Settings.class, "instance", null);
		Settings.setScreenWidth(0);
		Settings.setScreenHeight(0);
		Settings.fontIndex = 0;
		Settings.cacheIndex = 3;
		Settings.setCustomerFontSize(18);
		Settings.shopMPartner = null;
		setStatic(PageManager.class, "instance", null);
		setStatic(DownloadManager.class, "instance", null);
		setStatic(ServiceManager.class, "instance", null);
		setStatic(CWebInput.class, "defaultValue", null);
		IconCache.exit();
		SystemMenu.exit();
		MProgressDialog.exit();
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Launches Main with the manifest's permissions granted, as an install does for its target. */
	protected Main launch() {
		Application app = RuntimeEnvironment.getApplication();
		try {
			shadowOf(app).grantPermissions(app.getPackageManager()
					.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		main = Robolectric.buildActivity(Main.class).setup().get();
		return main;
	}

	/** Runs the main thread while the other threads work, until the condition holds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the app and waits until the page at the URL is on the screen. */
	protected CWebDocument startOn(String url) {
		launch();
		return waitForPage(url);
	}

	/** Launches on the home page, then loads the page at the URL as a link there would. */
	protected CWebDocument openFromHome(String url) {
		startOn("http://shopmaker.example/");
		PageManager.getInstance().load(url, "GET", null, true, true);
		return waitForPage(url);
	}

	protected CWebDocument waitForPage(final String url) {
		waitFor("page " + url, () -> {
			Page page = PageManager.getInstance() == null ? null : PageManager.getInstance().getCurrent();
			return page != null && url.equals(page.getUrl()) && page.isShow() && root() != null
					&& root().getDocument() == page.getDocument();
		});
		return (CWebDocument) root().getDocument();
	}

	protected MScreen screen() {
		return (MScreen) ScreenManager.getCurrent();
	}

	protected CWebPageDisplay root() {
		Object root = ScreenManager.getCurrent() instanceof MScreen ? screen().getRootComponent() : null;
		return root instanceof CWebPageDisplay ? (CWebPageDisplay) root : null;
	}

	protected Component display(String id) {
		CWebElement e = root().getDocument().findFirstElement(id);
		return e == null ? null : (Component) e.getDisplay();
	}

	/** Where the component's border box is on the screen, scrolled as it is. */
	protected static int[] place(Component c) {
		int x = c.getLayoutX(), y = c.getLayoutY();
		for (Component p = c.getParent(); p != null; p = p.getParent()) {
			x += p.getLayoutX() + p.getStyle().border_left_width + p.getStyle().padding_left;
			y += p.getLayoutY() + p.getStyle().border_top_width + p.getStyle().padding_top;
		}
		return new int[] { x, y - (c.getScreen() == null ? 0 : c.getScreen().getPosition()) };
	}

	protected void touch(int action, float x, float y, long downTime, long time) {
		screen().dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
	}

	/** A finger down and up in the middle of the component. */
	protected void tap(Component c) {
		int[] at = place(c);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, at[0] + c.getLayoutWidth() / 2, at[1] + c.getLayoutHeight() / 2, t, t);
		touch(MotionEvent.ACTION_UP, at[0] + c.getLayoutWidth() / 2, at[1] + c.getLayoutHeight() / 2, t, t + 50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void key(int keyCode) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many requests the stub server had for the path. */
	protected static int requestsFor(String path) {
		int n = 0;
		for (Map<String, String> r : server.requests()) {
			if (path.equals(r.get(":path")))
				n++;
		}
		return n;
	}

	/** What the screen shows now. */
	protected Bitmap draw() {
		MScreen s = screen();
		Bitmap bitmap = Bitmap.createBitmap(Settings.getScreenWidth(), Settings.getScreenHeight(), Bitmap.Config.ARGB_8888);
		s.draw(new Canvas(bitmap));
		return bitmap;
	}
}
