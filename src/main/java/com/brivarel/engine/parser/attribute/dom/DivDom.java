package com.brivarel.engine.parser.attribute.dom;

public class DivDom extends DOM {
	public String onload;
	/** The child that gives a select list its title. */
	public boolean islable;
	/** The child that a select list starts on. */
	public boolean select;
}
