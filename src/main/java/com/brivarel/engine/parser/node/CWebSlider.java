package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebSliderDisplay;

/** Panels that swipe (tag `slider`); it remembers where it was scrolled. */
public class CWebSlider extends CWebElement {
	public static TagHandler tagHandler = null;
	private int mScrollPosition;

	public CWebSlider(DOM dom) {
		setType(42);
		setDOM(dom);
	}

	public Object createDisplay() {
		return new CWebSliderDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebSliderTagHandler();
		return tagHandler;
	}

	public int getScrollposition() {
		return mScrollPosition;
	}

	/**
	 * Keeps the scroll position, which a rebuilt display starts from. The id names the newly
	 * centred panel (null when it did not change); nothing here needs it.
	 */
	public void setPosAndIndex(int position, String id) {
		mScrollPosition = position;
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
}
