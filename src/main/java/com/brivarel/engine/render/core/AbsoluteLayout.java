package com.brivarel.engine.render.core;

/** Children keep the positions they were given (a style's left and top, or set by code). */
public class AbsoluteLayout implements LayoutManager {
	/** The shared instance, every component's layout until it is given another. */
	public static final AbsoluteLayout instance = new AbsoluteLayout();

	public int layout(Component container, int contentWidth) {
		int height = 0;
		for (int i = 0; i < container.countComponents(); i++) {
			Component c = container.getComponent(i);
			if (!c.isVisible())
				continue;
			int w = c.resolveWidth();
			c.layout(w == Component.UNDETERMINED ? Math.min(c.naturalWidth(), contentWidth) : w);
			height = Math.max(height, c.getLayoutY() + c.getLayoutHeight());
		}
		return height;
	}

	public int naturalWidth(Component container) {
		int width = 0;
		for (int i = 0; i < container.countComponents(); i++) {
			Component c = container.getComponent(i);
			if (c.isVisible())
				width = Math.max(width, c.getLayoutX() + c.naturalWidth());
		}
		return width;
	}
}
