package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebImageDisplay;

/** A picture (tag `image`). */
public class CWebImage extends CWebElement {
	public static TagHandler tagHandler = null;
	private boolean mRealVisible;

	public CWebImage(DOM dom) {
		setType(17);
		setDOM(dom);
	}

	public Object createDisplay() {
		return new CWebImageDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebImageTagHandler();
		return tagHandler;
	}

	public boolean isRealVisible() {
		return mRealVisible;
	}

	public void setRealVisible(boolean visible) {
		mRealVisible = visible;
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
}
