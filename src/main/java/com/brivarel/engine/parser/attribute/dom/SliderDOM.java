package com.brivarel.engine.parser.attribute.dom;

public class SliderDOM extends DOM {
	/** 0 no dots, 1 dots on a translucent bar, 2 dots alone. */
	public int navigation;
}
