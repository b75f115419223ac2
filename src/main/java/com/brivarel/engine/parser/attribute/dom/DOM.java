package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.core.KXmlParser;

/** What a tag says about its element besides its style; attributes carry the field names. */
public class DOM {
	public String id;
	public String title;
	public String onclick;
	public String onhold;
	public String onShow;

	public void parse(KXmlParser parser) {
		parser.fill(this);
	}
}
