/*
 * Shows a full-screen dialog with a title bar over a WebView loading the URL. The setters must run
 * before pop, which reads the title and URL while building the views. Dismissing the dialog
 * destroys the WebView and repaints the owner when one is set.
 */
package com.brivarel.engine.render.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

/**
 * 网页窗口: a dialog with the title over the platform's WebView showing the URL. Closing it (the
 * back key) repaints its owner, the page under it.
 */
public class WebDialog implements DialogInterface.OnDismissListener {
	private Main mMain;
	private String mTitle;
	private String mURL;
	private Component mOwner;
	private WebView mWeb;

	public WebDialog(Main main) {
		mMain = main;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setURL(String url) {
		mURL = url;
	}

	public void setOwner(Component owner) {
		mOwner = owner;
	}

	public void pop() {
		LinearLayout content = new LinearLayout(mMain);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		TextView title = new TextView(mMain);
		title.setText(mTitle);
		title.setTextColor(Color.WHITE);
		title.setBackgroundColor(0xFF333333);
		title.setTextSize(18);
		title.setPadding(16, 12, 16, 12);
		content.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		WebView web = new WebView(mMain);
		// Kept so that onDismiss can destroy the WebView when the dialog closes.
		mWeb = web;
		// With a WebViewClient set, links load inside this WebView instead of going to another
		// app.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(mURL);
		content.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Dialog dialog = new Dialog(mMain);
		// The TextView serves as the title bar, so the platform title is removed; this must be
		// requested before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		// The window is stretched after setContentView so the dialog fills the screen instead of
		// wrapping its content.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setOnDismissListener(this);
		dialog.show();
	}

	public void onDismiss(DialogInterface dialog) {
		mWeb.destroy();
		if (mOwner != null)
			mOwner.repaint();
	}
}
