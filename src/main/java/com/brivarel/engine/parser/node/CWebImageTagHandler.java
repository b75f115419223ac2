/*
 * Makes the picture element of an image tag nested in another element and starts its load when the
 * tag closes; a top-level image tag returns null, so the parser skips it with its contents.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebImageTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		ImageDOM dom = new ImageDOM();
		dom.parse(parser);
		return attach(new CWebImage(dom), parser, parent);
	}

	/** The picture starts loading once its tag is complete. */
	public void handleEnd(CWebElement element, CWebElement parent) {
		((CWebImage) element).load();
		super.handleEnd(element, parent);
	}
}
