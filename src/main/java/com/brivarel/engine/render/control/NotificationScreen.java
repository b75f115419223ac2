package com.brivarel.engine.render.control;

import android.view.View;

import com.brivarel.shop8228.entry.Main;

// TODO(issue 10) placeholder so the tree compiles
public class NotificationScreen extends View {
	public NotificationScreen(Main main) {
		super(main);
	}

	public boolean init(Main main) {
		return false;
	}
}
