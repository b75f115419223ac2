package com.brivarel.engine.render.dialog;

import com.brivarel.shop8228.entry.Main;

// TODO(issue 9) placeholder so the tree compiles
public class MSelectDialog {
	public MSelectDialog(Main main, Object root) {
	}
}
