package com.brivarel.engine.render.dialog;

/** What an alert shows: a title, a message and its buttons, and what each button does. */
public class MAlertDialogParameters {
	public String title;
	public String message;
	public String positive = "确定";
	/** Null for an alert with one button. */
	public String negative;

	public MAlertDialogParameters(String title, String message) {
		this.title = title;
		this.message = message;
	}

	public void onPositive() {
	}

	public void onNegative() {
	}
}
