/*
 * Builds and shows the platform alert inside the constructor, wiring the positive button, and the
 * negative one if present, to the parameters' callbacks.
 */
package com.brivarel.engine.render.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brivarel.shop8228.entry.Main;

/** Shows the platform's alert for an MAlertDialogParameters as soon as it is made. */
public class MAlertDialog {
	public MAlertDialog(Main main, Object parameters) {
		// Any object other than an MAlertDialogParameters fails this cast.
		final MAlertDialogParameters p = (MAlertDialogParameters) parameters;
		AlertDialog.Builder builder = new AlertDialog.Builder(main).setTitle(p.title).setMessage(p.message)
				.setPositiveButton(p.positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						p.onPositive();
					}
				});
		// A null negative label leaves the alert with a single button.
		if (p.negative != null) {
			builder.setNegativeButton(p.negative, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					p.onNegative();
				}
			});
		}
		builder.show();
	}
}
