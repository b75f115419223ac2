package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.render.core.AbsoluteLayout;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.Font;
import com.brivarel.util.StringUtil;

import java.util.Vector;

/**
 * A div: a box laid out as its style says (8201 absolute, 8202 horizontal, vertical otherwise),
 * showing its title as text while it shows no children; a tap runs its onclick. Once really on
 * the screen it asks its element to run its onShow action.
 */
public class CWebDivDisplay extends Component implements CommandListener {
	private Font mFont;

	public boolean init() {
		setPrefSize(mStyle.width, mStyle.height);
		if (mStyle.layout == 8201)
			setLayoutManager(AbsoluteLayout.instance);
		else
			setLayoutManager(new BoxLayout(mStyle.layout == 8202 ? 0 : 1));
		mFont = new Font();
		mFont.set(mStyle);
		if (mDocument.isFocusable())
			setCommandListener(this);
		return true;
	}

	/** A div shows its title while none of its children shows (a container's title heads its popups). */
	private String getTitle() {
		for (int i = 0; i < countComponents(); i++) {
			if (getComponent(i).getStyle().visibility)
				return null;
		}
		return mDocument == null || mDocument.getDOM() == null ? null : mDocument.getDOM().title;
	}

	protected int measureWidth() {
		mFont.bind(getPaint());
		return getTitle() == null ? 0 : mFont.stringWidth(getTitle());
	}

	protected int measureHeight(int contentWidth) {
		if (getTitle() == null)
			return 0;
		mFont.bind(getPaint());
		return StringUtil.format(getTitle(), mFont, contentWidth, contentWidth).size() * mFont.getHeight();
	}

	public void onDraw(Canvas canvas) {
		String title = getTitle();
		if (title == null)
			return;
		Paint paint = getPaint();
		mFont.bind(paint);
		paint.setColor(mStyle.color);
		boolean centre = mStyle.text_align == 8113;
		paint.setTextAlign(centre ? Paint.Align.CENTER : Paint.Align.LEFT);
		Vector<String> lines = StringUtil.format(title, mFont, getContentWidth(), getContentWidth());
		int y = mFont.getBaseLineOffset();
		for (int i = 0; i < lines.size(); i++) {
			canvas.drawText(lines.elementAt(i), centre ? getContentWidth() / 2 : 0, y, paint);
			y += mFont.getHeight();
		}
		paint.setTextAlign(Paint.Align.LEFT);
	}

	/** Drops the child displays; their elements release them. */
	public void releaseChildren() {
		while (countComponents() > 0)
			remove(getComponent(0));
		invalidate();
		repaint();
	}

	public void setRealVisible(boolean visible) {
		boolean shown = !isRealVisible() && visible;
		super.setRealVisible(visible);
		if (shown && mDocument.getDOM().onShow != null)
			((CWebDiv) mDocument).handleShowing();
	}

	public boolean onCommand(Command command, Component component) {
		return mDocument.onClick();
	}

	public boolean onHold(Command command, Component component) {
		return mDocument.onHold();
	}

	public boolean onFocus(Command command, Component component) {
		return false;
	}
}
