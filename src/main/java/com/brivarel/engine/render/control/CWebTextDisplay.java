package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.util.Font;

/**
 * A line of text: the content that getContent gives, in the style's font and colour. For an input
 * a checkbox or radio draws its mark before the text; a tap toggles it, and submit and reset run
 * their onclick (onCommand, which CWebInputDisplay calls first).
 */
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

	/** The input's DOM when this shows a checkbox or a radio, else null. */
	private InputDOM markDom() {
		DOM dom = mDocument == null ? null : mDocument.getDOM();
		if (dom instanceof InputDOM && (((InputDOM) dom).type == 8006 || ((InputDOM) dom).type == 8007))
			return (InputDOM) dom;
		return null;
	}

	/** Room the check mark takes before the text: a square of the line height and a gap. */
	private int markWidth() {
		return markDom() == null ? 0 : mFont.getHeight() + mFont.getHeight() / 3;
	}

	protected int measureWidth() {
		mFont.bind(getPaint());
		String content = getContent();
		return markWidth() + (content == null ? 0 : mFont.stringWidth(content));
	}

	protected int measureHeight(int contentWidth) {
		mFont.bind(getPaint());
		return mFont.getHeight();
	}

	public void onDraw(Canvas canvas) {
		Paint paint = getPaint();
		mFont.bind(paint);
		paint.setColor(mStyle.color);
		int top = (getContentHeight() - mFont.getHeight()) / 2;
		InputDOM mark = markDom();
		if (mark != null) {
			int size = mFont.getHeight();
			int inset = size / 5;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Math.max(1, size / 12));
			if (mark.type == 8007) {
				canvas.drawCircle(size / 2f, top + size / 2f, size / 2f - inset, paint);
			} else {
				canvas.drawRect(inset, top + inset, size - inset, top + size - inset, paint);
			}
			paint.setStyle(Paint.Style.FILL);
			if (mark.checked) {
				if (mark.type == 8007)
					canvas.drawCircle(size / 2f, top + size / 2f, size / 2f - 2 * inset, paint);
				else
					canvas.drawRect(2 * inset, top + 2 * inset, size - 2 * inset, top + size - 2 * inset, paint);
			}
			paint.setStrokeWidth(0);
		}
		String content = getContent();
		if (content == null)
			return;
		canvas.drawText(content, markWidth(), top + mFont.getBaseLineOffset(), paint);
	}

	/**
	 * Consumes what the input does itself: a read-only input does nothing, a checkbox toggles, a
	 * radio is checked and its sibling radios cleared (both then run onChange), submit and reset
	 * run their onclick. Anything else is left to the caller (the edit dialogs).
	 */
	public boolean onCommand(Command command, Component component) {
		DOM d = mDocument == null ? null : mDocument.getDOM();
		if (!(d instanceof InputDOM))
			return false;
		InputDOM dom = (InputDOM) d;
		if (dom.readOnly)
			return true;
		switch (dom.type) {
		case 8006:
			dom.checked = !dom.checked;
			break;
		case 8007:
			if (dom.checked)
				return true;
			CWebElement parent = mDocument.getParent();
			Object[] siblings = parent == null ? new Object[0] : parent.getChildren();
			for (int i = 0; i < siblings.length; i++) {
				DOM other = ((CWebElement) siblings[i]).getDOM();
				if (other instanceof InputDOM && ((InputDOM) other).type == 8007) {
					((InputDOM) other).checked = false;
					if (((CWebElement) siblings[i]).getDisplay() != null)
						((Component) ((CWebElement) siblings[i]).getDisplay()).invalidate();
				}
			}
			dom.checked = true;
			break;
		case 8003:
		case 8002:
			mDocument.onClick();
			return true;
		default:
			return false;
		}
		invalidate();
		repaint();
		((CWebInput) mDocument).onChange();
		return true;
	}

	public boolean onHold(Command command, Component component) {
		return mDocument.onHold();
	}

	public boolean onFocus(Command command, Component component) {
		return false;
	}
}
