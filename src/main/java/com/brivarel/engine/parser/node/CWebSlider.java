package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebSliderDisplay;

/** Panels that swipe (tag `slider`); it remembers where it was scrolled and its centred panel. */
public class CWebSlider extends CWebElement {
	public static TagHandler tagHandler = null;
	private int mScrollPosition;
	private String mCurrentID;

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

	/** The id names the newly centred panel, or is null when it did not change. */
	public void setPosAndIndex(int position, String id) {
		mScrollPosition = position;
		if (id != null)
			mCurrentID = id;
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
}
