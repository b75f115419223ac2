package com.brivarel.engine.render.dialog;

import android.app.Dialog;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

// TODO(issue 7) placeholder so the tree compiles
public class MDatePickerDialog extends Dialog {
	public MDatePickerDialog(Main main, Component input) {
		super(main);
	}

	public boolean init() {
		return false;
	}
}
