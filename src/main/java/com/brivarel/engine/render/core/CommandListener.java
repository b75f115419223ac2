package com.brivarel.engine.render.core;

/** Receives a component's commands; each returns true when it consumed the command. */
public interface CommandListener {
	boolean onCommand(Command command, Component component);

	boolean onHold(Command command, Component component);

	boolean onFocus(Command command, Component component);
}
