package com.brivarel.engine.render.core;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.platform.Settings;

import java.util.Vector;

/**
 * A node of the drawn tree. It has a border box (layout x/y relative to its parent's content box,
 * layout width/height), a content box inside the borders and paddings, children placed by its
 * layout manager, and the element (document) and style it shows.
 */
public class Component {
	/** A size the style leaves open. */
	public static final int UNDETERMINED = 80001;

	protected Style mStyle = new Style();
	protected CWebElement mDocument;
	protected Component mParent;
	protected MScreen mScreen;
	protected int mPrefWidth = UNDETERMINED;
	protected int mPrefHeight = UNDETERMINED;

	private final Vector<Component> mChildren = new Vector<Component>();
	private LayoutManager mLayoutManager = AbsoluteLayout.instance;
	private int mLayoutX, mLayoutY, mLayoutWidth, mLayoutHeight;
	private boolean mValid;
	private boolean mRealVisible;
	private boolean mFocusable;
	private CommandListener mCommandListener;
	private Paint mPaint;
	/** Backgrounds and borders, drawn on the main thread, so that each component's own paint keeps its colour. */
	private static final Paint BOX_PAINT = new Paint();

	public boolean init() {
		return true;
	}

	public void setDocument(CWebElement document) {
		mDocument = document;
	}

	public CWebElement getDocument() {
		return mDocument;
	}

	public void setStyle(Style style) {
		mStyle = style;
		mLayoutX = style.left;
		mLayoutY = style.top;
	}

	public Style getStyle() {
		return mStyle;
	}

	public Component getParent() {
		return mParent;
	}

