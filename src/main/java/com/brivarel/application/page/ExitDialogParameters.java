package com.brivarel.application.page;

import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;
import com.brivarel.platform.Settings;

/** The exit confirmation: OK ends the app with the user settings saved, cancel stays. */
public class ExitDialogParameters extends MAlertDialogParameters {
	public ExitDialogParameters() {
		super("退出", "确定要退出吗?");
		negative = "取消";
	}

	public void onPositive() {
		ScreenManager.exit();
		Settings.exit();
		ScreenManager.postMessage(ScreenManager.EXIT_PROGRAM);
	}
}
