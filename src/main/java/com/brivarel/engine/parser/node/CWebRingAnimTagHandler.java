package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

/**
 * Tag `ringanim`: a loading ring, turning unless its `onclick` makes it the failed one. Without a
 * width or height of its own it takes the ring's default size, as the AJAX div's ring does.
 */
class CWebRingAnimTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		DOM dom = new DOM();
		dom.parse(parser);
		CWebRingAnim ring = new CWebRingAnim(dom, dom.onclick == null);
		ring.getStyle().width = CWebRingAnim.getDefaultWidth();
		ring.getStyle().height = CWebRingAnim.getDefaultHeight();
		return attach(ring, parser, parent);
	}
}
