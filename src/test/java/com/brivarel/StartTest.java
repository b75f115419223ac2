package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.oobe.OOBE;
import com.brivarel.platform.Settings;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.RMSManager;
import com.brivarel.util.StringUtil;
import com.brivarel.util.ValidateInput;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class StartTest extends AppTestBase {

	@Test
	public void theAppStartsAndAsksForTheHomePage() {
		launch();
		waitFor("start-up", () -> PageManager.getInstance() != null && PageManager.getInstance().getCurrent() != null);
		assertEquals("http://shopmaker.example/", PageManager.getInstance().getCurrent().getUrl());
		assertEquals("悦淘商城", Settings.shopTitle);
		assertNotNull(IconCache.getInstance());
		waitForPage("http://shopmaker.example/");
	}

	@Test
	public void theSplashDrawsTheShopAndReportsStartUp() {
		launch();
		// a Wi-Fi-only device: no mobile network at all
		ShadowConnectivityManager net = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		net.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final int[] result = { 99 };
		OOBE splash = new OOBE(main, r -> result[0] = r, true);
		splash.layout(Settings.getScreenWidth());
		Bitmap blank = Bitmap.createBitmap(Settings.getScreenWidth(), Settings.getScreenHeight(), Bitmap.Config.ARGB_8888);
		Bitmap drawn = blank.copy(Bitmap.Config.ARGB_8888, true);
		splash.paint(new Canvas(drawn));
		assertFalse("the cover is drawn", drawn.sameAs(blank));
		assertTrue("the shop icon sits on its backing",
				drawn.getPixel(Settings.getScreenWidth() / 2, Settings.getScreenHeight() * 280 / 854) != drawn.getPixel(5, 5));
		waitFor("start-up", () -> result[0] != 99);
		assertEquals("online", 0, result[0]);
	}

	@Test
	public void backOnTheSplashEndsTheAppAndStartsNoPage() {
		int before = requestsFor("/");
		launch();
		screen().setRootComponent(new OOBE(main, r -> { }, false));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(main.isFinishing());
		waitFor("start-up", () -> PageManager.getInstance() != null);
		long end = System.currentTimeMillis() + 2000;
		waitFor("a while after", () -> System.currentTimeMillis() > end);
		assertEquals("no home page asked for", before, requestsFor("/"));
	}

	private void initSettings() throws Exception {
		ImageUtil.init(RuntimeEnvironment.getApplication());
		RMSManager.init();
		setStatic(Settings.class, "instance", null);
		Settings.init(RuntimeEnvironment.getApplication());
	}

	private static byte[] record(int font, int cache, String clientId) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.write(font);
		data.write(cache);
		if (clientId != null)
			data.writeUTF(clientId);
		return out.toByteArray();
	}

	@Test
	public void userSettingsRoundTrip() throws Exception {
		initSettings();
		Settings.fontIndex = 2;
		Settings.cacheIndex = 0;
		Settings.saveUserSettings();
		Settings.fontIndex = 0;
		Settings.cacheIndex = 4;
		initSettings();
		assertEquals(2, Settings.fontIndex);
		assertEquals("index 0 is 1M", 1 << 20, Settings.getMaxCacheSize());
		assertEquals("font 25 maps the sizes up", "40,25,18", Settings.getInstance().getHeaders().get("cfontSize"));

		// without the record, settings.dat is read
		RMSManager.set(7, null);
		Settings.fontIndex = 0;
		initSettings();
		assertEquals(2, Settings.fontIndex);

		// index 3 is 10M; a record cut before the client id gets a new one
		RMSManager.set(7, record(1, 3, null));
		initSettings();
		assertEquals(10 << 20, Settings.getMaxCacheSize());
		assertTrue("a new client id", Settings.getInstance().getHeaders().get("clientid").length() > 6);
		assertEquals("25,18,15", Settings.getInstance().getHeaders().get("cfontSize"));
	}

	@Test
	public void headersCarryMPartnerOnlyWhenItIsFilledIn() throws Exception {
		Settings.shopMPartner = "ShopMPartner";
		initSettings();
		assertNull(Settings.getInstance().getHeaders().get("MPartner"));
		Settings.shopMPartner = "P-8228";
		Settings.getInstance().generateHeaders();
		assertEquals("P-8228", Settings.getInstance().getHeaders().get("MPartner"));
		Settings.shopMPartner = "NULL";
		Settings.getInstance().generateHeaders();
		assertNull(Settings.getInstance().getHeaders().get("MPartner"));
	}

	@Test
	public void notificationUrlAndTimeFallBackWhenUnfilled() throws Exception {
		ImageUtil.init(RuntimeEnvironment.getApplication());
		Settings.initShopInfo();
		assertEquals("http://shopmaker.example/push.txt", Settings.getNotificationUrl());
		assertEquals(60000, Settings.getNotificationTime());
		setStatic(Settings.class, "notificationurl", "notificationurl");
		setStatic(Settings.class, "notificationtime", "later");
		assertEquals("http://mwp.shopmaker.example/Client-Push-index", Settings.getNotificationUrl());
		assertEquals(3600000, Settings.getNotificationTime());
	}

	@Test
	public void inputChecks() {
		assertTrue(ValidateInput.isEmpty(" "));
		assertTrue(ValidateInput.isDate("2026-02-28"));
		assertFalse(ValidateInput.isDate("2026-02-30"));
		assertTrue(ValidateInput.isEmail("a.b@shop.example"));
		assertFalse(ValidateInput.isEmail("a.b@"));
		assertTrue(ValidateInput.isIpAddress("10.0.0.255"));
		assertFalse(ValidateInput.isIpAddress("10.0.0.256"));
		assertTrue(ValidateInput.isMobileNum("13812345678"));
		assertFalse(ValidateInput.isMobileNum("2381234567"));
		assertTrue(ValidateInput.isPostalCode("100080"));
		assertTrue(ValidateInput.isTelephoneNum("010-12345678"));
		assertFalse(ValidateInput.isTelephoneNum("12345"));
		assertTrue(ValidateInput.isTime("23:59"));
		assertFalse(ValidateInput.isTime("24:01"));
		assertTrue(ValidateInput.isURL("http://shop.example/a?b=1"));
		assertFalse(ValidateInput.isURL("shop example"));
		assertTrue("Chinese and digits", ValidateInput.isValidate("手机5", 1 | 4));
		assertFalse("no letters allowed", ValidateInput.isValidate("手机a", 1 | 4));
	}

	@Test
	public void relativeUrlsResolveAgainstThePage() {
		String base = "http://shop.example/a/b/page.xml?x=1";
		assertEquals("http://shop.example/a/b/c.xml", StringUtil.handleRelURL(base, "c.xml"));
		assertEquals("http://shop.example/a/c.xml", StringUtil.handleRelURL(base, "../c.xml"));
		assertEquals("http://shop.example/c.xml", StringUtil.handleRelURL(base, "/c.xml"));
		assertEquals("http://shop.example/a/b/page.xml?y=2", StringUtil.handleRelURL(base, "?y=2"));
		assertEquals("http://other.example/", StringUtil.handleRelURL(base, "http://other.example/"));
	}

	@Test
	public void recordsOutliveAnInit() throws Exception {
		ImageUtil.init(RuntimeEnvironment.getApplication());
		RMSManager.init();
		RMSManager.set(5, new byte[] { 1, 2, 3 });
		RMSManager.save(5);
		try (FileOutputStream junk = RuntimeEnvironment.getApplication().openFileOutput("other", 0)) {
			junk.write(9);
		}
		RMSManager.set(5, null);
		RMSManager.save(5);
		RMSManager.set(6, new byte[] { 4 });
		RMSManager.save(6);
		RMSManager.init();
		assertNull(RMSManager.get(5));
		assertEquals(4, RMSManager.get(6)[0]);
	}
}
