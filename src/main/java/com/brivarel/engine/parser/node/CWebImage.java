package com.brivarel.engine.parser.node;

import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.render.control.CWebImageDisplay;

/**
 * A picture (tag `image`). When its tag ends it loads its src through the IconCache; the picture
 * comes back as a completed task whose data is the IconCacheObject, which the display shows (or
 * the alt text while there is none).
 */
public class CWebImage extends CWebElement {
	public static TagHandler tagHandler = null;
	private boolean mRealVisible;
	/** The load of src: element and parameter this element. */
	private Task mTask;
	/** The picture is in: mTask completed with an IconCacheObject. */
	private volatile boolean mLoaded;
	/** The display the picture was last handed to. */
	private volatile Object mFedDisplay;

	public CWebImage(DOM dom) {
		setType(17);
		setDOM(dom);
	}

	public Object createDisplay() {
		return new CWebImageDisplay();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}

	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebImageTagHandler();
		return tagHandler;
	}

	public boolean isRealVisible() {
		return mRealVisible;
	}

	public void setRealVisible(boolean visible) {
		mRealVisible = visible;
	}

	/** Starts loading src; a picture already cached completes the task at once. */
	void load() {
		String src = ((ImageDOM) getDOM()).src;
		if (src == null || src.length() == 0 || mTask != null)
			return;
		mTask = new Task(this, src, null, this);
		IconCache.getInstance().load(mTask);
		mLoaded = mTask.isComplete() && mTask.getData() instanceof IconCacheObject;
	}

	/** The load's result: 9 (the display takes the picture) when it came, else 999 (alt text stays). */
	public int parse(Task task) {
		if (task != mTask)
			return super.parse(task);
		if (task.isComplete() && task.getData() instanceof IconCacheObject) {
			mFedDisplay = getDisplay();
			mLoaded = true;
			return 9;
		}
		return 999;
	}

	/**
	 * The display is really visible. A display that has not had the picture (it came before the
	 * display was built, or the display was rebuilt on going back) gets it now.
	 */
	public void onShow() {
		super.onShow();
		Object display = getDisplay();
		if (mLoaded && display != null && display != mFedDisplay) {
			mFedDisplay = display;
			Task task = new Task(this, mTask.getData(), null, this);
			task.complete();
			fireTask(task, 9);
		}
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
}
