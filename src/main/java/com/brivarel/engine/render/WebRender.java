package com.brivarel.engine.render;

import android.os.Handler;
import android.os.Looper;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDocument;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.Component;

/**
 * The renderer, on the main thread. For a task's element it makes every display still missing in
 * its subtree (createDisplay, style, element, init, added to the parent's display), then passes
 * the task's data and parameter to the element's display. A document whose display was just
 * built is reported to the page as operation 20 (tasker 3).
 */
public class WebRender {
	private static WebRender instance;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized WebRender getInstance() {
		if (instance == null)
			instance = new WebRender();
		return instance;
	}

	public void execute(final Task task) {
		mHandler.post(new Runnable() {
			public void run() {
				render(task);
			}
		});
	}

	private void render(Task task) {
		if (!(task.getElement() instanceof CWebElement))
			return;
		CWebElement element = (CWebElement) task.getElement();
		boolean isDocument = element instanceof CWebDocument;
		CWebDocument root = element.getRoot();
		boolean built = element.getDisplay() == null;
		// Elements of a page that is not on the screen get their displays with the page.
		if (!isDocument && (root == null || root.getDisplay() == null))
			return;
		build(element);
		Object display = element.getDisplay();
		if (display == null)
			return;
		((Component) display).refresh(task.getData(), task.getParameter());
		if (isDocument && built)
			task.callback(3, 20);
	}

	private void build(CWebElement element) {
		if (element.getDisplay() == null) {
			CWebElement parent = element.getParent();
			Component parentDisplay = null;
			if (!(element instanceof CWebDocument)) {
				if (parent == null)
					return;
				if (parent.getDisplay() == null) {
					build(parent);
					return;
				}
				parentDisplay = (Component) parent.getDisplay();
			}
			Object created = element.createDisplay();
			if (!(created instanceof Component))
				return;
			Component display = (Component) created;
			display.setStyle(element.getStyle());
			display.setDocument(element);
			element.setDisplay(display);
			if (!display.init()) {
				element.setDisplay(null);
				return;
			}
			if (parentDisplay != null)
				parentDisplay.add(display);
		}
		Object[] children = element.getChildren();
		for (Object child : children)
			build((CWebElement) child);
	}
}
