/*
 * Input field display built on the text display. It decides from the input DOM whether clicks are
 * handled, masks content for type 8008, and on a click the superclass leaves unconsumed posts a
 * ScreenManager popup chosen by the DOM type. validate recomputes the size before superclass
 * layout.
 */
package com.brivarel.engine.render.control;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;

public class CWebInputDisplay extends CWebTextDisplay {
	/**
	 * 输入文本扩展信息
	 */
	private InputDOM		mDom;

	/**
	 * 组件构造后的初始化
	 */
	public boolean init() {
		mDom = (InputDOM) mDocument.getDOM();

		if (mDocument != null && mDocument.isFocusable()) {
			setCommandListener(this); // 文本框需要监听焦点才能进入编辑状态
		}
		else {
			// These types register even when not focusable, so a click still reaches onCommand and
			// opens their popup.
			if (mDom.type == 8004 || mDom.type == 8011
				|| mDom.type == 8008 || mDom.type == 8009
				|| mDom.type == 8010) {
				// 这些类型即使不可获得焦点也需要响应点击
				setCommandListener(this);
			}
		}

		initFont();
		initSize();
		initContentSize();
		return true;
	}

	protected String getContent() {
		CWebInput input = (CWebInput) mDocument;
		String str = input.getContent();
		// 8008 类型的内容以星号显示
		if (str != null && mDom.type == 8008) {
			StringBuffer sBuffer = new StringBuffer();
			for (int i = 0; i < str.length(); i++)
				sBuffer.append("*");
			str = sBuffer.toString();
		}
		return str;
	}

	public boolean onCommand(Command cmd, Component cmp) {
		// The superclass handles the command first; a popup is posted only if it did not consume
		// it.
		boolean result = super.onCommand(cmd, cmp);
		if (result)
			return result;

		switch (mDom.type) {
		case 8004:
		case 8008:
		case 8011:
			ScreenManager.postMessage(ScreenManager.POPUP_INPUT, this);
			result = true;
			break;

		case 8009:
			ScreenManager.postMessage(ScreenManager.POPUP_DATE, this);
			result = true;
			break;
		case 8010:
			// The stored value is cleared before the barcode popup is posted.
			mDom.value = null;
			ScreenManager.postMessage(ScreenManager.POPUP_BARCODE, this);
			result = true;
			break;

		default:
			break;
		}

		return result;
	}

	public void validate() {
		// The preferred size is refreshed before the superclass validates with it.
		initSize();
		super.validate();
	}

}
