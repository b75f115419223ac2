/*
 * Shows the message as a short platform toast; no dialog object is kept.
 */
package com.brivarel.engine.render.dialog;

import android.widget.Toast;

import com.brivarel.shop8228.entry.Main;

public class MToastDialog {
	public static void showMsg(Main main, String message) {
		Toast.makeText(main, message, Toast.LENGTH_SHORT).show();
	}
}
