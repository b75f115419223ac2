package com.brivarel.engine.render.core;

/** Places a container's children inside its content box. */
public interface LayoutManager {
	/**
	 * Sizes and positions the children for the given content width; returns the content height
	 * they use.
	 */
	int layout(Component container, int contentWidth);

	/** The content width the children want when nothing constrains them. */
	int naturalWidth(Component container);
}
