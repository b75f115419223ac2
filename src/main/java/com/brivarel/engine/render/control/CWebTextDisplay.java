package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.Font;

/** A line of text: the content that getContent gives, in the style's font and colour. */
public class CWebTextDisplay extends Component implements CommandListener {
	protected Font mFont;

	protected String getContent() {
		return mDocument == null || mDocument.getDOM() == null ? null : mDocument.getDOM().title;
	}

	protected void initFont() {
		mFont = new Font();
		mFont.set(mStyle);
	}

	/** The style's size; an undetermined side follows the content. */
	protected void initSize() {
		setPrefSize(mStyle.width, mStyle.height);
	}

	protected int measureWidth() {
		mFont.bind(getPaint());
		String content = getContent();
		return content == null ? 0 : mFont.stringWidth(content);
	}

	protected int measureHeight(int contentWidth) {
		mFont.bind(getPaint());
		return mFont.getHeight();
	}

	public void onDraw(Canvas canvas) {
		String content = getContent();
		if (content == null)
			return;
		Paint paint = getPaint();
		mFont.bind(paint);
		paint.setColor(mStyle.color);
		int y = (getContentHeight() - mFont.getHeight()) / 2 + mFont.getBaseLineOffset();
		canvas.drawText(content, 0, y, paint);
	}

	public boolean onCommand(Command command, Component component) {
		return false;
	}

	public boolean onHold(Command command, Component component) {
		return mDocument.onHold();
	}

	public boolean onFocus(Command command, Component component) {
		return false;
	}
}
