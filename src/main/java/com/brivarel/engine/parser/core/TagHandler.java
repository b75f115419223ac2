package com.brivarel.engine.parser.core;

import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.node.CWebElement;

/** Builds the element of one tag: at its start, for its text, and at its end. */
public abstract class TagHandler {
	public abstract CWebElement handleStart(KXmlParser parser, CWebElement parent);

	public void handleText(CWebElement element, String text) {
	}

	/** The closing tag: the element is complete. */
	public void handleEnd(CWebElement element, CWebElement parent) {
		element.publish();
	}

	/**
	 * Hangs a new element under its parent: the parent's style first, then the tag's own, then
	 * the element is attached. Returns the element.
	 */
	protected CWebElement attach(CWebElement element, KXmlParser parser, CWebElement parent) {
		element.setParent(parent);
		element.inheritStyle(parent);
		Style style = new Style();
		style.parse(parser);
		element.inheritStyle(style);
		element.attachParent(parent);
		return element;
	}
}
