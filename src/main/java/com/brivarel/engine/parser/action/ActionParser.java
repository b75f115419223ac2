/*
 * Splits an action at its first colon into a verb and an argument, then either fires a Task from
 * the element with the operation number of that verb or posts a message to ScreenManager. post,
 * resolve and nearest prepare the arguments of the verbs that need them, and the popup verbs hand
 * the element's display to the screen. False means the verb is unknown or the element lacks what
 * the verb needs.
 */
package com.brivarel.engine.parser.action;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.application.page.Page;
import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebSlider;
import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;

/**
 * Runs an element's action, written `verb:argument`: go, post, ajax, back, reload, stop,
 * download, backto, alert, toast, form, navigation, select, contextmenu, share, webview, webdialog,
 * setting and exit. True when the action was understood.
 */
public class ActionParser {
	private static ActionParser instance;

	public static synchronized ActionParser getInstance() {
		if (instance == null)
			instance = new ActionParser();
		return instance;
	}

	public boolean handle(CWebElement element, String action) {
		if (element == null || action == null)
			return false;
		// Only the first colon splits: "go:/a?x=1:2" gives verb "go" and argument "/a?x=1:2". With
		// no colon the argument is null.
		int colon = action.indexOf(':');
		String verb = (colon < 0 ? action : action.substring(0, colon)).trim();
		String arg = colon < 0 ? null : action.substring(colon + 1).trim();
		if ("go".equals(verb)) {
			element.fireTask(new Task(element, arg, "GET", null), 4);
		} else if ("post".equals(verb)) {
			return post(element, arg);
		} else if ("ajax".equals(verb)) {
			// ajax needs a CWebDiv at or above the element; without one the action counts as not
			// understood.
			CWebDiv div = (CWebDiv) nearest(element, CWebDiv.class);
			if (div == null)
				return false;
			div.handleAction(arg, "GET", 3);
		} else if ("back".equals(verb)) {
			element.fireTask(new Task(), 6);
		} else if ("reload".equals(verb)) {
			element.fireTask(new Task(), 5);
		} else if ("stop".equals(verb)) {
			element.fireTask(new Task(), 10);
		} else if ("download".equals(verb)) {
			// The "||" padding and the -1 limit always leave at least three parts: "f|a" becomes
			// "f|a||", which gives f, a, "", "".
			String[] parts = (arg + "||").split("\\|", -1);
			// The parameter takes the third field first, then the second: for "f|a|b" it is {b,
			// a}.
			element.fireTask(new Task(element, parts[0], "GET", new String[] { parts[2], parts[1] }), 11);
		} else if ("backto".equals(verb)) {
			CWebElement slider = nearest(element, CWebSlider.class);
			// backto needs an enclosing CWebSlider and a root whose display is a CWebPageDisplay.
			Object page = element.getRoot() == null ? null : element.getRoot().getDisplay();
			if (slider == null || !(page instanceof CWebPageDisplay))
				return false;
			((CWebPageDisplay) page).registerBack(slider, arg);
		} else if ("alert".equals(verb)) {
			ScreenManager.postMessage(ScreenManager.POPUP_ALERT, new MAlertDialogParameters(null, arg));
		} else if ("toast".equals(verb)) {
			ScreenManager.postMessage(ScreenManager.POPUP_TOAST, arg);
		} else if ("form".equals(verb)) {
			return popup(ScreenManager.POPUP_FORM, element);
		} else if ("navigation".equals(verb)) {
			return popup(ScreenManager.POPUP_NAVIGATION, element);
		} else if ("select".equals(verb)) {
			return popup(ScreenManager.POPUP_SELECT, element);
		} else if ("contextmenu".equals(verb)) {
			return popup(ScreenManager.POPUP_CONTEXTMENU, element);
		} else if ("share".equals(verb)) {
			return popup(ScreenManager.POPUP_SHARE, element);
		} else if ("webview".equals(verb)) {
			ScreenManager.postMessage(ScreenManager.POPUP_WEBVIEW, resolve(element, arg));
		} else if ("webdialog".equals(verb)) {
			// One "|" of padding guarantees a second part: "p" gives {"p", ""}.
			String[] parts = (arg + "|").split("\\|", -1);
			ScreenManager.postMessage(ScreenManager.POPUP_WEBDIALOG, new String[] { resolve(element, parts[0]), parts[1] });
		} else if ("setting".equals(verb)) {
			ScreenManager.postMessage(ScreenManager.POPUP_SET);
		} else if ("exit".equals(verb)) {
			ScreenManager.postMessage(ScreenManager.POPUP_ALERT, new ExitDialogParameters());
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Sends the page's inputs as id=value to the URL (the query part of a POST is its body); an
	 * input that fails its checks says why and nothing is sent.
	 */
	private boolean post(CWebElement element, String url) {
		String body;
		try {
			// Collecting the values runs the inputs' checks. On a failure its message is toasted
			// and true is still returned, because the action was understood. An element without a
			// root posts with no values.
			body = element.getRoot() == null ? "" : element.getRoot().getValues();
		} catch (IllegalFormatException e) {
			ScreenManager.postMessage(ScreenManager.POPUP_TOAST, e.getMessage());
			return true;
		}
		// The values join with "?" or "&" depending on whether the URL already has a query:
		// "/s?a=1" with "b=2" gives "/s?a=1&b=2".
		if (body.length() > 0)
			url = url + (url.indexOf('?') < 0 ? '?' : '&') + body;
		element.fireTask(new Task(element, url, "POST", null), 4);
		return true;
	}

	private static boolean popup(int message, CWebElement element) {
		// Without a display there is nothing to pop up, so the action counts as not understood.
		if (element.getDisplay() == null)
			return false;
		ScreenManager.postMessage(message, element.getDisplay());
		return true;
	}

	/** The element itself or its nearest ancestor of the class. */
	private static CWebElement nearest(CWebElement element, Class<?> type) {
		for (CWebElement e = element; e != null; e = e.getParent()) {
			if (type.isInstance(e))
				return e;
		}
		return null;
	}

	/** A URL relative to the page; an empty or missing one reaches ScreenManager as it is. */
	private static String resolve(CWebElement element, String url) {
		// Only an element owned by a Page has a base to resolve against; otherwise the URL goes on
		// unchanged.
		Object page = element.getOwner();
		return page instanceof Page && url != null && url.length() > 0 ? ((Page) page).parseURL(url) : url;
	}
}
