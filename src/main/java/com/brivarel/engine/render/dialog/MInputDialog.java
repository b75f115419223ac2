/*
 * Shows a single text, password or number field taken from one CWebInputDisplay, with OK and
 * Cancel buttons, and reuses the parent dialog's window setup but no scroll view and no component
 * map. init scales the button width, builds the root layout, applies window settings, then
 * parseXml creates the field and both buttons. The three views are kept in fields and compared by
 * identity in onClick, where OK copies the field text back into the input node before dismissing.
 */
package com.brivarel.engine.render.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;

/**
 * 单个输入框的对话框，采用Android原生的控件进行填充，带确定和取消按钮
 */
public class MInputDialog extends MFormDialog implements View.OnClickListener {

	/**
	 * Hides MFormDialog.mRoot. Every override here reads this field, so the parent's copy stays
	 * unset.
	 */
	private CWebInputDisplay mRoot;
	/**
	 * Button width in pixels for a 480-pixel-wide screen; init rescales it to the actual width.
	 */
	private int mButtonWidth = 160;
	private View mInput;
	private View mOk;
	private View mCancel;

	public MInputDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public boolean init(Component root) {
		boolean res = false;
		if (root instanceof CWebInputDisplay) {
			// A screen width of 0 keeps 160. Otherwise, on a 720-pixel screen, 160 * 720 / 480
			// gives 240; multiplying first limits integer-division loss.
			int screenWidth = Settings.getScreenWidth();
			if (screenWidth != 0) {
				// 按480宽度的屏幕等比缩放按钮宽度
				mButtonWidth = mButtonWidth * screenWidth / 480;
			}

			mRoot = (CWebInputDisplay) root;

			mRootView = createRootView();

			setProperty();

			res = parseXml(mRoot, mRootView) > 0;
		}
		return res;
	}

	@Override
	protected ViewGroup createRootView() {
		LinearLayout rootView = new LinearLayout(mContext);
        Style style = mRoot.getStyle();
        if (style.background_color != 0) {
            rootView.setBackgroundColor(style.background_color);
        }
        mRootViewLayout = LinearLayout.VERTICAL;
        if (style != null && style.layout == 8202) { // 横向排列
            mRootViewLayout = LinearLayout.HORIZONTAL;
        }
        rootView.setOrientation(mRootViewLayout);
        mRootView = rootView;
        return mRootView;
	}

	@Override
	protected void setProperty() {
		Window window = getWindow();

		CWebElement docNode = mRoot.getDocument();
		DOM dom = docNode.getDOM();
		if (null != dom.title) {
			window.requestFeature(Window.FEATURE_LEFT_ICON);
		} else {
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		// The root layout itself becomes the content, since it only holds one field and one button
		// row.
		setContentView(mRootView);

		if (null != dom.title) {
			setTitle(dom.title);
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_dialog_info);
		}

		// 对话框位置和尺寸
		WindowManager.LayoutParams wparams = window.getAttributes();
		wparams.width = MATCH_PARENT;
		wparams.height = WRAP_CONTENT;
		Style style = mRoot.getStyle();
		wparams.x = 0;
		switch (style.vertical_align) {
		case 8109: // 底部
			wparams.y = 0;
			wparams.gravity = Gravity.BOTTOM;
			break;
		case 8113: // 居中
			wparams.y = 0;
			wparams.gravity = Gravity.CENTER_VERTICAL;
			break;
		default:
			wparams.y = 0;
			wparams.gravity = Gravity.TOP;
		}

		wparams.alpha = 1.0f;
		window.setAttributes(wparams);
	}

	@Override
	protected int parseXml(Component root, ViewGroup rootView) {
		// Only the root's own input is examined and its children are not walked. Returns 3, for
		// the field plus two buttons, for the three text-like types and 0 otherwise, so init fails
		// for any other type. Nothing is added to the parent's map.
		int res = 0;
		CWebElement docNode = root.getDocument();
		Style style = root.getStyle();
		InputDOM dom = (InputDOM) docNode.getDOM();
		if (dom.type == 8011 // number
				|| dom.type == 8008 // password
				|| dom.type == 8004) { // text
			res = 3;
			// Password adds its variation flag to the text class, while number replaces the class
			// entirely.
			int inputType = InputType.TYPE_CLASS_TEXT;
			if (dom.type == 8008) {
				inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
			} else if (dom.type == 8011) {
				inputType = InputType.TYPE_CLASS_NUMBER;
			}

			mInput = createTextInput(inputType, docNode, style, rootView);

			mOk = createButton("确定", rootView);
			mCancel = createButton("取消", rootView);
		}
		return res;
	}

