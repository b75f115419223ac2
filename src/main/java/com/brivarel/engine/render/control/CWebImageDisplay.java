/*
 * Shows an image element by sizing itself from its style and drawing either a bitmap or its alt
 * text. Any side the style leaves undetermined is filled from the bitmap's aspect ratio, or from
 * the alt text when there is no bitmap. Image data arrives through refresh as an IconCacheObject
 * sent for this component's document. initSize then recomputes the size and borrows a bitmap at
 * that size from the cache, but only while the component and its document are really visible. The
 * borrowed bitmap is handed back to the cache on re-init, re-size, release, or when a large image
 * is hidden.
 */
package com.brivarel.engine.render.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.brivarel.engine.parser.attribute.dom.ImageDOM;
import com.brivarel.engine.parser.iconcache.IconCacheObject;
import com.brivarel.engine.parser.node.CWebImage;
import com.brivarel.engine.render.core.Command;
import com.brivarel.engine.render.core.CommandListener;
import com.brivarel.engine.render.core.Component;
import com.brivarel.platform.Settings;
import com.brivarel.util.Font;
import com.brivarel.util.L;
import com.brivarel.util.StringUtil;

import java.util.Vector;

/**
 * 组件: 图片
 */
public class CWebImageDisplay extends Component implements
		CommandListener {
	/**
	 * 图片
	 */
	private IconCacheObject mCache;
	/**
	 * Bitmap borrowed from mCache at the current size. Every place that drops it while mCache is
	 * set first hands it back through releaseImage or releaseAllImage.
	 */
	private Bitmap mImage;

	/**
	 * 图标字体
	 */
	private Font mFont;

	/**
	 * 图标扩展信息
	 */
	private ImageDOM mDom;

	/**
	 * 无图情况下, 替代信息的格式化字符
	 */
	private Vector<String> mFormattedName;

	/**
	 * These alt-text layout values are computed on the first alt-text draw, together with
	 * mFormattedName. They are reused while mFormattedName stays non-null.
	 */
	private int mLineTotalHeight;

	private int mLineHeight;

	private int mTextLeft;

	private int mTextTop;

	/**
	 * 初始化组件, 在组件构造后或样式改变后计算所需的值
	 * 
	 * @return 总是返回TRUE
	 */
	public boolean init() {
		// init() recomputes everything from the style, so a held bitmap is handed back and
		// mCache is cleared until the next refresh supplies one.
		mDom = (ImageDOM) mDocument.getDOM();
		// Only clickable DOMs register this component as listener, so onCommand and onHold reach
		// the document only then.
		if (mDom.isClickable()) {
			setCommandListener(this);
		}

		// The font must be rebuilt before initSize, which binds it and measures the alt text with
		// it.
		mFont = new Font();
		mFont.set(mStyle);
		if (mCache != null && mImage != null) {
			mCache.releaseImage(mImage);
		}
		mCache = null;
		mImage = null;

		// mCache was just cleared, so undetermined sides come from the alt text here; real image
		// sizes arrive later through refresh.
		initSize();
		initContentSize();

		return true;
	}

	/**
	 * 资源回调过程
	 * 
	 * @param data
	 *            附加数据
	 * @param param
	 *            附加参数
	 */
	public void refresh(Object data, Object param) {
		if (L.DEBUG)
			L.d("CWebImageDisplay",
					"received refresh event: data = " + data + ", param = "
							+ param);

		// An IconCacheObject sent for this component's own document means image data is ready; all
		// other events go to the superclass.
		if (param == mDocument) {
			if (data != null && (data instanceof IconCacheObject)) {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "received image data: screen = "
							+ getScreen());
				mCache = (IconCacheObject) data;
				// Layout is invalidated only when initSize actually filled in a side.
				if (initSize()) {
					this.invalidate();
				}
			}

			// An invalid layout needs forceRepaint rather than a plain repaint.
			if (this.isValid())
				this.repaint();
			else
				this.forceRepaint();
		} else {
			super.refresh(data, param);
		}
	}

	/**
	 * 重新调整大小
	 * 
	 * @return 如果重新调整了大小，返回TRUE
	 */
	private boolean initSize() {
		// Returns true only when a style side was undetermined and got filled. For example, a
		// style of 200 by UNDETERMINED with a 400x300 image gives h = 200*300/400 = 150.
		boolean resized = false;

		// 初始化尺寸, UNDETERMINED 表示尺寸未定
		setPrefSize(mStyle.width, mStyle.height);
		int w = this.getPrefWidth();
		int h = this.getPrefHeight();

		if (w == UNDETERMINED || h == UNDETERMINED) {
			Bitmap image = null;
			if (mCache != null)
				image = mCache.getImage();

			if (image == null) { // 没有图片了,用ALT的长度作一些必要的补充

				if (L.DEBUG)
					L.d("CWebImageDisplay", "no image, use alt to validate, from " + this);

				mFont.bind(getPaint());

				if (w == UNDETERMINED) {
					w = mFont.stringWidth(mDom.alt);
					// The alt width is clamped to the screen, so an alt measuring 900 on a
					// 720-wide screen gives 720.
					int maxwidth = Settings.getScreenWidth();
					if (w > maxwidth)
						w = maxwidth;
					resized = true;
				}
				if (h == UNDETERMINED) {
					h = mFont.getHeight(); // 一行高度
					resized = true;
				}
			}

			else { // 使用图片中的尺寸来尝试获得尺寸

				if (L.DEBUG)
					L.d("CWebImageDisplay", "use image to validate, from " + this);

				if (w == UNDETERMINED && h == UNDETERMINED) {
					w = image.getWidth();
					h = image.getHeight();
					resized = true;
				} else {

					double iw = image.getWidth(); // 图片宽度
					double ih = image.getHeight(); // 图片高度

					if (h == UNDETERMINED) { // 高度未定
						h = (int) (w * ih / iw);
						resized = true;
					} else if (w == UNDETERMINED) { // 宽度未定
						// With h = 60 and a 400x300 image, w = 60*400/300 = 80.
						w = (int) ((h * iw) / ih);
						resized = true;
					}
				}
			}
		}

		if (mCache != null) {
			if (mImage != null) {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "release old mImage " + mImage + ", from " + this);
				// The old bitmap is returned before a new one is requested, so the component holds
				// at most one borrowed bitmap.
				mCache.releaseImage(mImage);
				mImage = null;
				if (L.DEBUG)
					L.d("CWebImageDisplay", "released old mImage, from " + this);
			}

			// 是实际可见的图片元素才去取图片
			if (this.isRealVisible() && ((CWebImage) mDocument).isRealVisible()) {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "get mImage (w = " + w + ", h = " + h + ", from " + this);
				// The local w and h are used here, since they can differ from the preferred size
				// until setPrefSize below. When invisible, mImage stays null and
				// setRealVisible(true) fetches it later.
				mImage = mCache.getImage(w, h, 8104, mDom.priority);
				if (L.DEBUG)
					L.d("CWebImageDisplay", "set mImage = " + mImage + ", from " + this);
			} else {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "image is invisible, ignored getImage, mImage = " + mImage + ", from "
							+ this);
			}
		}

		if (resized) {
			setPrefSize(w, h);
		}

		if (L.DEBUG)
			L.d("CWebImageDisplay", "initSize result: prefwidth = " + this.getPrefWidth() + ", prefheight = "
					+ this.getPrefHeight() + ", from " + this);
		return resized;
	}

	/**
	 * Showing fetches the bitmap if it is missing and both sides are known. Hiding returns only a
	 * bitmap that is at least 300 on both sides.
	 */
	public void setRealVisible(boolean visible) {
		super.setRealVisible(visible);

		// 图片组件的可见性同步到所属的DOM元素
		((CWebImage) mDocument).setRealVisible(visible);

		if (visible) {
			// The document is told it is shown before any bitmap is fetched.
			mDocument.onShow();

			// 如果图片的实际mImage是空, 且图元素变为可见, 那么取图
			if (mImage == null && mCache != null) {
				int w = this.getPrefWidth();
				int h = this.getPrefHeight();
				
				
				// A bitmap is only requested once both preferred sides are determined, meaning
				// neither is UNDETERMINED.
				if (w != UNDETERMINED && h != UNDETERMINED) { //要有宽度与高度都是合法值的情况下, 才会去取图
                    if (L.DEBUG)
                            L.d("CWebImageDisplay", "setRealVisible: get mImage (w = " + w + ", h = " + h + ", from "
                                            + this);
                    mImage = mCache.getImage(w, h, 8104, mDom.priority);

                    if (L.DEBUG)
                            L.d("CWebImageDisplay", "setRealVisible: set mImage = " + mImage + ", from " + this);
                }else{
                	if (L.DEBUG)
                        L.d("CWebImageDisplay", "setRealVisible: ignored to get mImage (w = " + w + ", h = " + h + ", from "
                                        + this);
                }
			} else {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "setRealVisible: image is visible, but not cached, mImage = " + mImage
							+ ", from " + this);
			}
		} else if (mCache != null && mImage != null) {
			// 隐藏时释放较大的图片, 防止占用过多内存
			if (mImage.getHeight() >= 300 && mImage.getWidth() >= 300) {
				if (L.DEBUG)
					L.d("CWebImageDisplay", "setRealVisible: release big mImage (w = " + mImage.getWidth() + ", h = "
							+ mImage.getHeight() + ", from " + this);
				mCache.releaseImage(mImage);
				mImage = null;
				if (L.DEBUG)
					L.d("CWebImageDisplay", "setRealVisible: released big mImage, from " + this);
			}
		}
	}

	public void releaseAll() {
		// mCache is cleared only together with a held bitmap; without one it stays set.
		if (mCache != null && mImage != null) {
			mCache.releaseAllImage(mImage);
			mImage = null;
			mCache = null;
		}
		super.releaseAll();
	}

	public void release() {
		if (mCache != null && mImage != null) {
			mCache.releaseImage(mImage);
			mImage = null;
			mCache = null;
		}
		super.release();
	}

	/**
	 * 处理点击动作，转给WEBELEMENT处理
	 */
	public boolean onCommand(Command cmd, Component cmp) {
		// The click is forwarded to the document, and its result decides whether the command is
		// consumed.
		return mDocument.onClick();
	}

	/**
	 * 处理LONGPRESS点击动作，转给WEBELEMENT处理
	 */
	public boolean onHold(Command cmd, Component cmp) {
		return mDocument.onHold();
	}

	public boolean onFocus(Command cmd, Component cmp) {
		return false;
	}

	/**
	 * 绘制组件
	 * 
	 * @param g
	 */

	public void onDraw(Canvas g) {
		Paint paint = getPaint();

		// A recycled bitmap is never drawn; the alt text is shown in its place.
		if (mImage != null && !mImage.isRecycled()) {
			g.drawBitmap(mImage, 0, 0, paint);
			if (L.DEBUG)
				L.d("CWebImageDisplay", "draw image: w=" + mImage.getWidth() + ", h=" + mImage.getHeight()
						+ ", from " + this);
		} else if (mDom.alt != null && mDom.alt.length() > 0) { // 如果没有图片, 则显示ALT的内容
			if (L.DEBUG)
				L.d("CWebImageDisplay", "draw alt text: " + mDom.alt);

			int contentwidth = this.getContentWidth();
			int contentheight = this.getContentHeight();

			mFont.bind(paint);

			if (mFormattedName == null) {
				// The alt text is wrapped to the content width.
				mFormattedName = StringUtil.format(mDom.alt, mFont, contentwidth, contentwidth);

				int fontheight = mFont.getHeight(); // 行高
				if (mStyle.line_height < 0)
					mLineHeight = mStyle.line_height * fontheight / 100;
				else
					mLineHeight = mStyle.line_height;

				// Any line height not above the font height becomes font height plus one, e.g.
				// font 20 with line_height 18 gives 21.
				if (mLineHeight <= fontheight) // 防止行间距不够，导致文字绘在一起
					mLineHeight = fontheight + 1;

				mLineTotalHeight = mLineHeight * mFormattedName.size();

				// Lines are drawn with CENTER alignment, so x is the content's midpoint.
				mTextLeft = (contentwidth >> 1); // 居中

				// 如果要垂直居中
				if (contentheight > mLineTotalHeight)
					mTextTop = (contentheight - mLineTotalHeight) >> 1;
				else
					mTextTop = 0;

			}

			paint.setColor(mStyle.color);
			paint.setTextAlign(Paint.Align.CENTER);

			paint.setAntiAlias(true);

			int baseline = mFont.getBaseLineOffset();

			int y = mTextTop; // 首行位置
			for (int i = 0; i < mFormattedName.size(); i += 1) {
				String s = mFormattedName.elementAt(i);
				// drawText takes a baseline y, so the font's baseline offset is added to each
				// line's top.
				g.drawText(s, mTextLeft, y + baseline, paint);
				y += mLineHeight;
				// Drawing stops once the next line would start at or below the content height.
				if (y >= contentheight)
					break; // 如果超越了高度，就不画了
			}
		} else {
			if (L.DEBUG)
				L.d("CWebImageDisplay", "draw nothing, from " + this);
		}
	}

}
