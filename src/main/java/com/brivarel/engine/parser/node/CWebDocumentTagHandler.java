package com.brivarel.engine.parser.node;

import com.brivarel.application.page.Page;
import com.brivarel.engine.parser.WebParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.core.TagHandler;

class CWebDocumentTagHandler extends TagHandler {
	public CWebElement handleStart(KXmlParser parser, CWebElement parent) {
		if (parent != null)
			return null;
		DOM dom = new DOM();
		dom.parse(parser);
		CWebDocument document = new CWebDocument(dom);
		// The page being parsed owns the document from the start, so its elements can load.
		document.setOwner((Page) WebParser.getMParser().getOwner());
		Style style = new Style();
		style.parse(parser);
		document.inheritStyle(style);
		return document;
	}

	/** The document is shown when the page's state machine gets to it, not on its closing tag. */
	public void handleEnd(CWebElement element, CWebElement parent) {
	}
}
