package com.brivarel.engine.render.core;

import com.brivarel.engine.parser.attribute.style.Style;

/**
 * Children one after another along an axis: 0 horizontal, 1 vertical. In a vertical box a child
 * of undetermined width fills the content width; in a horizontal one it takes its natural width.
 * Margins separate the children; a child aligned 8113 is centred across the axis.
 */
public class BoxLayout implements LayoutManager {
	private final int mAxis;

	public BoxLayout(int axis) {
		mAxis = axis;
	}

	public int layout(Component container, int contentWidth) {
		int pos = 0;
		int extent = 0;
		for (int i = 0; i < container.countComponents(); i++) {
			Component c = container.getComponent(i);
			if (!c.isVisible())
				continue;
			Style s = c.getStyle();
			int w = c.resolveWidth();
			if (w == Component.UNDETERMINED) {
				w = mAxis == 1 ? contentWidth - s.margin_left - s.margin_right : c.naturalWidth();
			}
			c.layout(w);
			if (mAxis == 1) {
				int x = s.align == 8113 ? (contentWidth - w) / 2 : s.margin_left;
				c.setLayoutX(x);
				c.setLayoutY(pos + s.margin_top);
				pos += s.margin_top + c.getLayoutHeight() + s.margin_bottom;
				extent = pos;
			} else {
				c.setLayoutX(pos + s.margin_left);
				c.setLayoutY(s.margin_top);
				pos += s.margin_left + w + s.margin_right;
				extent = Math.max(extent, s.margin_top + c.getLayoutHeight() + s.margin_bottom);
			}
		}
		return extent;
	}

	public int naturalWidth(Component container) {
		int width = 0;
		for (int i = 0; i < container.countComponents(); i++) {
			Component c = container.getComponent(i);
			if (!c.isVisible())
				continue;
			Style s = c.getStyle();
			int w = s.margin_left + c.naturalWidth() + s.margin_right;
			width = mAxis == 1 ? Math.max(width, w) : width + w;
		}
		return width;
	}
}
