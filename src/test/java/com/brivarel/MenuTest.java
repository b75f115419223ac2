/*
 * Checks the system menu, the settings screen, the exit dialog and page alert and toast actions.
 * The menu key opens a PopupWindow whose items are clicked by id, and the main looper is advanced
 * 100 ms after each action. Settings choices are made through spinners by position. Their effect
 * is read from toasts, from Settings and from the cfontsize header of the latest request for "/".
 * A restart through freshStart, with statics overwritten, shows the saved choices coming back from
 * the record store.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.render.control.SettingScreen;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.R;
import com.brivarel.util.RMSManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class MenuTest extends AppTestBase {
	private static final String HOME = "http://shopmaker.example/";

	/** Robolectric's spinner otherwise reports a choice at once without its view, unlike a device. */
	@Before
	public void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void plainSpinners() {
		// The property is cleared after each test, so other test classes keep Robolectric's
		// default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void theMenuOpensSettingsWhoseChoicesAreSavedAndKeptAfterARestart() throws Exception {
		startOn(HOME);
		assertEquals("25,18,15 sent smaller for font index 0", "18,15,15", lastHeader("/", "cfontsize"));
		PopupWindow menu = menu();
		ViewGroup items = (ViewGroup) menu.getContentView().findViewById(R.id.sys_menu_linear);
		String words = "";
		for (int i = 0; i < items.getChildCount(); i++)
			words += ((TextView) ((ViewGroup) items.getChildAt(i)).getChildAt(0)).getText();
		assertEquals("刷新设置退出", words);

		click(menu, R.id.sys_menu_setting);
		assertFalse(menu.isShowing());
		SettingScreen set = (SettingScreen) ScreenManager.getCurrent();
		// Spinner ids 0 and 2 hold the cache size and the font size; position 2 of each is chosen
		// below.
		assertEquals("10M", spinner(set, 0).getSelectedItem().toString());
		assertEquals("小", spinner(set, 2).getSelectedItem().toString());
		choose(set, 0, 2);
		assertEquals("缓存变为：4M", ShadowToast.getTextOfLatestToast());
		choose(set, 2, 2);
		assertEquals("字体变为:大", ShadowToast.getTextOfLatestToast());
		// The view with id 1 clears the stored records.
		set.findViewById(1).performClick();
		idle();
		assertEquals("记录清空成功!", ShadowToast.getTextOfLatestToast());
		// Back from the settings screen saves and returns to the page's MScreen.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		assertTrue(ScreenManager.getCurrent() instanceof MScreen);
		assertNotNull(root());

		int before = server.requests().size();
		click(menu(), R.id.sys_menu_refresh);
		waitFor("reload", () -> server.requests().size() > before);
		waitForPage(HOME);
		// The next reload sends the larger font sizes chosen above.
		assertEquals("40,25,18", lastHeader("/", "cfontsize"));

		// a restart: every static anew, only the files stay
		main.finish();
		freshStart();
		// Setting every static to other values before the start shows the saved 4M cache (4 << 20
		// = 4194304 bytes) and large font are loaded over them.
		Settings.fontIndex = 0;
		Settings.cacheIndex = 3;
		Settings.setCustomerFontSize(18);
		Settings.setMaxCacheSize(20 << 20);
		startOn(HOME);
		assertEquals(4 << 20, Settings.getMaxCacheSize());
		assertEquals("40,25,18", lastHeader("/", "cfontsize"));
		click(menu(), R.id.sys_menu_setting);
		set = (SettingScreen) ScreenManager.getCurrent();
		assertEquals("4M", spinner(set, 0).getSelectedItem().toString());
		assertEquals("大", spinner(set, 2).getSelectedItem().toString());
	}

	@Test
	public void theExitConfirmationStaysOnCancelAndEndsOnOk() {
		startOn(HOME);
		click(menu(), R.id.sys_menu_quit);
		AlertDialog exit = shownAlert();
		exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());
		assertNotNull(root());
		// Record 7 is still empty after cancelling; only the confirmed exit writes it.
		assertNull(RMSManager.get(7));

		click(menu(), R.id.sys_menu_quit);
		shownAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNotNull("the user settings were saved", RMSManager.get(7));
	}

	@Test
	public void theCacheSizeIsParsedFromTheChosenEntry() {
		onMenuPage();
		tap(display("setbtn"));
		SettingScreen set = (SettingScreen) ScreenManager.getCurrent();
		choose(set, 0, 4);
		assertEquals("缓存变为：20M", ShadowToast.getTextOfLatestToast());
		// 20 << 20 = 20971520 bytes.
		assertEquals(20 << 20, Settings.getMaxCacheSize());
	}

	@Test
	public void alertAndToastActionsShowTheirText() {
		onMenuPage();
		tap(display("alertbtn"));
		assertEquals("库存不足", shadowOf(shownAlert()).getMessage().toString());
		tap(display("toastbtn"));
		assertEquals("已加入购物车", ShadowToast.getTextOfLatestToast());
	}

	private void onMenuPage() {
		startOn(HOME);
		PageManager.getInstance().load(HOME + "menu.xml", "GET", null, true, true);
		waitForPage(HOME + "menu.xml");
	}

	private PopupWindow menu() {
		key(KeyEvent.KEYCODE_MENU);
		PopupWindow menu = SystemMenu.getInstance().getPopupWindow();
		assertTrue("the menu shows", menu != null && menu.isShowing());
		return menu;
	}

	private void click(PopupWindow menu, int id) {
		menu.getContentView().findViewById(id).performClick();
		// The click's effects are posted, so the looper is advanced before anything is checked.
		idle();
	}

	private static Spinner spinner(SettingScreen set, int id) {
		return (Spinner) set.findViewById(id);
	}

	/** What the spinner's list does when the user picks an entry; the choice lands on the next layout. */
	private static void choose(SettingScreen set, int id, int position) {
		spinner(set, id).setSelection(position);
		// The choice only lands on the next layout, so the looper is advanced before its toast is
		// read.
		idle();
	}

	private static AlertDialog shownAlert() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Fails the test unless an alert dialog exists and is showing.
		assertTrue(d != null && d.isShowing());
		return d;
	}

	private static void idle() {
		// Runs the main looper's tasks due within the next 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String lastHeader(String path, String header) {
		// Every request is scanned and the last match is kept, so the newest request for the path
		// wins; null when there is none.
		String value = null;
		for (Map<String, String> r : server.requests()) {
			if (path.equals(r.get(":path")))
				value = r.get(header);
		}
		return value;
	}
}
