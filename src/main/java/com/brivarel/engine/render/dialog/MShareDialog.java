package com.brivarel.engine.render.dialog;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

// TODO(issue 9) placeholder so the tree compiles
public class MShareDialog {
	public static void share(Main main, Component component) {
	}
}
