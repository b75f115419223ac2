package com.brivarel.engine.render.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.control.CWebDivDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

/**
 * The div's children as a context menu: the div's title over a list of the children's titles.
 * Choosing an entry closes the menu and runs that child's onclick.
 */
public class ContextMenuDialog extends Dialog implements View.OnClickListener {
	private Main mMain;

	public ContextMenuDialog(Main main) {
		super(main);
		mMain = main;
	}

	/** False unless the root is a div with at least one titled child. */
	public boolean init(Component root) {
		if (!(root instanceof CWebDivDisplay))
			return false;
		LinearLayout list = new LinearLayout(mMain);
		list.setOrientation(LinearLayout.VERTICAL);
		list.setBackgroundColor(Color.WHITE);
		for (int i = 0; i < root.countComponents(); i++) {
			CWebElement e = root.getComponent(i).getDocument();
			if (e == null || e.getDOM() == null || e.getDOM().title == null)
				continue;
			TextView item = new TextView(mMain);
			item.setText(e.getDOM().title);
			item.setTextColor(Color.BLACK);
			item.setTextSize(18);
			item.setPadding(24, 16, 24, 16);
			item.setTag(e);
			item.setOnClickListener(this);
			list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (list.getChildCount() == 0)
			return false;

		String title = root.getDocument().getDOM().title;
		if (title == null)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScrollView scroll = new ScrollView(mMain);
		scroll.addView(list);
		setContentView(scroll);
		if (title != null)
			setTitle(title);
		setCanceledOnTouchOutside(true);
		return true;
	}

	public void onClick(View v) {
		dismiss();
		((CWebElement) v.getTag()).onClick();
	}
}
