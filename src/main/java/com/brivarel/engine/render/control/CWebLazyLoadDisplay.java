/*
 * Container for lazily loaded content. Its size comes from its style, but it borrows the parent's
 * preferred width or height when its own is negative or undetermined. Before each validate it
 * adopts the parent's layout manager unless the style layout is 8201. A delete event for its
 * document removes the displays of every removed child element and re-lays out the parent, or this
 * component when there is no parent.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebLazyLoad;
import com.brivarel.engine.render.core.AbsoluteLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.LayoutManager;
import com.brivarel.util.L;

/**
 * Tag LazyLoad 组件
 * 
 */
public class CWebLazyLoadDisplay extends Component {
	private int mChildrenNumber;

	public boolean init() {
		setPrefSize(mStyle.width, mStyle.height);
		return true;
	}

	// 非绝对布局时沿用父组件的布局管理器
	private void initLayoutManager() {
		if (mStyle.layout != 8201) {
			LayoutManager lm = getLayoutManager();
			int currentChildrenNumber = countComponents();
			// The manager is replaced when it is the shared AbsoluteLayout instance or the child
			// count differs from mChildrenNumber. A parent using AbsoluteLayout never lends its
			// manager.
			if ((lm == AbsoluteLayout.instance) || (mChildrenNumber != currentChildrenNumber)) {
				if (mParent != null && !(mParent.getLayoutManager() instanceof AbsoluteLayout)) {
					setLayoutManager(mParent.getLayoutManager());
				}
			}
		}
	}
	

	@Override
	public void validate() {
		initLayoutManager();
		// Exceptions from layout are caught and only logged, so validate never throws them.
		try {
			super.validate();
		}catch(Exception e) {
			if(L.DEBUG)
				L.d("CWebLazyLoadDisplay", "throw exception" + e);
		}
	}

	public void refresh(Object data, Object param) {
		if (CWebLazyLoad.EVENT_DELETE.equals(data) && param == mDocument) {
			// Passing null returns the first removed child; each child is passed back to get the
			// next, until null ends the loop.
			CWebElement child = ((CWebLazyLoad) mDocument).removeElement(null);
			while (child != null) {
				Object display = child.getDisplay();
				if (display != null) {
					Component cmp = (Component) display;

					// A display is detached from the parent when one exists, otherwise from this
					// component.
					if (mParent != null) {
						mParent.remove(cmp);
					} else {
						this.remove(cmp);
					}
				}

				child = ((CWebLazyLoad) mDocument).removeElement(child);
			}

			if (mParent != null) {
				mParent.invalidate();
				mParent.repaint();
			} else {
				this.invalidate();
				this.repaint();
			}

		} else {
			super.refresh(data, param);
		}
	}

	// 未指定宽度时使用父组件的宽度
	public int getPrefWidth() {
		// A negative or undetermined width falls back to the parent's. With no parent it
		// stays undetermined.
		int pw = mPrefWidth;
		if (pw < 0 || pw == UNDETERMINED) {
			Component parent = getParent();
			if (parent != null) {
				return parent.getPrefWidth();
			}
			return UNDETERMINED;
		}
		return pw;
	}

	/**
	 * Same fallback as getPrefWidth: the parent's height, or UNDETERMINED with no parent.
	 */
	public int getPrefHeight() {
		int ph = mPrefHeight;
		if (ph < 0 || ph == UNDETERMINED) {
			Component parent = getParent();
			if (parent != null) {
				return parent.getPrefHeight();
			}
			return UNDETERMINED;
		}
		return ph;
	}
}
