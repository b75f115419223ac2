package com.brivarel.engine.render.control;

import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brivarel.shop8228.entry.Main;

// TODO(issue 9) placeholder so the tree compiles
public class CWebView extends FrameLayout implements View.OnKeyListener, View.OnClickListener {
	public CWebView(Main main) {
		super(main);
	}

	public boolean init() {
		return false;
	}

	public void loadUrl(String url) {
	}

	public void goBack() {
	}

	public void backToBrivaRel() {
	}

	public void onMenuPressed() {
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	public void onClick(View v) {
	}
}
