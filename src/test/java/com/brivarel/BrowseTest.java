/*
 * Exercises page browsing in Robolectric against the pages the server serves. The checks cover the
 * home page and its toast, links and the back key, style-driven layout positions, drag scrolling,
 * reload, redirects, the bounded history and the progress dialog while pictures load. Loading is
 * asynchronous, so each test first reaches a page through startOn, launch or openFromHome. It then
 * blocks on waitForPage or waitFor until the expected state appears.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

public class BrowseTest extends AppTestBase {
	private static final String HOME = "http://shopmaker.example/";

	@Test
	public void homePageShowsAndALinkAndBackWork() {
		startOn(HOME);
		assertEquals("首页已载入", ShadowToast.getTextOfLatestToast());
		tap(display("link2"));
		waitForPage(HOME + "page2.xml");
		// The first back returns from page2 to the home page; the second finds no earlier page, so
		// the exit dialog appears instead of navigation.
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(HOME);
		key(KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("back on the home page asks to exit", exit);
		assertTrue(exit.isShowing());
	}

	@Test
	public void stylesSizeAndPlaceTheDivs() {
		startOn(HOME);
		int width = Settings.getScreenWidth();
		Component header = display("header");
		assertEquals("100% is the screen width", width, header.getLayoutWidth());
		assertEquals(48, header.getLayoutHeight());
		// a horizontal row: each box after the previous one and its margin
		assertEquals(4, display("box_red").getLayoutX());
		// The x positions 4, 88 and 172 step by a constant 84, so each box occupies the same width
		// plus margin.
		assertEquals(88, display("box_green").getLayoutX());
		assertEquals(172, display("box_blue").getLayoutX());
		// absolute positions from left and top
		assertEquals(150, display("abs_b").getLayoutX());
		assertEquals(65, display("abs_b").getLayoutY());
		// vertically: below the header and the row with their margins
		assertEquals(48 + 6 + 60 + 6, display("abs").getLayoutY());
	}

	@Test
	public void aVerticalPanScrollsATallPage() {
		startOn(HOME);
		// Every event shares the down time t. Ten moves of 30 px, 20 ms apart, drag upward by 300
		// px over 200 ms. The position only has to exceed 200, so some slack is allowed.
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, 600, t, t);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, 100, 600 - i * 30, t, t + i * 20);
		touch(MotionEvent.ACTION_UP, 100, 300, t, t + 220);
		assertTrue(screen().getPosition() > 200);
		// Idling the main looper lets the scroll settle before the footer's visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the page's end comes on the screen", display("footer").isRealVisible());
	}

	@Test
	public void reloadFetchesThePageAgain() {
		startOn(HOME);
		int before = requestsFor("/");
		tap(display("reloadbtn"));
		// The request count for "/" must rise past its value before the tap, which shows the
		// reload went to the server.
		waitFor("reload", () -> requestsFor("/") > before);
		waitForPage(HOME);
	}

	@Test
	public void aMissingPageEndsInTheErrorPathWhichExits() {
		startOn(HOME);
		tap(display("badlink"));
		// A failing page load reaches the error path, which finishes the activity; that is the
		// only signal waited for.
		waitFor("exit", () -> main.isFinishing());
	}

	@Test
	public void aRedirectUpdatesThePageAddress() {
		startOn(HOME);
		PageManager.getInstance().load(HOME + "redirect/page2.xml", "GET", null, true, true);
		// The requested address goes through redirect/, but the current page must report the final
		// page2.xml address.
		waitForPage(HOME + "page2.xml");
	}

	@Test
	public void theHistoryKeepsSixPages() {
		launch();
		// launch does not wait like startOn, so the test polls until the page manager exists and
		// holds a current page.
		waitFor("home", () -> PageManager.getInstance() != null && PageManager.getInstance().getCurrent() != null);
		PageManager pm = PageManager.getInstance();
		// Eight pages are loaded on top of home, so p8 is current.
		for (int i = 1; i <= 8; i++)
			pm.load(HOME + "p" + i + ".xml", "GET", null, true, false);
		// Six goBack calls walk p7 down to p2.
		for (int i = 7; i >= 2; i--) {
			pm.goBack();
			assertEquals(HOME + "p" + i + ".xml", pm.getCurrent().getUrl());
		}
		// A seventh goBack still leaves p2 current, so p1 and home are no longer in the history.
		pm.goBack();
		assertEquals("the oldest were dropped", HOME + "p2.xml", pm.getCurrent().getUrl());
	}

	@Test
	public void thePageIsDisplayedOnceItsLastPictureIsIn() throws Exception {
		openFromHome(HOME + "images.xml");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A progress of 30 means the page document has arrived while its pictures are still
		// pending.
		assertEquals("the page itself is in", 30, dialog.getProgress());
		// mState is private, so it is read by reflection and polled until it reaches
		// STATE_DISPLAY. Only after that must the progress dialog be gone.
		Field state = Page.class.getDeclaredField("mState");
		state.setAccessible(true);
		Page page = PageManager.getInstance().getCurrent();
		waitFor("display", () -> {
			try {
				return state.getInt(page) == Page.STATE_DISPLAY;
			} catch (IllegalAccessException e) {
				return false;
			}
		});
		assertFalse(dialog.isShowing());
	}
}
