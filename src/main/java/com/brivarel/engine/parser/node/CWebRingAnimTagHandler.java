package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/** Tag `ringanim`: a loading ring, turning unless its `onclick` makes it the failed one. */
class CWebRingAnimTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		DOM dom = new DOM();
		dom.parse(parser);
		return attach(new CWebRingAnim(dom, dom.onclick == null), parser, parent);
	}
}
