package com.brivarel.engine.base;

/** An input value that fails its checks; the message is shown to the user. */
public class IllegalFormatException extends Exception {
	public IllegalFormatException(String message) {
		super(message);
	}
}
