/*
 * Represents a ring animation element whose display runs an animation or not, depending on the
 * flag given to the constructor. The flag is passed on when the display is created, and release
 * stops a running display before the base release. The static helpers scale a default size to the
 * screen width.
 */
package com.brivarel.engine.parser.node;

import com.brivarel.engine.parser.attribute.dom.DOM;
import com.brivarel.engine.parser.core.TagHandler;
import com.brivarel.engine.render.control.CWebRingAnimDisplay;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;

/**
 * <p>Title: CWebRingAnim</p>
 * <p>Description: 负责解析加载图片动画的WML环境</p>
 */
public class CWebRingAnim extends CWebElement {
	
	public static TagHandler tagHandler = null;
	
	private boolean isAnim;
	
	public CWebRingAnim( DOM dom , boolean isAnim) {
		if (L.DEBUG) {
			L.d("CWebRingAnim", "created");
		}
		setType(36);
		setDOM(dom);
		setIsAnim(isAnim);
	}
	
	public boolean isAnim(){
		return isAnim;
	}
	
	/**
	 * Only read when createDisplay builds the display.
	 */
	public void setIsAnim(boolean isAnim){
		this.isAnim=isAnim;
	}

	public Object createDisplay() {
		return new CWebRingAnimDisplay(isAnim);
	}
	
	protected boolean addChild(String id, CWebElement e) {
		add(e);
		return true;
	}

	public void rebuild() {
		publish();
		super.rebuild();
	}
	
	/**
	 * Stops the display, if one exists, before the base class releases the element.
	 */
	public void release() {
		if (getDisplay() != null) {
			CWebRingAnimDisplay display = (CWebRingAnimDisplay)getDisplay();
			display.stop();
		}
		super.release();
	}

	public TagHandler getTagHandler() {
		return tagHandler;
	}
	
	public static TagHandler initTagHandler() {
		if (tagHandler == null)
			tagHandler = new CWebRingAnimTagHandler();
		return tagHandler;
	}

	// 计算出默认的环岛动画尺寸
	public static int getDefaultWidth() {
		int width = 400;
		int deviceWidth = Settings.getScreenWidth();
		if (deviceWidth == 0) {
			return width;
		} else {
			return width * deviceWidth / 480;
		}
	}

	/**
	 * Same scaling from 50 by screen width; for 320 pixels, 16000 / 480 = 33.
	 */
	public static int getDefaultHeight() {
		int height = 50;
		int deviceWidth = Settings.getScreenWidth();
		if (deviceWidth == 0) {
			return height;
		} else {
			return height * deviceWidth / 480;
		}
	}
}
