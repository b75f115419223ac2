package com.brivarel.engine.render.control;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.shop8228.entry.R;

/**
 * 网页界面: a full-screen screen around the platform's WebView. Links open inside it; back walks
 * the web view's history and then returns to the page; the menu key shows the four-item web menu
 * (refresh, settings, exit, back to the page).
 */
public class CWebView extends FrameLayout implements View.OnKeyListener, View.OnClickListener {
	private WebView mWebView;

	public CWebView(Main main) {
		super(main);
	}

	public boolean init() {
		mWebView = new WebView(getContext());
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Without a client, links would leave the app for the browser.
		mWebView.setWebViewClient(new WebViewClient());
		addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return true;
	}

	public void loadUrl(String url) {
		mWebView.loadUrl(url);
	}

	/** One step back in the web view's history; with none left, back to the page. */
	public void goBack() {
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			backToBrivaRel();
	}

	/** Leaves the web view for the page under it. */
	public void backToBrivaRel() {
		dismissMenu();
		if (ScreenManager.getCurrent() == this) {
			ScreenManager.goBack();
			ScreenManager.resume();
		}
		mWebView.stopLoading();
		mWebView.destroy();
	}

	public void onMenuPressed() {
		ScreenManager.postMessage(ScreenManager.POPUP_MENU, this);
	}

	private void dismissMenu() {
		PopupWindow menu = SystemMenu.getInstance().getPopupWindow();
		if (menu != null && menu.isShowing())
			menu.dismiss();
	}

	/** Keys while the menu is open: menu or back closes it. */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP)
				dismissMenu();
			return true;
		}
		return false;
	}

	/** The web menu's items. */
	public void onClick(View v) {
		dismissMenu();
		int id = v.getId();
		if (id == R.id.web_menu_refresh)
			mWebView.reload();
		else if (id == R.id.web_menu_setting)
			ScreenManager.postMessage(ScreenManager.POPUP_SET);
		else if (id == R.id.web_menu_quit)
			ScreenManager.postMessage(ScreenManager.POPUP_ALERT, new ExitDialogParameters());
		else if (id == R.id.web_menu_back)
			backToBrivaRel();
	}
}
