package com.brivarel.engine.render.dialog;

import android.content.Intent;

import com.brivarel.application.page.Page;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

/**
 * 分享: offers the platform's share chooser (ACTION_SEND, plain text) with the element's title and
 * the address of the page it is on.
 */
public class MShareDialog {
	public static void share(Main main, Component component) {
		CWebElement e = component.getDocument();
		String title = e == null || e.getDOM() == null || e.getDOM().title == null ? "" : e.getDOM().title;
		Object page = e == null ? null : e.getOwner();
		String url = page instanceof Page ? ((Page) page).getUrl() : null;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, url == null ? title : title + " " + url);
		main.startActivity(Intent.createChooser(send, "分享"));
	}
}
