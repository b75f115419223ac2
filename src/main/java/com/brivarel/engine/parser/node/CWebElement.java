package com.brivarel.engine.parser.node;

import com.brivarel.application.page.Page;
import com.brivarel.engine.base.IllegalFormatException;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.action.ActionParser;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.CryptUtil;

import java.net.URLEncoder;
import java.util.Vector;

/**
 * A node of a parsed page: its DOM (what the tag says), its style, its children, the page
 * document it belongs to (its root) and the display the renderer made for it.
 */
public abstract class CWebElement {
	protected Vector<CWebElement> mChildren = new Vector<CWebElement>();
	protected DOM mDom;
	private final Style mStyle = new Style();
	private CWebElement mParent;
	private CWebDocument mRoot;
	private Object mDisplay;
	private int mType;

	public abstract Object createDisplay();

	public abstract TagHandler getTagHandler();

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public DOM getDOM() {
		return mDom;
	}

	public void setDOM(DOM dom) {
		mDom = dom;
	}

	public Style getStyle() {
		return mStyle;
	}

	public String getID() {
		return mDom == null ? null : mDom.id;
	}

	public Object getDisplay() {
		return mDisplay;
	}

	public void setDisplay(Object display) {
		mDisplay = display;
	}

	// ---- the tree ----

	public CWebElement getParent() {
		return mParent;
	}

	/** The parent's page document becomes this element's root. */
	public void setParent(CWebElement parent) {
		mParent = parent;
		if (parent != null)
			mRoot = parent.getRoot();
	}

	public CWebDocument getRoot() {
		return mRoot;
	}

	public void setRoot(CWebDocument root) {
		mRoot = root;
	}

	/** The page that owns this element's document. */
	public Object getOwner() {
		return mRoot == null || mRoot == this ? null : mRoot.getOwner();
	}

	/** A snapshot of the children. */
	public Object[] getChildren() {
		return mChildren.toArray();
	}

	public void add(CWebElement child) {
		mChildren.addElement(child);
	}

	protected boolean addChild(String id, CWebElement child) {
		add(child);
		return true;
	}

	/** Joins the parent's children and the document's table of ids. */
	public void attachParent(CWebElement parent) {
		if (parent == null)
			return;
		parent.addChild(getID(), this);
		if (mRoot != null && getID() != null)
			mRoot.putID(getID(), this);
	}

	public void removeAll() {
		mChildren.removeAllElements();
	}

	public void removeID() {
		if (mRoot != null && getID() != null)
			mRoot.removeID(getID(), this);
	}

	/** Drops the ids of the children, and of theirs when recursive. */
	public void clearIDTable(boolean recursive) {
		for (int i = 0; i < mChildren.size(); i++) {
			CWebElement child = mChildren.elementAt(i);
			child.removeID();
			if (recursive)
				child.clearIDTable(true);
		}
	}

	/** The first element below this one with the given id. */
	public CWebElement findFirstElement(String id) {
		if (mRoot != null) {
			CWebElement found = mRoot.getElementByID(id);
			for (CWebElement e = found; e != null; e = e.getParent()) {
				if (e.getParent() == this)
					return found;
			}
		}
		return null;
	}

	public void inheritStyle(CWebElement parent) {
		if (parent != null)
			mStyle.inherit(parent.getStyle());
	}

	/** Takes a tag's style; its background pictures load through the IconCache once the page is known. */
	public void inheritStyle(Style style) {
		mStyle.apply(style);
		if (getOwner() instanceof Page) {
			if (mStyle.background_image != null && mStyle.background_image_object == null)
				mStyle.background_image_object = IconCache.getInstance().load(new Task(this, mStyle.background_image, null, null));
			if (mStyle.active_background_image != null && mStyle.active_background_image_object == null)
				mStyle.active_background_image_object = IconCache.getInstance()
						.load(new Task(this, mStyle.active_background_image, null, null));
		}
	}

	// ---- life ----

	/**
	 * The element is complete. Once its page is on the screen (an AJAX fragment, a loading ring),
	 * the renderer is asked to make its display.
	 */
	public void publish() {
		if (mDisplay == null && mRoot != null && mRoot.getDisplay() != null)
			fireTask(new Task(this, null, null, null), 0);
	}

	/** Publishes the children again. */
	public void rebuild() {
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).rebuild();
	}

	/** Releases the displays of this element and its children; the elements stay. */
	public void release() {
		Object display = mDisplay;
		mDisplay = null;
		if (display != null)
			((Component) display).release();
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).release();
	}

	/** Releases everything, the children and what the displays share with others too. */
	public void releaseAll() {
		Object display = mDisplay;
		mDisplay = null;
		if (display != null)
			((Component) display).releaseAll();
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).releaseAll();
		mChildren.removeAllElements();
	}

	/**
	 * The parser hands a task for this element here; the return value is the operation reported
	 * to the page: 9 to refresh the display with a completed task, 999 for nothing.
	 */
	public int parse(Task task) {
		return task.isComplete() ? 9 : 999;
	}

	/** Hands a task to the page as coming from the parser. */
	public void fireTask(Task task, int operation) {
		Object owner = getOwner();
		if (task.getOwner() == null)
			task.setOwner(owner);
		if (owner instanceof Page)
			((Page) owner).handleTask(2, task, operation);
	}

	// ---- actions ----

	private boolean runAction(String action) {
		return action != null && action.length() > 0 && ActionParser.getInstance().handle(this, action);
	}

	public boolean onClick() {
		return mDom != null && runAction(mDom.onclick);
	}

	public boolean onHold() {
		return mDom != null && runAction(mDom.onhold);
	}

	/** The element has come on the screen: its onShow action runs. */
	public void onShow() {
		if (mDom != null)
			runAction(mDom.onShow);
	}

	public boolean isFocusable() {
		return mDom != null && (mDom.onclick != null || mDom instanceof InputDOM && !((InputDOM) mDom).readOnly);
	}

	// ---- values ----

	/** What the element gives for a name ("id", "value"); null for nothing. */
	protected Object getValue(Object caller, Object param) throws IllegalFormatException {
		return "id".equals(param) ? getID() : null;
	}

	/** The values below this element as a form body: id=value pairs joined by '&', URL-encoded. */
	public String getValues() throws IllegalFormatException {
		StringBuilder body = new StringBuilder();
		collectValues(body);
		return body.toString();
	}

	private void collectValues(StringBuilder body) throws IllegalFormatException {
		Object value = getValue(this, "value");
		if (value != null && getID() != null) {
			try {
				if (body.length() > 0)
					body.append('&');
				body.append(URLEncoder.encode(getID(), "UTF-8")).append('=')
						.append(URLEncoder.encode(value.toString(), "UTF-8"));
			} catch (java.io.UnsupportedEncodingException e) {
			}
		}
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).collectValues(body);
	}

	/** Encrypts a value sent to the shop with the shop's key (null when there is none). */
	public Object encrypt(String value) {
		return CryptUtil.encryptString(value, Settings.getKey());
	}
}
