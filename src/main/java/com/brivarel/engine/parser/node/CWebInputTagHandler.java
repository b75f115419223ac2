package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebInputTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		InputDOM dom = new InputDOM();
		dom.parse(parser);
		return attach(new CWebInput(dom), parser, parent);
	}
}
