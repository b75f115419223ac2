package com.brivarel.engine.parser.attribute.dom;

public class LazyLoadDOM extends DOM {
	/** How many children the list keeps before the oldest are removed. */
	public int maxSize;
}
