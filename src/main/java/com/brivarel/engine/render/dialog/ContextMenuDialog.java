package com.brivarel.engine.render.dialog;

import android.app.Dialog;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

// TODO(issue 9) placeholder so the tree compiles
public class ContextMenuDialog extends Dialog {
	public ContextMenuDialog(Main main) {
		super(main);
	}

	public boolean init(Component root) {
		return false;
	}
}
