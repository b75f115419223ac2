package com.brivarel.engine.render.core;

/** What the user did to a component: tapped it, held it or touched it down. */
public class Command {
	public static final Command SELECT = new Command();
	public static final Command HOLD = new Command();
	public static final Command FOCUS = new Command();
}