	public void setScreen(MScreen screen) {
		mScreen = screen;
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).setScreen(screen);
	}

	public MScreen getScreen() {
		return mScreen;
	}

	public Paint getPaint() {
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}
		return mPaint;
	}

	// ---- children ----

	public void add(Component c) {
		c.mParent = this;
		c.setScreen(mScreen);
		mChildren.addElement(c);
		invalidate();
	}

	/** Removes the component from this subtree, wherever it hangs. */
	public boolean remove(Component c) {
		if (mChildren.removeElement(c)) {
			c.mParent = null;
			invalidate();
			return true;
		}
		for (int i = 0; i < mChildren.size(); i++) {
			if (mChildren.elementAt(i).remove(c))
				return true;
		}
		return false;
	}

	public int countComponents() {
		return mChildren.size();
	}

	public Component getComponent(int index) {
		return mChildren.elementAt(index);
	}

	public int getComponentIndex(Component c) {
		return mChildren.indexOf(c);
	}

	/** Releases every child and drops it. */
	public void release() {
		Component[] children = mChildren.toArray(new Component[0]);
		mChildren.removeAllElements();
		for (Component c : children) {
			c.mParent = null;
			c.release();
		}
	}

	/** Like release, and each child lets go of everything it shares with others as well. */
	public void releaseAll() {
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).releaseAll();
		release();
	}

	// ---- sizes and layout ----

	public void setLayoutManager(LayoutManager manager) {
		mLayoutManager = manager;
		invalidate();
	}

	public LayoutManager getLayoutManager() {
		return mLayoutManager;
	}

	public int getPrefWidth() {
		return mPrefWidth;
	}

	public int getPrefHeight() {
		return mPrefHeight;
	}

	public void setPrefWidth(int w) {
		mPrefWidth = w;
	}

	public void setPrefHeight(int h) {
		mPrefHeight = h;
	}

	public void setPrefSize(int w, int h) {
		mPrefWidth = w;
		mPrefHeight = h;
	}

	/** A negative size is a percentage of the screen width; below -100 it is undetermined. */
	static int resolve(int size) {
		if (size == UNDETERMINED || size < -100)
			return UNDETERMINED;
		if (size < 0)
			return -size * Settings.getScreenWidth() / 100;
		return size;
	}

	int resolveWidth() {
		return resolve(getPrefWidth());
	}

	boolean isVisible() {
		return mStyle == null || mStyle.visibility;
	}

	int horizontalInsets() {
		return mStyle.border_left_width + mStyle.padding_left + mStyle.padding_right + mStyle.border_right_width;
	}

	int verticalInsets() {
		return mStyle.border_top_width + mStyle.padding_top + mStyle.padding_bottom + mStyle.border_bottom_width;
	}

	/** The border-box width this component wants when nothing constrains it. */
	int naturalWidth() {
		int w = resolveWidth();
		if (w != UNDETERMINED)
			return w;
		return Math.max(mLayoutManager.naturalWidth(this), measureWidth()) + horizontalInsets();
	}

	/** The width of the component's own content (text, say), without children. */
	protected int measureWidth() {
		return 0;
	}

	/** The height of the component's own content for the given content width. */
	protected int measureHeight(int contentWidth) {
		return 0;
	}

	/** Lays this component out at the width its parent gave it. */
	public void layout(int width) {
		mLayoutWidth = width;
		int used = mLayoutManager.layout(this, getContentWidth());
		used = Math.max(used, measureHeight(getContentWidth())) + verticalInsets();
		int h = resolve(getPrefHeight());
		mLayoutHeight = h == UNDETERMINED ? used : h;
		// the screen's root grows with a page taller than the screen, which then scrolls
		if (mParent == null)
			mLayoutHeight = Math.max(mLayoutHeight, used);
		mValid = true;
	}

	public void validate() {
		if (!mValid)
			layout(mLayoutWidth);
	}

	public void initContentSize() {
		mValid = false;
	}

	public boolean isValid() {
		return mValid;
	}

	/** Marks this component and its parents for a new layout. */
	public void invalidate() {
		mValid = false;
		if (mParent != null)
			mParent.invalidate();
		else if (mScreen != null)
			mScreen.invalidateLayout();
	}

	public void repaint() {
		if (mScreen != null)
			mScreen.repaint();
	}

	/** Lays the whole screen out again and redraws it. */
	public void forceRepaint() {
		invalidate();
		if (mScreen != null) {
			mScreen.invalidateLayout();
			mScreen.repaint();
		}
	}

	/** Called with new data for the component; by default it lays out and redraws. */
	public void refresh(Object data, Object param) {
		invalidate();
		repaint();
	}

	public int getLayoutX() {
		return mLayoutX;
	}

	public int getLayoutY() {
		return mLayoutY;
	}

	public void setLayoutX(int x) {
		mLayoutX = x;
	}

	public void setLayoutY(int y) {
		mLayoutY = y;
	}

	public int getLayoutWidth() {
		return mLayoutWidth;
	}

	public int getLayoutHeight() {
		return mLayoutHeight;
	}

	public int getContentWidth() {
		return mLayoutWidth - horizontalInsets();
	}

	public int getContentHeight() {
		return mLayoutHeight - verticalInsets();
	}

	// ---- visibility on the screen ----

	public boolean isRealVisible() {
		return mRealVisible;
	}

	public void setRealVisible(boolean visible) {
		mRealVisible = visible;
	}

	/**
	 * Tells this component and its children whether they are really on the screen, scrolled to
	 * the given position: a component is visible when its box meets the screen and every
	 * ancestor's content box.
	 */
	public void checkRealPosition(int position) {
		Rect clip = new Rect(0, position, Settings.getScreenWidth(), position + Settings.getScreenHeight());
		for (Component p = mParent; p != null; p = p.mParent) {
			if (!clip.intersect(p.contentRect()))
				clip.setEmpty();
		}
		Rect origin = mParent == null ? new Rect() : mParent.contentRect();
		checkRealPosition(origin.left, origin.top, clip);
	}

	/** The content box in screen coordinates, before scrolling. */
	private Rect contentRect() {
		int x = 0, y = 0;
		for (Component p = this; p != null; p = p.mParent) {
			x += p.mLayoutX + p.mStyle.border_left_width + p.mStyle.padding_left;
			y += p.mLayoutY + p.mStyle.border_top_width + p.mStyle.padding_top;
		}
		return new Rect(x, y, x + getContentWidth(), y + getContentHeight());
	}

	private void checkRealPosition(int originX, int originY, Rect clip) {
		int left = originX + mLayoutX;
		int top = originY + mLayoutY;
		boolean visible = isVisible() && !clip.isEmpty()
				&& Rect.intersects(clip, new Rect(left, top, left + mLayoutWidth, top + mLayoutHeight));
		if (visible != mRealVisible)
			setRealVisible(visible);
		int cx = left + mStyle.border_left_width + mStyle.padding_left;
		int cy = top + mStyle.border_top_width + mStyle.padding_top;
		Rect inner = new Rect(clip);
		if (!visible || !inner.intersect(cx, cy, cx + getContentWidth(), cy + getContentHeight()))
			inner.setEmpty();
		for (int i = 0; i < mChildren.size(); i++)
			mChildren.elementAt(i).checkRealPosition(cx, cy, inner);
	}

	// ---- drawing ----

	/**
	 * Draws the background, then the content and the children clipped to the content box, then
	 * the box's borders on top.
	 */
	public void paint(Canvas canvas) {
		if (!isVisible())
			return;
		validate();
		if (mStyle.background_color != 0) {
			Paint p = BOX_PAINT;
			p.setColor(mStyle.background_color);
			canvas.drawRect(0, 0, mLayoutWidth, mLayoutHeight, p);
		}
		canvas.save();
		canvas.translate(mStyle.border_left_width + mStyle.padding_left, mStyle.border_top_width + mStyle.padding_top);
		canvas.clipRect(0, 0, getContentWidth(), getContentHeight());
		onDraw(canvas);
		for (int i = 0; i < mChildren.size(); i++) {
			Component c = mChildren.elementAt(i);
			canvas.save();
			canvas.translate(c.mLayoutX, c.mLayoutY);
			c.paint(canvas);
			canvas.restore();
		}
		canvas.restore();
		onDrawBox(canvas);
	}

	/** Draws the component's own content, with the canvas at its content box. */
	public void onDraw(Canvas canvas) {
	}

	/** Draws the box's borders, with the canvas at the border box. */
	public void onDrawBox(Canvas canvas) {
		Paint p = BOX_PAINT;
		p.setColor(mStyle.border_color);
		int w = mLayoutWidth, h = mLayoutHeight;
		if (mStyle.border_top_width > 0)
			canvas.drawRect(0, 0, w, mStyle.border_top_width, p);
		if (mStyle.border_bottom_width > 0)
			canvas.drawRect(0, h - mStyle.border_bottom_width, w, h, p);
		if (mStyle.border_left_width > 0)
			canvas.drawRect(0, 0, mStyle.border_left_width, h, p);
		if (mStyle.border_right_width > 0)
			canvas.drawRect(w - mStyle.border_right_width, 0, w, h, p);
	}

	// ---- input ----

	public void setCommandListener(CommandListener listener) {
		mCommandListener = listener;
	}

	public CommandListener getCommandListener() {
		return mCommandListener;
	}

	public void setFocusable(boolean focusable) {
		mFocusable = focusable;
	}

	public boolean isFocusable() {
		return mFocusable || mCommandListener != null;
	}

	/** The deepest visible component under the point, given in this component's border box. */
	public Component getComponentAt(int x, int y) {
		if (!isVisible() || x < 0 || y < 0 || x >= mLayoutWidth || y >= mLayoutHeight)
			return null;
		int cx = x - mStyle.border_left_width - mStyle.padding_left;
		int cy = y - mStyle.border_top_width - mStyle.padding_top;
		for (int i = mChildren.size() - 1; i >= 0; i--) {
			Component c = mChildren.elementAt(i);
			Component hit = c.getComponentAt(cx - c.mLayoutX, cy - c.mLayoutY);
			if (hit != null)
				return hit;
		}
		return this;
	}

	/** A key event (type 12 down, 13 up); true when consumed. */
	public boolean onKey(int type, int keyCode) {
		return false;
	}

	/** A gesture not consumed here goes up to the parent; true when somebody consumed it. */
	public boolean onGesture(int id, int xy) {
		return mParent != null && mParent.onGesture(id, xy);
	}
}
