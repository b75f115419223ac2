package com.brivarel.engine.render.BarCode;

import android.widget.FrameLayout;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

// TODO(issue 7) placeholder so the tree compiles
public class BarCodeView extends FrameLayout {
	public BarCodeView(Main main) {
		super(main);
	}

	public boolean init(Component input) {
		return false;
	}
}
