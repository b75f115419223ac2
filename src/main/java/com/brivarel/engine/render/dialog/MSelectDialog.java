package com.brivarel.engine.render.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.brivarel.engine.parser.node.CWebDiv;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;

import java.util.Vector;

/**
 * A single-choice list of a div's children, shown as soon as it is made. A child marked islable
 * gives the list its title (else the div's title) and is not a choice; the child marked select is
 * checked at first. Choosing one closes the list and runs that child's onclick.
 */
public class MSelectDialog implements DialogInterface.OnClickListener {
	private Vector<CWebElement> mItems = new Vector<CWebElement>();

	public MSelectDialog(Main main, Object root) {
		Component div = (Component) root;
		String title = div.getDocument().getDOM().title;
		int checked = -1;
		Vector<String> names = new Vector<String>();
		for (int i = 0; i < div.countComponents(); i++) {
			CWebElement e = div.getComponent(i).getDocument();
			if (e == null || e.getDOM() == null)
				continue;
			if (e instanceof CWebDiv && ((CWebDiv) e).isLabel()) {
				title = e.getDOM().title;
				continue;
			}
			if (e instanceof CWebDiv && ((CWebDiv) e).isSelected())
				checked = mItems.size();
			mItems.add(e);
			names.add(e.getDOM().title == null ? "" : e.getDOM().title);
		}
		if (mItems.isEmpty())
			return;
		new AlertDialog.Builder(main).setTitle(title)
				.setSingleChoiceItems(names.toArray(new String[names.size()]), checked, this).show();
	}

	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		mItems.elementAt(which).onClick();
	}
}
