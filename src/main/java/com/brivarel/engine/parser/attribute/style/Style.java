package com.brivarel.engine.parser.attribute.style;

import com.brivarel.engine.parser.core.KXmlParser;
import com.brivarel.engine.parser.iconcache.IconCacheObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * How an element is drawn. Sizes are pixels; a negative size is a percentage of the screen
 * width and 80001 leaves the size undetermined. Colours are 0xAARRGGBB, 0 for none.
 */
public class Style {
	public int width = 80001;
	public int height = 80001;
	/** Position under an absolute layout (8201). */
	public int left;
	public int top;
	public int color = 0xff000000;
	public int background_color;
	public int font_size = 18;
	public int line_height;
	public int border_color = 0xff999999;
	public int border_left_width, border_top_width, border_right_width, border_bottom_width;
	public int margin_left, margin_top, margin_right, margin_bottom;
	public int padding_left, padding_top, padding_right, padding_bottom;
	/** 8201 absolute, 8202 horizontal, 8203 vertical. */
	public int layout;
	/** 8113 centre. */
	public int align;
	/** 8109 bottom, 8113 centre. */
	public int vertical_align;
	public int text_align;
	public boolean visibility = true;
	public String background_image;
	public String active_background_image;
	public IconCacheObject background_image_object;
	public IconCacheObject active_background_image_object;

	private static final Style DEFAULT = new Style();
	/** What a child takes over from its parent. */
	private static final String[] INHERITED = { "color", "font_size", "line_height", "text_align" };

	public void parse(KXmlParser parser) {
		parser.fill(this);
	}

	/** Takes every value the other style sets, that is, every value that differs from the default. */
	public void apply(Style other) {
		try {
			for (Field f : Style.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object value = f.get(other);
				Object unset = f.get(DEFAULT);
				if (value == null ? unset != null : !value.equals(unset))
					f.set(this, value);
			}
		} catch (IllegalAccessException e) {
		}
	}

	/** Takes the inherited values (colour, font size, line height, text alignment) of a parent. */
	public void inherit(Style parent) {
		try {
			for (String name : INHERITED) {
				Field f = Style.class.getField(name);
				f.set(this, f.get(parent));
			}
		} catch (Exception e) {
		}
	}
}
