/*
 * Holds what an input tag says beyond the shared DOM fields: parse first copies matching
 * attributes into same-named fields, then maps the type attribute's name onto a numeric type code.
 */
package com.brivarel.engine.parser.attribute.dom;

import com.brivarel.engine.parser.core.KXmlParser;

public class InputDOM extends DOM {
	private static final String[] TYPE_NAMES = { "reset", "submit", "text", "", "checkbox", "radio",
			"password", "date", "barcode", "number" };

	/** 8002 reset, 8003 submit, 8004 text, 8006 checkbox, 8007 radio, 8008 password, 8009 date, 8010 barcode, 8011 number. */
	public int type = 8004;
	public String value;
	public boolean checked;
	/** -1: no limit. */
	public int maxLength = -1;
	public boolean readOnly;
	public String onChange;
	public boolean isAutoSave;
	public boolean isAutoLoad;
	public boolean encrypt;
	/** Checks, each enabled by exactly "true". */
	public String notNull, isChinese, isEnglish, isNumber, isSymbol, isDate, isEmail, isIpAddress,
			isMobileNum, isPostalCode, isTelephoneNum, isTime, isURL;

	public void parse(KXmlParser parser) {
		super.parse(parser);
		String name = parser.getAttributeValue(null, "type");
		// The code is 8002 plus the name's index, so "Checkbox" (index 4) gives 8006; a blank name
		// matches the empty entry at index 3, giving 8005, and an unmatched name leaves type
		// unchanged.
		for (int i = 0; name != null && i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equalsIgnoreCase(name.trim()))
				type = 8002 + i;
		}
	}

	public boolean isEncrypted() {
		return encrypt;
	}
}
