/*
 * Shows a full-width popup menu at the bottom of the current screen, built for one of two listener
 * kinds. openPopupwin picks the layout from the listener's class: CWebPageDisplay gets the
 * three-item page menu and CWebView gets the four-item web menu. initMenu inflates that layout and
 * makes the listener the key handler of its root row, initMenuItems makes it the click handler of
 * each item, and initPopupWindow then wraps the inflated view in a PopupWindow and shows it.
 * getInstance and exit manage one shared instance whose fields keep the last built menu.
 */
package com.brivarel.engine.render.menu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.shop8228.entry.R;
import com.brivarel.util.L;

/**
 * 类似于系统菜单Menu
 * 单例出现，可在所需要的地方直接打开
 */

public class SystemMenu {
	
	/**
	 * Created lazily by getInstance and reset to null by exit, so the next getInstance after exit
	 * builds a fresh instance.
	 */
	private static SystemMenu instance;
	private PopupWindow popupWindow;
    private LinearLayout linear;
    private ViewGroup mViewGroup;
    private final int TYPE_PAGE = 0;
    private final int TYPE_WEB = 1;
	
    public SystemMenu(){
    	
    }
    
    public static SystemMenu getInstance(){
    	if(instance == null){
    		instance = new SystemMenu();
    	}
		return instance;
    }
    
    /**
     * Returns the window from the last successful openPopupwin, or null before the first open or
     * after exit.
     */
    public PopupWindow getPopupWindow(){
    	return popupWindow;
    }
    
    /**
     * Drops every view and window reference held by the shared instance so they can be collected.
     */
    public static void exit(){
    	if(instance != null){
    		instance.popupWindow = null;
    		instance.linear = null;
    		instance.mViewGroup = null;
    		instance = null;
    	}
    }
    
    public void openPopupwin(Object listener){
    	// A null listener, or one of any other class, is ignored and no menu is shown.
    	if ((listener != null)
				&& ((listener instanceof CWebPageDisplay)
						|| (listener instanceof CWebView))) {
    		// An object passing both instanceof tests takes the page layout, because
    		// CWebPageDisplay is checked first.
    		int type = (listener instanceof CWebPageDisplay) ? TYPE_PAGE : TYPE_WEB;
    		/** 捕获内存不足的异常 */
            try {
                initMenu(type,listener);
                initPopupWindow();
            } catch (OutOfMemoryError e) {
                if(L.DEBUG)L.d("SystemMenu","Out Of Memory Error");
            }
		}
    }
    
    /**
	 *	初始化布局
	 */
	private void initMenu(int type, Object listener) {
		switch (type) {
		case TYPE_WEB:
			mViewGroup = (ViewGroup) View.inflate(Main.getInstance(), R.layout.webview_menu_layout, null);
			linear = (LinearLayout) mViewGroup.findViewById(R.id.web_menu_linear);
			break;
		default:
			mViewGroup = (ViewGroup) View.inflate(Main.getInstance(), R.layout.sys_menu_layout, null);
			linear = (LinearLayout) mViewGroup.findViewById(R.id.sys_menu_linear);
			break;
		}
		// The row must hold focus so that key events reach the listener while the popup is up.
		linear.setFocusable(true);
		linear.setFocusableInTouchMode(true);
		linear.requestFocus();
		// The listener must also implement View.OnKeyListener and View.OnClickListener, or these
		// casts throw ClassCastException.
		linear.setOnKeyListener((View.OnKeyListener)listener);
		initMenuItems(type,listener);
	}
	
	/**
	 *	 初始化每一个菜单项的监听器
	 */
	private void initMenuItems(int type, Object listener) {
		// 由于界面的布局已经固定，所以必须初始化固定的菜单数目
		LinearLayout[] menuItems;
		switch (type) {
		case TYPE_WEB:
			menuItems = new LinearLayout[4];
			menuItems[0] = (LinearLayout)mViewGroup.findViewById(R.id.web_menu_refresh);
			menuItems[1] = (LinearLayout)mViewGroup.findViewById(R.id.web_menu_setting);
			menuItems[2] = (LinearLayout)mViewGroup.findViewById(R.id.web_menu_quit);
			menuItems[3] = (LinearLayout)mViewGroup.findViewById(R.id.web_menu_back);
			break;
		default:
			menuItems = new LinearLayout[3];
			menuItems[0] = (LinearLayout)mViewGroup.findViewById(R.id.sys_menu_refresh);
			menuItems[1] = (LinearLayout)mViewGroup.findViewById(R.id.sys_menu_setting);
			menuItems[2] = (LinearLayout)mViewGroup.findViewById(R.id.sys_menu_quit);
			break;
		}
		//设置监听器
		for (int i = 0; i < menuItems.length; i++) {
			// An id missing from the layout yields null and that item is simply left without a
			// listener.
			if(menuItems[i] != null) {
				menuItems[i].setOnClickListener((View.OnClickListener)listener);
			}
		}
	}
	
	/**
	 *	 初始化PopupWindow 在该方法中对window的一些属性进行设置
	 */
	private void initPopupWindow() {
		// 创建一个PopupWindow
		popupWindow = new PopupWindow(mViewGroup, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setAnimationStyle(android.R.style.Animation_Toast);
		popupWindow.showAtLocation(ScreenManager.getCurrent(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		popupWindow.update();
	}
	
}
