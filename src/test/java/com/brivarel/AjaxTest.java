/*
 * Opens stub pages from the home page and checks divs that fill with fragments fetched in the
 * background. An onShow div and a tapped div get their content. A fragment slower than the timeout
 * turns the turning loading ring into a still one, which reloads when tapped. A second request for
 * a URL that is still loading is dropped, and a lazy list trims its oldest children. Each test
 * waits on conditions while the main looper runs, and stops loading afterwards.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebRingAnim;
import com.brivarel.engine.render.control.CWebRingAnimDisplay;
import com.brivarel.engine.render.core.Component;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;

public class AjaxTest extends AppTestBase {
	private static final String PAGE = "http://shopmaker.example/ajax.xml";
	private static final String SLOW = "http://shopmaker.example/slow.xml";

	@Test
	public void ajaxDivsAreFilledFromTheServer() {
		open(PAGE);
		// the onShow div loads as soon as it shows
		waitFor("frag1", () -> display("f1b") != null && display("f1").getParent() == display("showdiv")
				&& display("showdiv").countComponents() == 1);
		assertNull("the placeholder went", display("showlabel"));
		tap(display("clickdiv"));
		waitFor("frag2", () -> display("f2a") != null && display("clickdiv").countComponents() == 1);
		assertSame(display("clickdiv"), display("f2").getParent());
		// The 40-pixel child must have made the div lay itself out again to hold it.
		assertEquals(40, display("f2a").getLayoutHeight());
		assertTrue(display("clickdiv").getLayoutHeight() >= 40);
	}

	@Test
	public void aFragmentLateBeyondTheTimeoutLeavesTheFailedRingWhichReloads() {
		open(SLOW);
		CWebRingAnim loading = ring();
		assertTrue(loading.isAnim());
		waitFor("the turning ring", () -> loading.getDisplay() != null
				&& ((CWebRingAnimDisplay) loading.getDisplay()).isRunning());
		Bitmap before = draw();
		// Moving the clock on by 100 ms must change the picture, so the ring animates rather than
		// showing one still frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse("the next frame", before.sameAs(draw()));
		assertEquals("its text keeps its colour", 0xFF333333, ((Component) loading.getDisplay()).getPaint().getColor());
		// The clock is still short of the point where the load gives up, so the same ring remains.
		// One more second crosses it, and a new ring that does not turn replaces it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(28900));
		assertSame(loading, ring());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		CWebRingAnim failed = ring();
		assertFalse("the failed ring", failed.isAnim());
		assertNotNull(failed.getDisplay());
		// The old ring's display is dropped once the failed ring takes its place.
		assertNull(loading.getDisplay());
		draw();
		// tapping it runs the div's onShow: loading again
		tap((Component) failed.getDisplay());
		assertTrue(ring().isAnim());
	}

	@Test
	public void theSameUrlIsIgnoredWhileItLoads() {
		open(SLOW);
		CWebRingAnim loading = ring();
		waitFor("the ring", () -> loading.getDisplay() != null);
		tap(display("slowdiv"));
		// The tap asks for the div's URL again, but because that URL is still loading, no new ring
		// appears.
		assertSame("no new request, no new ring", loading, ring());
		assertEquals(1, display("slowdiv").countComponents());
	}

	@Test
	public void aLazyListDropsItsOldestChildrenBeyondMaxSize() {
		open(PAGE);
		Component list = display("list"), item1 = display("item1"), more = display("more");
		assertEquals(4, list.countComponents());
		tap(more);
		// Loading item4 brings the list above its size limit, so only the newest two children
		// stay.
		waitFor("item4 and the trim", () -> display("item4") != null && list.countComponents() == 2);
		assertSame(display("item3"), list.getComponent(0));
		assertSame(display("item4"), list.getComponent(1));
		assertNull(display("item1"));
		assertNull(display("item2"));
		assertNull(display("more"));
		// Trimmed components are detached from the tree, not only hidden.
		assertNull("off the screen", item1.getParent());
		assertNull(more.getParent());
	}

	/** A slow fragment still in flight would hold the IO thread for the next test. */
	@After
	public void stopLoading() {
		// The manager is still null when a test fails before the app launches.
		if (PageManager.getInstance() != null)
			PageManager.getInstance().stopLoading();
	}

	/** From the home page to the page; the slow page until its div has swapped its label for the ring. */
	private void open(String url) {
		openFromHome(url);
		if (SLOW.equals(url))
			waitFor("the loading ring", () -> {
				// This checks the element tree rather than displays, because the ring can exist
				// before it has a display.
				Object[] children = root().getDocument().findFirstElement("slowdiv").getChildren();
				return children.length == 1 && children[0] instanceof CWebRingAnim;
			});
	}

	/** The slow div's only child, a loading ring. */
	private CWebRingAnim ring() {
		CWebElement e = root().getDocument().findFirstElement("slowdiv");
		Object[] children = e.getChildren();
		// The test fails if the div holds anything other than the single ring.
		assertEquals(1, children.length);
		return (CWebRingAnim) children[0];
	}
}