	/**
	 * 创建文本编辑框
	 * 
	 * @param inputType
	 *            编辑框类型 password inumber istring
	 * @param docNode
	 * @param style
	 * @return
	 */
	private View createTextInput(int inputType, CWebElement docNode,
			Style style, ViewGroup rootView) {
		FrameLayout frameLayout = new FrameLayout(mContext);

		ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		FrameLayout.LayoutParams fparams = new FrameLayout.LayoutParams(
				MATCH_PARENT, WRAP_CONTENT);
		FrameLayout.LayoutParams textparams = new FrameLayout.LayoutParams(
				WRAP_CONTENT, WRAP_CONTENT);

		InputDOM dom = (InputDOM) docNode.getDOM();

		int maxLength;
		if (dom.maxLength == -1) {
			maxLength = 24;
		} else {
			maxLength = dom.maxLength;
		}

		EditText inputView = new EditText(mContext);
		inputView.setInputType(inputType);
		// Prefilled with the node's content and fully selected, so typing replaces it. Unlike the
		// form version, there is no title and no read-only handling.
		inputView.setText(((CWebInput) docNode).getContent());
		inputView.selectAll();

		InputFilter[] filters = { new InputFilter.LengthFilter(maxLength) };
		inputView.setFilters(filters);

		TextView text = new TextView(mContext);
		textparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		textparams.rightMargin = 5;

		addTextChangedListener(inputView, text, maxLength);

		frameLayout.addView(inputView, fparams);
		frameLayout.addView(text, textparams);

		rootView.addView(frameLayout, vparams);

		return inputView;
	}

	/**
	 * Each button gets the fixed scaled width and default text style. In a vertical layout both
	 * buttons share one centered row.
	 */
	private View createButton(String value, ViewGroup rootView) {
		if (mRootViewLayout == LinearLayout.VERTICAL && null == mButtonContainer) {
			mButtonContainer = new LinearLayout(mContext);
			mButtonContainer.setOrientation(LinearLayout.HORIZONTAL);
			mButtonContainer.setGravity(Gravity.CENTER);
			
			ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
					MATCH_PARENT, WRAP_CONTENT);
			rootView.addView(mButtonContainer, vparams);
		}
		
		Button button = new Button(mContext);
		button.setText(value);
		button.setOnClickListener(this);
		button.setGravity(Gravity.CENTER);
		ViewGroup.LayoutParams vparams = new ViewGroup.LayoutParams(
				mButtonWidth, WRAP_CONTENT);
		
		if (mRootViewLayout == LinearLayout.VERTICAL) {
			mButtonContainer.addView(button, vparams);
        } else {
        	rootView.addView(button, vparams);
        }
		return button;
	}

	@Override
	public void onClick(View v) {
		// Any view other than the field and OK, in practice the cancel button, dismisses without
		// writing back.
		if (v == mInput) {
			// 点击输入框不处理
		} else if (v == mOk) {
			handleOk();
			dismiss();
			mRoot.repaint();
		} else {
			dismiss();
			mRoot.repaint();
		}
	}

	/**
	 * Copies the field text into the node, with a null Editable clearing the value, then saves the
	 * node and invalidates the root.
	 */
	private void handleOk() {
		CWebInput docNode = (CWebInput) mRoot.getDocument();
		InputDOM dom = (InputDOM) docNode.getDOM();
		if (dom.type == 8011 // number
				|| dom.type == 8008 // password
				|| dom.type == 8004) { // text
			EditText inputView = (EditText) mInput;
			Editable content = inputView.getText();
			if (content == null) {
				docNode.setValue(null, null, null);
			} else {
				docNode.setValue(content.toString(), null, null);
			}
		}
		docNode.saveContent();
		mRoot.invalidate();
	}
}
