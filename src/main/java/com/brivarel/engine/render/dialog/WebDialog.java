package com.brivarel.engine.render.dialog;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

// TODO(issue 9) placeholder so the tree compiles
public class WebDialog {
	public WebDialog(Main main) {
	}

	public void setTitle(String title) {
	}

	public void setURL(String url) {
	}

	public void setOwner(Component owner) {
	}

	public void pop() {
	}
}
