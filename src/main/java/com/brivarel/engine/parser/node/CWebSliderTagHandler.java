/*
 * Turns a slider tag nested in another element into a CWebSlider with its SliderDOM and style; a
 * top-level tag returns null and is skipped.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.SliderDOM;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebSliderTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent == null)
			return null;
		SliderDOM dom = new SliderDOM();
		dom.parse(parser);
		return attach(new CWebSlider(dom), parser, parent);
	}
}
