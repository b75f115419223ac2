package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.render.control.CWebSliderDisplay;
import com.brivarel.engine.render.core.Component;

import org.junit.Test;

import java.time.Duration;

public class SliderTest extends AppTestBase {
	private static final String HOME = "http://shopmaker.example/";
	private static final String PAGE = HOME + "slider.xml";
	private CWebSliderDisplay slider;
	private int y;

	private void open() {
		openFromHome(PAGE);
		draw();
		slider = (CWebSliderDisplay) display("banner");
		y = place(slider)[1] + 80;
	}

	/** A finger from (x, y) moved by (dx, dy) in steps of 20 ms, held still when asked, then lifted. */
	private void drag(int x, int y, int dx, int dy, int steps, boolean hold) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, x, y, t, t);
		for (int i = 1; i <= steps; i++)
			touch(MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps, t, t + i * 20);
		long end = t + steps * 20 + (hold ? 500 : 0);
		if (hold)
			touch(MotionEvent.ACTION_MOVE, x + dx, y + dy, t, end);
		touch(MotionEvent.ACTION_UP, x + dx, y + dy, t, end);
		settle();
	}

	/** Lets the animation run, drawing the screen as the app does after each frame. */
	private void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			draw();
		}
	}

	/** The index of the centred panel (its dot is the orange one). */
	private int centred() {
		Component cur = (Component) slider.getCurChild();
		return cur.getParent().getComponentIndex(cur);
	}

	private int x(String panel) {
		return place(display(panel))[0];
	}

	@Test
	public void aFlingMovesToTheNextPanel() {
		open();
		assertEquals("the first panel is centred", 40, x("panel1"));
		assertEquals(0, centred());
		drag(300, y, -200, 0, 4, false);
		assertEquals(1, centred());
		assertEquals(40, x("panel2"));
	}

	@Test
	public void aPartialPanSettlesOnTheNearestPanel() {
		open();
		drag(300, y, -60, 0, 3, true);
		assertEquals("a short pan goes back", 40, x("panel1"));
		drag(300, y, -160, 0, 4, true);
		assertEquals("past a quarter it goes on", 40, x("panel2"));
		assertEquals(1, centred());
	}

	@Test
	public void aVerticalSwipeOverTheSliderScrollsThePage() {
		open();
		drag(240, y + 60, 0, -200, 4, false);
		assertTrue(screen().getPosition() > 150);
		assertEquals(40, x("panel1"));
		assertEquals(0, centred());
	}

	@Test
	public void aVerticalSlidersDotsStandAtItsSide() {
		open();
		Component column = display("column");
		Bitmap shot = draw();
		int[] at = place(column);
		int orange = -1;
		for (int x = 0; x < column.getLayoutWidth(); x++)
			for (int y = 0; y < column.getLayoutHeight(); y++)
				if (shot.getPixel(at[0] + x, at[1] + y) == 0xffff7f00)
					orange = x;
		assertTrue("the dot of the first panel, by the right edge: " + orange, orange > column.getLayoutWidth() / 2);
	}

	@Test
	public void backFirstReturnsToTheRegisteredPanelThenLeaves() {
		open();
		drag(300, y, -200, 0, 4, false);
		drag(300, y, -200, 0, 4, false);
		assertEquals(2, centred());
		key(KeyEvent.KEYCODE_BACK);
		settle();
		assertEquals(PAGE, PageManager.getInstance().getCurrent().getUrl());
		assertEquals(0, centred());
		assertEquals(40, x("panel1"));
		key(KeyEvent.KEYCODE_BACK);
		waitForPage(HOME);
	}
}
