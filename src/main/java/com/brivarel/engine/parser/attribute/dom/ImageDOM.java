package com.brivarel.engine.parser.attribute.dom;

public class ImageDOM extends DOM {
	public String src;
	public String alt;
	/** 100 lets the picture be recycled once unused; higher keeps it longer. */
	public int priority = 100;

	public boolean isClickable() {
		return onclick != null;
	}
}
