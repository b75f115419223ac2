package com.brivarel.engine.parser.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The platform's kxml2 pull parser, with the one thing the markup needs on top: copying the
 * current tag's attributes into the public fields of the same names.
 */
public class KXmlParser extends com.android.org.kxml2.io.KXmlParser {

	/**
	 * Sets each public field of the target that an attribute names: strings as written, booleans
	 * from "true", ints from a number, "#RRGGBB" / "#AARRGGBB" colours or "N%" (stored as -N, a
	 * percentage of the screen width). A value that does not fit its field is skipped.
	 */
	public void fill(Object target) {
		for (int i = 0; i < getAttributeCount(); i++) {
			String value = getAttributeValue(i).trim();
			try {
				Field f = target.getClass().getField(getAttributeName(i));
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Class<?> type = f.getType();
				if (type == String.class)
					f.set(target, value);
				else if (type == boolean.class)
					f.setBoolean(target, "true".equalsIgnoreCase(value));
				else if (type == int.class)
					f.setInt(target, toInt(value));
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			} catch (NumberFormatException e) {
			}
		}
	}

	private static int toInt(String value) {
		if (value.startsWith("#")) {
			long color = Long.parseLong(value.substring(1), 16);
			return (int) (value.length() <= 7 ? 0xff000000L | color : color);
		}
		if (value.endsWith("%"))
			return -Integer.parseInt(value.substring(0, value.length() - 1).trim());
		if (value.endsWith("px"))
			value = value.substring(0, value.length() - 2);
		return Integer.parseInt(value);
	}
}
