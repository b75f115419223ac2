package com.brivarel.engine.render.control;

import com.brivarel.engine.render.core.Component;

/** Shows one of its children at a time in its place; the others are hidden. */
public class CWebDisplaceDisplay extends Component {
	private Component mCurrent;

	public Object getCurChild() {
		if (mCurrent == null && countComponents() > 0)
			mCurrent = getComponent(0);
		return mCurrent;
	}

	/** Puts the child in the place of the one shown. */
	public void scrollToChild(Component child) {
		if (child == null || getComponentIndex(child) < 0)
			return;
		mCurrent = child;
		for (int i = 0; i < countComponents(); i++)
			getComponent(i).getStyle().visibility = getComponent(i) == child;
		invalidate();
		repaint();
	}
}
