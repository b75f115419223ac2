/*
 * Builds a lazy-load element from a tag, takes its limits from a LazyLoadDOM and applies the
 * parent's style and then the tag's own style before attaching it to the parent.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.LazyLoadDOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebLazyLoadTagHandler extends TagHandler {

	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		// A tag without a parent element produces no element.
		if(parent == null){
			return null;
		}
		LazyLoadDOM dom = new LazyLoadDOM();
		dom.parse(parser);

		// 根据DOM创建该节点
		CWebElement element = new CWebLazyLoad(dom);
		element.setParent(parent);
		element.inheritStyle(parent);
		// The tag's own style is read from the same parser and applied after the parent's.
		Style style = new Style();
		style.parse(parser);
		element.inheritStyle(style);
		element.attachParent(parent);
		return element;
	}

	public void handleText(CWebElement element, String xml) {
	}

	public void handleEnd(CWebElement element, CWebElement parent) {
		 // The element is published once its closing tag is reached.
		 element.publish();
	}
}
