/*
 * Keeps one static progress dialog for page loads, built on the first popup and reused after that.
 * popup resets it, shows it and hands it to PageManager; exit hides it and drops it, so the next
 * popup builds a new one.
 */
package com.brivarel.engine.render.dialog;

import android.app.ProgressDialog;
import android.view.View;

import com.brivarel.application.page.PageManager;
import com.brivarel.shop8228.entry.Main;

/** The page load dialog: a percentage bar over the current screen. */
public class MProgressDialog {
	private static ProgressDialog sDialog;

	public static void popup(Main main, View current) {
		if (sDialog == null) {
			sDialog = new ProgressDialog(main);
			sDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			sDialog.setMax(100);
			sDialog.setMessage("页面加载中...");
			sDialog.setCancelable(false);
		}
		// Without this reset, a reused dialog would show the last load's percentage.
		sDialog.setProgress(0);
		sDialog.show();
		if (PageManager.getInstance() != null)
			PageManager.getInstance().setPageLoadDlg(sDialog);
	}

	public static void dismissDialog() {
		if (sDialog != null && sDialog.isShowing())
			sDialog.dismiss();
	}

	public static void exit() {
		dismissDialog();
		sDialog = null;
	}
}
