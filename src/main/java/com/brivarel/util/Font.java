package com.brivarel.util;

import android.graphics.Paint;

import com.brivarel.engine.parser.attribute.style.Style;

/**
 * 字体: the text size taken from a Style, applied to a Paint and measured with it.
 */
public class Font {
	/** Used when the style gives no size. */
	private static final int DEFAULT_SIZE = 18;

	private int mSize = DEFAULT_SIZE;

	/** The paint last bound; measuring falls back to an own paint before any bind. */
	private Paint mPaint;

	/** Takes style.font_size (px) as is; a size <= 0 gives 18. */
	public void set(Style style) {
		mSize = style.font_size > 0 ? style.font_size : DEFAULT_SIZE;
	}

	/** Sets this font's size on the paint, which later measurements use. */
	public void bind(Paint paint) {
		paint.setTextSize(mSize);
		mPaint = paint;
	}

	private Paint paint() {
		if (mPaint == null) {
			mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mPaint.setTextSize(mSize);
		}
		return mPaint;
	}

	/** @return the line height, ceil(descent - ascent) */
	public int getHeight() {
		Paint.FontMetrics fm = paint().getFontMetrics();
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	/** @return the distance from a line's top to its baseline, -ascent */
	public int getBaseLineOffset() {
		Paint.FontMetrics fm = paint().getFontMetrics();
		return (int) Math.ceil(-fm.ascent);
	}

	/** @return the text's width in px, 0 for null */
	public int stringWidth(String s) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		return (int) Math.ceil(paint().measureText(s));
	}
}
