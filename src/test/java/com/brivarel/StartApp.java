package com.brivarel;

import android.graphics.Bitmap;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.Component;

import org.junit.Test;

import java.io.FileOutputStream;

/**
 * The start: launches Main under Robolectric (the host) with the stub server running, waits until
 * the home page shows, saves the screen to target/screen.png and prints what the page shows.
 * Not part of the normal test run: README, "Start".
 */
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		launch();
		save(draw(), "target/splash.png");
		waitForPage("http://shopmaker.example/");
		save(draw(), "target/screen.png");
		System.out.println("Page " + root().getDocument().getDOM().title + " (saved to target/screen.png):");
		print(root().getDocument(), "  ");
	}

	private static void save(Bitmap bitmap, String file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(CWebElement element, String indent) {
		for (Object child : element.getChildren()) {
			CWebElement e = (CWebElement) child;
			Component c = (Component) e.getDisplay();
			String title = e.getDOM() == null ? null : e.getDOM().title;
			System.out.println(indent + e.getClass().getSimpleName().substring(4).toLowerCase()
					+ (e.getID() == null ? "" : " #" + e.getID()) + (title == null ? "" : " \"" + title + "\"")
					+ (c == null ? "" : " " + c.getLayoutWidth() + "x" + c.getLayoutHeight() + (c.isRealVisible() ? "" : " (off screen)")));
			print(e, indent + "  ");
		}
	}
}
