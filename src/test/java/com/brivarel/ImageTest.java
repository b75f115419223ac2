/*
 * Checks how pictures load, size, cache and draw. Page tests start on the home page with an empty
 * disk cache, visit the images page, and wait until each picture's centre pixel shows its known
 * colour. Request counts from the server tell network fetches apart from cache hits. Layout sizes
 * and pixel scans of a drawn screenshot check sizing and the alt text. IconCache eviction and
 * IconCacheObject bitmaps are driven directly, and private cache state is read by reflection.
 */
package com.brivarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import com.brivarel.application.page.PageManager;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.OOM;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

public class ImageTest extends AppTestBase {
	private static final String HOME = "http://shopmaker.example/";
	private static final String IMAGES = HOME + "images.xml";
	/**
	 * The solid colours of the served pictures; a display counts as loaded when its centre pixel
	 * equals one of them exactly.
	 */
	private static final int RED = Color.rgb(220, 30, 30), GREEN = Color.rgb(30, 160, 60), BLUE = Color.rgb(30, 80, 220);

	@Test
	public void picturesShowAtTheirSizeAndAFailedOneShowsItsAltTextWrappedAndCentred() {
		start();
		visit(IMAGES);
		Component fixed = display("fixed"), missing = display("missing");
		assertEquals(80, fixed.getLayoutWidth());
		assertEquals(30, fixed.getLayoutHeight());
		// The 120x90 box is checked only after the failed request, so the size holds after the
		// failure, not just before the load.
		waitFor("the failed download", () -> requestsFor("/img/missing.png") > 0);
		assertEquals(120, missing.getLayoutWidth());
		assertEquals(90, missing.getLayoutHeight());
		// the alt text: dark pixels in the box, as far from its left side as from its right, on two lines
		Bitmap shot = draw();
		int[] at = place(missing);
		// 999 and -1 are sentinels. maxX >= 0 proves at least one dark pixel was found. Example:
		// text spanning x 10..107 leaves 10 on the left and 119 - 107 = 12 on the right, within
		// the 4 px tolerance. A vertical span over 25 px means more than one line.
		int minX = 999, maxX = -1, minY = 999, maxY = -1;
		for (int y = 0; y < 90; y++)
			for (int x = 0; x < 120; x++) {
				if (Color.red(shot.getPixel(at[0] + x, at[1] + y)) < 100) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y);
				}
			}
		assertTrue("alt text drawn", maxX >= 0);
		assertTrue("centred: " + minX + ".." + maxX, Math.abs(minX - (119 - maxX)) <= 4);
		assertTrue("wrapped: " + minY + ".." + maxY, maxY - minY > 25);
		tap(display("own"));
		assertEquals("已点击图片", ShadowToast.getTextOfLatestToast());
		// back from another page, the rebuilt displays get their pictures again
		PageManager.getInstance().load(HOME + "page2.xml", "GET", null, true, true);
		waitForPage(HOME + "page2.xml");
		key(KeyEvent.KEYCODE_BACK);
		waitForPictures(IMAGES);
	}

	@Test
	public void oneFixedSideFollowsThePicturesRatioAndNoneGivesItsOwnSize() {
		start();
		visit(IMAGES);
		assertEquals(60, display("wide").getLayoutWidth());
		// With the width fixed at 60, the 30x60 picture's 1:2 ratio gives a height of 120.
		assertEquals("b.png is 30x60", 120, display("wide").getLayoutHeight());
		assertEquals(50, display("own").getLayoutWidth());
		assertEquals(25, display("own").getLayoutHeight());
	}

	@Test
	public void twoImagesAndABackgroundWithOneSrcDownloadItOnce() {
		start();
		int before = requestsFor("/img/a.png");
		visit(IMAGES);
		// Two images and the banner's background share one src, but the visit adds exactly one
		// request.
		assertEquals(1, requestsFor("/img/a.png") - before);
		assertNotNull("the style's picture came too", display("banner").getStyle().background_image_object.getImage());
	}

	@Test
	public void evictionKeepsTheCurrentPagesPictures() throws Exception {
		start();
		visit(IMAGES);
		// Eviction keyed to the current page's id must keep a.png while the images page is
		// current. The same call made from page2 drops it.
		IconCache.removeUnUsedUnits(PageManager.getInstance().getCurrent().getID(), 200);
		assertTrue(cached(HOME + "img/a.png"));
		PageManager.getInstance().load(HOME + "page2.xml", "GET", null, true, true);
		waitForPage(HOME + "page2.xml");
		IconCache.removeUnUsedUnits(PageManager.getInstance().getCurrent().getID(), 200);
		assertFalse(cached(HOME + "img/a.png"));
		// memory pressure after the cache is released frees nothing and throws nothing
		IconCache.exit();
		OOM.collectMemory();
	}

	@Test
	public void aBitmapHandedOutStaysUsableWhileOtherSizesAreMade() throws Exception {
		Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(RED);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		IconCacheObject big = cacheObject(png.toByteArray()), reflected = cacheObject(png.toByteArray());
		// Making the 100x100 version must not recycle the 300x300 bitmap handed out before.
		Bitmap whole = big.getImage(300, 300, 8103, 150);
		assertNotNull(big.getImage(100, 100, 8100, 150));
		assertFalse("the big one is still drawn", whole.isRecycled());
		Bitmap first = reflected.getReflectedImage(-1, -1, 20);
		// The 300 px picture plus the 20 px reflection gives 320.
		assertEquals(320, first.getHeight());
		// A second call returns the same bitmap instance instead of reflecting again.
		assertSame("already reflected", first, reflected.getReflectedImage(-1, -1, 20));
		assertFalse(first.isRecycled());
	}

	@Test
	public void theDiskCacheKeepsToItsLimit() {
		start();
		Settings.setMaxCacheSize(110); // one of the pictures (93..107 bytes) at a time
		visit(IMAGES);
		File[] files = new File(Settings.getCacheRootDir()).listFiles();
		// After the visit the cache directory holds a single file within the 110-byte limit, so
		// older pictures were removed to make room.
		assertEquals(1, files.length);
		assertTrue(files[0].length() <= 110);
	}

	@Test
	public void aSecondVisitTakesThePicturesFromTheDiskCacheUntilItIsCleared() {
		start();
		visit(IMAGES);
		int first = requestsFor("/img/c.png");
		// visitAgain drops the in-memory pictures, so an unchanged c.png count means the second
		// visit read the disk cache.
		visitAgain();
		assertEquals("from the disk cache", first, requestsFor("/img/c.png"));
		assertTrue(IOManager.getInstance().clearCache());
		visitAgain();
		// After clearCache, the next visit has to fetch c.png once more.
		assertEquals("downloaded again", first + 1, requestsFor("/img/c.png"));
	}

	/** The home page, with an empty disk cache. */
	private void start() {
		startOn(HOME);
		// clearCache must report success, so request counts in each test start from a cold disk
		// cache.
		assertTrue(IOManager.getInstance().clearCache());
	}

	/** Loads the page and waits until each picture is drawn. */
	private void visit(String url) {
		PageManager.getInstance().load(url, "GET", null, true, true);
		waitForPictures(url);
	}

	private void waitForPictures(String url) {
		waitForPage(url);
		// Every poll redraws the screen, so the pictures count as loaded only when all four centre
		// pixels match at once.
		waitFor("pictures", () -> {
			Bitmap shot = draw();
			return colour(shot, "fixed") == RED && colour(shot, "twin") == RED && colour(shot, "wide") == GREEN
					&& colour(shot, "own") == BLUE;
		});
	}

	/** Another page, the pictures dropped from memory, then the images page again. */
	private void visitAgain() {
		PageManager.getInstance().load(HOME + "page2.xml", "GET", null, true, true);
		waitForPage(HOME + "page2.xml");
		IconCache.removeUnUsedUnits(PageManager.getInstance().getCurrent().getID(), 200);
		visit(IMAGES);
	}

	private int colour(Bitmap shot, String id) {
		Component c = display(id);
		int[] at = place(c);
		// place gives the display's screen offset; half its layout width and height lands on the
		// centre pixel.
		return shot.getPixel(at[0] + c.getLayoutWidth() / 2, at[1] + c.getLayoutHeight() / 2);
	}

	/** A cache entry holding the bytes as the image loader hands them over. */
	private static IconCacheObject cacheObject(byte[] bytes) {
		IconCacheObject o = new IconCacheObject(HOME + "big.png");
		// complete() marks the task finished before handleTask, so the object reads the bytes as
		// if a finished download handed them over.
		Task task = new Task(null, new ByteArrayInputStream(bytes), null, null);
		task.complete();
		o.handleTask(1, task, 3);
		return o;
	}

	private static boolean cached(String url) throws Exception {
		// mCache is private and static, so it is read from the class by reflection and checked for
		// the URL key.
		Field f = IconCache.class.getDeclaredField("mCache");
		f.setAccessible(true);
		return ((Map<?, ?>) f.get(null)).containsKey(url);
	}
}
