package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * The input tag. What the input shows (its content) starts as its value; a checkbox, radio,
 * submit or reset takes the text inside the tag as its label when there is one.
 */
class CWebInputTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		InputDOM dom = new InputDOM();
		dom.parse(parser);
		CWebInput input = new CWebInput(dom);
		if (dom.value != null)
			input.setContent(dom.value);
		return attach(input, parser, parent);
	}

	public void handleText(CWebElement element, String text) {
		int type = ((InputDOM) element.getDOM()).type;
		if (text != null && text.trim().length() > 0 && (type == 8006 || type == 8007 || type == 8003 || type == 8002))
			((CWebInput) element).setContent(text.trim());
	}
}
