package com.brivarel.engine.parser.node;

import com.brivarel.application.page.Page;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebPageDisplay;

import java.util.Hashtable;

/** The root of a page (tag `document`): its URL, its page and the table of its elements' ids. */
public class CWebDocument extends CWebElement {
	public static TagHandler tagHandler = null;
	private final Hashtable<String, CWebElement> mIDs = new Hashtable<String, CWebElement>();
	private String mUrl;
	private Page mOwner;

	public CWebDocument(DOM dom) {
		setType(0);
		setDOM(dom);
		setRoot(this);
	}

	public Object createDisplay() {
		return new CWebPageDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebDocumentTagHandler();
		return tagHandler;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public Object getOwner() {
		return mOwner;
	}

	public void setOwner(Page owner) {
		mOwner = owner;
	}

	void putID(String id, CWebElement element) {
		mIDs.put(id, element);
	}

	void removeID(String id, CWebElement element) {
		if (mIDs.get(id) == element)
			mIDs.remove(id);
	}

	CWebElement getElementByID(String id) {
		return id == null ? null : mIDs.get(id);
	}

	/**
	 * The page's task to show this document (element and parameter both the document): the
	 * renderer is asked to build the displays, and element collection is reported done (8).
	 */
	public int parse(Task task) {
		if (task.getElement() == this && task.getParameter() == this) {
			fireTask(new Task(this, null, null, this, task.getOwner()), 0);
			task.complete();
			return 8;
		}
		return super.parse(task);
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
}
