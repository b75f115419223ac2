package com.brivarel.engine.render.dialog;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.util.ValidateInput;

import java.util.Calendar;
import java.util.Locale;

/**
 * The platform's date picker for a date input (type 8009): it starts from the input's value
 * (yyyy-MM-dd, today when there is none) and writes the chosen date back as yyyy-MM-dd.
 */
public class MDatePickerDialog extends DatePickerDialog {
	private final Component mInput;

	public MDatePickerDialog(Main main, Component input) {
		super(main, null, Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH),
				Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		mInput = input;
	}

	/** False unless the component is a date input; a valid value becomes the picker's date. */
	public boolean init() {
		if (!(mInput instanceof CWebInputDisplay))
			return false;
		InputDOM dom = (InputDOM) mInput.getDocument().getDOM();
		if (dom.type != 8009)
			return false;
		if (ValidateInput.isDate(dom.value)) {
			String[] parts = dom.value.split("-");
			updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
		}
		return true;
	}

	/** 确定 writes the picker's date into the input (its onChange runs on a change). */
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == BUTTON_POSITIVE) {
			DatePicker picker = getDatePicker();
			picker.clearFocus();
			write(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		}
	}

	private void write(int year, int month, int day) {
		CWebInput input = (CWebInput) mInput.getDocument();
		input.setValue(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day), null, null);
		input.saveContent();
		mInput.invalidate();
		mInput.repaint();
	}
}
