package com.brivarel.engine.render.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivarel.engine.parser.attribute.style.Style;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.control.CWebDivDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

/**
 * 导航窗口: a bar of the div's children, each shown by its title, laid out as the div's style
 * says (8202 a row, otherwise a column) at the top, centre (8113) or bottom (8109) of the screen.
 * Choosing one closes the bar and runs the child's onclick.
 */
public class MNavigationDialog extends Dialog implements View.OnClickListener {
	private Main mMain;

	public MNavigationDialog(Main main) {
		super(main);
		mMain = main;
	}

	/** False unless the root is a div with at least one titled child. */
	public boolean init(Component root) {
		if (!(root instanceof CWebDivDisplay))
			return false;
		Style style = root.getStyle();
		LinearLayout bar = new LinearLayout(mMain);
		bar.setOrientation(style.layout == 8202 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		bar.setBackgroundColor(style.background_color != 0 ? style.background_color : Color.WHITE);
		for (int i = 0; i < root.countComponents(); i++) {
			Component child = root.getComponent(i);
			CWebElement e = child.getDocument();
			if (e == null || e.getDOM() == null || e.getDOM().title == null)
				continue;
			TextView item = new TextView(mMain);
			item.setText(e.getDOM().title);
			item.setTextColor(child.getStyle().color);
			item.setTextSize(child.getStyle().font_size);
			if (child.getStyle().background_color != 0)
				item.setBackgroundColor(child.getStyle().background_color);
			item.setGravity(Gravity.CENTER);
			item.setPadding(10, 12, 10, 12);
			item.setTag(e);
			item.setOnClickListener(this);
			LinearLayout.LayoutParams lp = style.layout == 8202
					? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bar.addView(item, lp);
		}
		if (bar.getChildCount() == 0)
			return false;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(bar);
		setCanceledOnTouchOutside(true);
		Window window = getWindow();
		WindowManager.LayoutParams wparams = window.getAttributes();
		wparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		wparams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		switch (style.vertical_align) {
			case 8109: // 底部
				wparams.gravity = Gravity.BOTTOM;
				break;
			case 8113: // 居中
				wparams.gravity = Gravity.CENTER_VERTICAL;
				break;
			default:
				wparams.gravity = Gravity.TOP;
		}
		window.setAttributes(wparams);
		return true;
	}

	public void onClick(View v) {
		dismiss();
		((CWebElement) v.getTag()).onClick();
	}
}
