/*
 * Builds a vertical settings screen with a title image, a cache-size dropdown, a clear-cache
 * button and a font-size dropdown, separated by two-pixel lines. The constructor loads the shared
 * bitmaps, and init() must be called afterwards to size and add the rows. Clicks, dropdown
 * selections and touches all come back to this one object, which tells the controls apart by their
 * view ids. Choices are written straight into the static Settings fields, and they are persisted
 * only when Back is released in onKeyUp.
 */
package com.brivarel.engine.render.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brivarel.engine.io.IOManager;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.R;
import com.brivarel.util.ImageUtil;
import com.brivarel.util.OOM;

public class SettingScreen extends LinearLayout implements OnClickListener,
		OnItemSelectedListener, OnTouchListener {
	private Context mContext;

	/**
	 * View ids given to the three controls; onClick, onItemSelected and onTouch compare getId()
	 * against them to route each event.
	 */
	private static final int CACHE = 0;
	private static final int CLEAR = 1;
	private static final int FONT = 2;

	/**
	 * Normal and pressed backgrounds for the button and the dropdowns; any of them may stay null
	 * if loading ran out of memory, so every use checks for null first.
	 */
	private Bitmap buttonBg;
	private Bitmap selectBg;
	private Bitmap buttonBgActive;
	private Bitmap selectBgActive;

	/**
	 * Prompt and label texts shown in the rows and dropdown dialogs.
	 */
	private static final String CACHE_PROMPT = "请选择缓存大小";
	private static final String FONT_PROMPT = "请选择字体大小";
	private static final String CACHE_LABEL = "缓存空间";
	private static final String FONT_LABEL = "字体大小";

	private static final String CLEAR_LABEL = "清除缓存";
	private static final String CLEAR_BUTTON = "全部清空";

	/**
	 * Cell size shared by all three controls; it is set in init() before any row is built.
	 */
	TableRow.LayoutParams lp;

	/**
	 * if clearing data
	 */
	private boolean isCleaning;

	public SettingScreen(Context context) {
		super(context);
		this.mContext = context;
		// Focus is requested so the screen receives key events, which lets onKeyUp handle Back.
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
		this.requestFocus();

		this.setOrientation(LinearLayout.VERTICAL);
		Bitmap bg = null;
		// Each bitmap load is tried twice, with OOM.collectMemory() run after each failure; if
		// both attempts fail the field stays null and the screen simply goes without that image.
		try {
			bg = ImageUtil.getBitmap("view_bg.jpg");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				bg = ImageUtil.getBitmap("view_bg.jpg");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}
		if (bg != null) {
			BitmapDrawable background = new BitmapDrawable(bg);
			background.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			background.setDither(true);
			this.setBackgroundDrawable(background);
		}

		try {
			buttonBg = ImageUtil.getBitmap("settingScreen/button_bg.png");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				buttonBg = ImageUtil.getBitmap("settingScreen/button_bg.png");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}

		try {
			buttonBgActive = ImageUtil
					.getBitmap("settingScreen/button_bg_active.png");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				buttonBgActive = ImageUtil
						.getBitmap("settingScreen/button_bg_active.png");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}

		try {
			selectBg = ImageUtil.getBitmap("settingScreen/select_bg.png");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				selectBg = ImageUtil.getBitmap("settingScreen/select_bg.png");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}
		try {
			selectBgActive = ImageUtil
					.getBitmap("settingScreen/select_bg_active.png");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				selectBgActive = ImageUtil
						.getBitmap("settingScreen/select_bg_active.png");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}
	}

	/**
	 * Sets the control cell size from the screen width, then adds the rows top to bottom; returns
	 * true in every case.
	 */
	public boolean init() {
		int screenWidth = Settings.getScreenWidth();
		// A width of 0 means the screen size is unknown, so the fixed 170x60 size designed for a
		// 480-wide screen is used.
		if (screenWidth == 0) {
			lp = new TableRow.LayoutParams(170, 60);
		} else {
			// Scales from a 480-pixel design width using integer math, e.g. width 720 gives
			// 720*170/480 = 255 by 720*60/480 = 90.
			int buttonWidth = screenWidth * 170 / 480;
			int buttonHeight = screenWidth * 60 / 480;
			lp = new TableRow.LayoutParams(buttonWidth, buttonHeight);
		}

		addView(getTitle());
		addView(createCacheView());
		/**
		 * add a line
		 */
		addView(getLine(0xffcacaca));
		addView(getLine(0xffffffff));
		/**
		 * end line
		 */
		addView(createCacheClearView());
		/**
		 * add a line
		 */
		addView(getLine(0xffcacaca));
		addView(getLine(0xffffffff));
		/**
		 * end line
		 */
		addView(createFontView());
		return true;
	}

	/**
	 * Returns the title image stretched to the full screen width, or an empty ImageView if it
	 * could not be loaded.
	 */
	private View getTitle() {
		ImageView image = new ImageView(mContext);
		Bitmap bitmap = null;
		try {
			bitmap = ImageUtil.getBitmap("settingScreen/tit.png");
		} catch (OutOfMemoryError err) {
			OOM.collectMemory();
			try {
				bitmap = ImageUtil.getBitmap("settingScreen/tit.png");
			} catch (OutOfMemoryError err2) {
				OOM.collectMemory();
			}
		}

		if (bitmap != null) {
			try {
				// Keeps the aspect ratio, e.g. a 320x60 image on a 480-wide screen becomes 480 by
				// (int)(60*1.5) = 90; if both resize attempts fail, the unscaled bitmap is kept.
				bitmap = ImageUtil
						.resize(
								bitmap,
								Settings.getScreenWidth(),
								(int) (bitmap.getHeight() * ((double) Settings
										.getScreenWidth() / (double) bitmap
										.getWidth())));
			} catch (OutOfMemoryError err) {
				OOM.collectMemory();
				try {
					bitmap = ImageUtil
							.resize(
									bitmap,
									Settings.getScreenWidth(),
									(int) (bitmap.getHeight() * ((double) Settings
											.getScreenWidth() / (double) bitmap
											.getWidth())));
				} catch (OutOfMemoryError err2) {
					OOM.collectMemory();
				}
			}
			image.setImageBitmap(bitmap);
			// Sizes the view to the bitmap's final pixel size so it is shown without further
			// scaling.
			LinearLayout.LayoutParams llp = new LayoutParams(bitmap.getWidth(),
					bitmap.getHeight());
			image.setLayoutParams(llp);
		}
		return image;
	}

	private View createCacheView() {
		TableLayout table = new TableLayout(mContext);
		table.setPadding(10, 10, 10, 10);
		table.setStretchAllColumns(true);
		TableRow rowOne = new TableRow(mContext);
		rowOne.addView(getText(CACHE_LABEL, 0xff000000, 0, 20, Gravity.LEFT));
		// Preselects the saved cache choice; getSelect clamps the index if it is out of range.
		View select = getSelect(R.array.caches, Settings.cacheIndex,
				CACHE_PROMPT);
		select.setId(SettingScreen.CACHE);
		rowOne.addView(select, lp);
		table.addView(rowOne);

		return table;
	}

	private View createCacheClearView() {
		TableLayout table = new TableLayout(mContext);
		table.setPadding(10, 10, 10, 10);
		table.setStretchAllColumns(true);
		TableRow rowOne = new TableRow(mContext);
		rowOne.addView(getText(CLEAR_LABEL, 0xff000000, 0, 20, Gravity.LEFT));
		View button = getButton(CLEAR_BUTTON, 0xff515151);
		button.setId(SettingScreen.CLEAR);
		rowOne.addView(button, lp);
		table.addView(rowOne);
		return table;
	}

	private View createFontView() {
		TableLayout table = new TableLayout(mContext);
		table.setPadding(10, 10, 10, 10);
		table.setStretchAllColumns(true);
		TableRow rowOne = new TableRow(mContext);
		rowOne.addView(getText(FONT_LABEL, 0xff000000, 0, 20, Gravity.LEFT));
		View select = getSelect(R.array.fonts, Settings.fontIndex, FONT_PROMPT);
		select.setId(SettingScreen.FONT);
		rowOne.addView(select, lp);
		table.addView(rowOne);
		return table;

	}

	/**
	 * Text sizes passed here are in the TextView default unit, scaled pixels.
	 */
	private View getText(String text, int fontColor, int backgroundColor,
			int fontSize, int align) {
		TextView textView = new TextView(mContext);
		textView.setText(text);
		textView.setTextColor(fontColor);
		textView.setBackgroundColor(backgroundColor);
		textView.setTextSize(fontSize);
		textView.setGravity(align);

		return textView;
	}

	@SuppressWarnings("deprecation")
	private View getButton(String text, int fontColor) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setTextSize(16);
		button.setTextColor(fontColor);
		if (buttonBg != null) {
			button.setBackgroundDrawable(new BitmapDrawable(buttonBg));
		}
		// Both listeners are needed: onClick runs the action, and onTouch swaps the pressed
		// background.
		button.setOnClickListener(this);
		button.setOnTouchListener(this);
		button.setGravity(Gravity.CENTER);
		return button;
	}

	@SuppressWarnings("deprecation")
	private View getSelect(int textArrayResId, int position, String title) {
		Spinner spinner = new Spinner(mContext);
		spinner.setPrompt(title);
		if (selectBg != null) {
			spinner.setBackgroundDrawable(new BitmapDrawable(selectBg));
		}
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				mContext, textArrayResId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.theme_spinner);
		spinner.setOnItemSelectedListener(this);
		spinner.setOnTouchListener(this);
		spinner.setAdapter(adapter);
		// An out-of-range saved position falls back to the last item, e.g. with 3 items a position
		// of 5 or -1 selects index 2; an empty array selects nothing.
		if (adapter.getCount() > 0) {
			spinner.setSelection(position < 0 || position >= adapter.getCount() ? adapter
					.getCount() - 1
					: position, true);
		}
		int left = spinner.getPaddingLeft();
		int top = spinner.getPaddingTop();
		int right = spinner.getPaddingRight();
		int bottom = spinner.getPaddingBottom();
		// Shifting right by 3 cuts the top and bottom padding to one eighth, e.g. 16 becomes 2, so
		// the text fits the fixed cell height.
		spinner.setPadding(left, (top >> 3), right, (bottom >> 3));
		return spinner;
	}

	private View getLine(int color) {
		View lineView = new View(mContext);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 2);
		lineView.setLayoutParams(layout);
		lineView.setBackgroundColor(color);
		return lineView;
	}

	/**
	 * Clearing runs synchronously on the calling thread, and the result is reported through a
	 * toast.
	 */
	public void onClick(View v) {
		if (v.getId() == CLEAR) {
			if (IOManager.getInstance() != null) {
				isCleaning = true;
				if (IOManager.getInstance().clearCache()) {
					showToast("记录清空成功!");
				} else {
					showToast("记录清空失败!");
				}
				isCleaning = false;
			} else {
				// Without an IOManager instance nothing is cleared and a different message is
				// shown.
				showToast("无内容可清空!");
			}
		}
	}

	/**
	 * Handles a new choice in either dropdown: it recolours the shown item and saves the value by
	 * the dropdown's id.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		TextView text = (TextView)view;
		text.setTextColor(0xff333333);
		int controlId = parent.getId();
		String item = parent.getItemAtPosition(position).toString();
		if (controlId == SettingScreen.CACHE) {
			saveCache(position, item);
		} else if (controlId == SettingScreen.FONT) {
			saveFont(position, item);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Reads the size in megabytes by dropping the item's last character, e.g. an item "20M" gives
	 * 20 and a limit of 20<<20 = 20971520 bytes.
	 */
	private void saveCache(int index, String content) {
		int end = content.length();
		int cacheSize = 10;
		try {
			// If the text does not parse, including an empty item where substring(0, -1) throws,
			// the default of 10 stays, giving 10485760 bytes.
			cacheSize = Integer.parseInt(content.substring(0, end - 1));
		} catch (Exception err) {

		}
		Settings.cacheIndex = index;
		Settings.setMaxCacheSize((cacheSize << 20));
		showToast("缓存变为：" + content);
	}

	private void saveFont(int index, String content) {
		int fontSize = 15;
		// Maps the dropdown index to a text size: index 1 gives 18, index 2 gives 25, and every
		// other index gives 15.
		switch (index) {
		case 1:
			fontSize = 18;
			break;
		case 2:
			fontSize = 25;
			break;
		default:
			fontSize = 15;
		}
		Settings.fontIndex = index;
		Settings.setCustomerFontSize(fontSize);
		// rebuilds the headers, so the next request sends the new font sizes
		Settings.init(mContext);
		showToast("字体变为:" + content);
	}

	/**
	 * Shows the toast through ScreenManager's message queue rather than building it here.
	 */
	private void showToast(String message) {
		ScreenManager.postMessage(ScreenManager.POPUP_TOAST, message);
	}

	/**
	 * On Back, leaving is refused while isCleaning is set; otherwise all settings are persisted
	 * before returning to the previous screen, and the key is consumed either way.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isCleaning) {
				showToast("请等待,正在清理数据...");
				return true;
			} else {
				Settings.saveUserSettings();
				showToast("保存成功!");
				ScreenManager.goBack();
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Shows the pressed background on ACTION_DOWN and restores the normal one on ACTION_UP,
	 * choosing the button or dropdown images by view id.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (v.getId() == SettingScreen.CLEAR) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (buttonBgActive != null) {
					v.setBackgroundDrawable(new BitmapDrawable(buttonBgActive));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (buttonBg != null) {
					v.setBackgroundDrawable(new BitmapDrawable(buttonBg));
				}
			}
		} else if (v.getId() == SettingScreen.CACHE
				|| v.getId() == SettingScreen.FONT) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (selectBgActive != null) {
					v.setBackgroundDrawable(new BitmapDrawable(selectBgActive));
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (selectBg != null) {
					v.setBackgroundDrawable(new BitmapDrawable(selectBg));
				}
			}
		}
		// Returning false leaves the event unconsumed, so the button's click and the dropdown's
		// opening still happen.
		return false;
	}
}
