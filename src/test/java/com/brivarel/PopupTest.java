/*
 * Checks the popups on the popups page. A select opens a single-choice AlertDialog titled by its
 * label, starting on the selected child, and the chosen child's action navigates. An element
 * without a URL opens nothing. A web view screen with no history returns to the same page screen
 * on back.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PopupTest extends AppTestBase {
	private static final String PAGE = "http://shopmaker.example/popups.xml";

	@Test
	public void aSelectPopupFollowsTheChosenChildsAction() {
		openFromHome(PAGE);
		tap(display("sel"));
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(select.isShowing());
		shadowOf(select).clickOnItem(1); // M 码: go:page2.xml
		// Picking an item closes the dialog before the navigation starts.
		assertTrue(!select.isShowing());
		waitForPage("http://shopmaker.example/page2.xml");
	}

	@Test
	public void theSelectListStartsOnTheSelectedChildUnderTheLabelsTitle() {
		openFromHome(PAGE);
		tap(display("sel"));
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("选择尺码", shadowOf(select).getTitle().toString());
		assertEquals(3, shadowOf(select).getItems().length);
		assertEquals("M 码", shadowOf(select).getItems()[1].toString());
		// The list's checked position starts at 1, the selected child's index.
		assertEquals(1, select.getListView().getCheckedItemPosition());
	}

	@Test
	public void backInAWebViewWithoutHistoryReturnsToThePage() {
		openFromHome(PAGE);
		MScreen page = screen();
		tap(display("noweb"));
		// Without a URL the tap opens nothing: the page's MScreen stays current as the same
		// instance.
		assertSame("no URL opens nothing", page, ScreenManager.getCurrent());
		tap(display("webview"));
		CWebView web = (CWebView) ScreenManager.getCurrent();
		WebView platform = (WebView) web.getChildAt(0);
		assertEquals("http://shopmaker.example/web.html", shadowOf(platform).getLastLoadedUrl());
		key(KeyEvent.KEYCODE_BACK);
		// With no web history, back returns to the very same MScreen, and the page stays loaded.
		assertSame(page, ScreenManager.getCurrent());
		waitForPage(PAGE);
	}
}
