package com.brivarel.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import com.brivarel.shop8228.entry.Main;

import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具: 读取 assets 中的图片, 缩放, 平铺, 倒影.
 */
public class ImageUtil {
	private static Context sContext;

	public static void init(Context context) {
		sContext = context;
	}

	/** The context given to init, else the running activity (may be null). */
	static Context getContext() {
		if (sContext != null) {
			return sContext;
		}
		return Main.getInstance();
	}

	/** @return the decoded asset image, or null when it is missing or cannot be decoded */
	public static Bitmap getBitmap(String assetPath) {
		InputStream is = null;
		try {
			is = File.getAssetsFile(assetPath);
			return BitmapFactory.decodeStream(is);
		} catch (IOException e) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** @return the bitmap scaled to w x h; the source itself when it already has that size or a side is not positive */
	public static Bitmap resize(Bitmap src, int w, int h) {
		if (src == null || w <= 0 || h <= 0) {
			return src;
		}
		if (src.getWidth() == w && src.getHeight() == h) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, w, h, true);
	}

	/** @return a w x h bitmap with the source, scaled to height h, tiled from left to right */
	public static Bitmap createRepeatX(Bitmap src, int w, int h) {
		if (src == null || w <= 0 || h <= 0) {
			return src;
		}
		Bitmap tile = src;
		if (src.getHeight() != h) {
			int tw = Math.max(1, src.getWidth() * h / src.getHeight());
			tile = Bitmap.createScaledBitmap(src, tw, h, true);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		for (int x = 0; x < w; x += tile.getWidth()) {
			canvas.drawBitmap(tile, x, 0, null);
		}
		if (tile != src) {
			tile.recycle();
		}
		return out;
	}

	/** @return a w x h bitmap with the source, scaled to width w, tiled from top to bottom */
	public static Bitmap createRepeatY(Bitmap src, int w, int h) {
		if (src == null || w <= 0 || h <= 0) {
			return src;
		}
		Bitmap tile = src;
		if (src.getWidth() != w) {
			int th = Math.max(1, src.getHeight() * w / src.getWidth());
			tile = Bitmap.createScaledBitmap(src, w, th, true);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		for (int y = 0; y < h; y += tile.getHeight()) {
			canvas.drawBitmap(tile, 0, y, null);
		}
		if (tile != src) {
			tile.recycle();
		}
		return out;
	}

	/**
	 * @return a new bitmap, the source on top and below it a mirrored copy of its bottom
	 *         reflectionHeight rows fading out; the source itself when reflectionHeight is not
	 *         positive
	 */
	public static Bitmap createReflectedImage(Bitmap src, int reflectionHeight) {
		if (src == null || reflectionHeight <= 0) {
			return src;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		int rh = Math.min(reflectionHeight, h);

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap mirrored = Bitmap.createBitmap(src, 0, h - rh, w, rh, flip, false);

		Bitmap out = Bitmap.createBitmap(w, h + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, 0, 0, null);
		canvas.drawBitmap(mirrored, 0, h, null);
		mirrored.recycle();

		// The mirrored part fades from half opacity to transparent.
		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, h, 0, h + reflectionHeight, 0x80ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, h, w, h + reflectionHeight, fade);
		return out;
	}
}
