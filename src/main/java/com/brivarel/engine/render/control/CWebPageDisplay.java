/*
 * Root component of a page, sized to the screen with a BoxLayout. On refresh it becomes the
 * current screen's root, releases the previous root, and fires task 20 on its document. It handles
 * the menu and back keys and the system menu's item clicks. Back navigation uses actor and param,
 * set by registerBack and consumed by handleBack, so a back press first scrolls a displace or
 * slider display to a registered child before falling through to task 6.
 */
package com.brivarel.engine.render.control;

import android.view.KeyEvent;
import android.view.View;

import com.brivarel.application.page.ExitDialogParameters;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.node.CWebElement;
import com.brivarel.engine.render.core.BoxLayout;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.R;

public class CWebPageDisplay extends Component implements View.OnClickListener, View.OnKeyListener {

    @Override
    public boolean init() {
        setLayoutManager(new BoxLayout(1));
        setPrefWidth(Settings.getScreenWidth());
        setPrefHeight(Settings.getScreenHeight());
        return true;
    }

    @Override
    public void refresh(Object data, Object param) {
        // There may be no current screen, in which case only the superclass refresh runs.
        MScreen pageScreen = (MScreen) ScreenManager.getCurrent();

        if (pageScreen != null) {
            Component rootComponent = pageScreen.getRootComponent();
            CWebPageDisplay oldRoot = null;

            if (rootComponent instanceof CWebPageDisplay) {
                oldRoot = (CWebPageDisplay) rootComponent;
            }
            if (oldRoot != null) {
                // A previous page root is detached from the screen before it is released; any
                // other root is just released.
                pageScreen.setRootComponent(null);
                oldRoot.release();
            } else {
                rootComponent.release();
            }

            pageScreen.setRootComponent(this);

            mDocument.fireTask(new Task(), 20);
        }

        super.refresh(data, param);
    }

    @Override
    public void release() {
        // The screen link is dropped first, then the component tree, and the document is released
        // last.
        setScreen(null);
        super.release();
        mDocument.release();
    }

    /**
     * Back target set by registerBack and cleared after it has been used or is already showing.
     */
    private CWebElement actor;
    private String param;

    public void registerBack(CWebElement actor, String param) {
        this.actor = actor;
        this.param = param;
    }

    /**
     * Returns true only after scrolling the actor's displace or slider display to the child found
     * by param. If that child is already current, the registration is cleared and false is
     * returned.
     */
    public boolean handleBack() {
        if (actor != null && param != null) {
            CWebElement child = actor.findFirstElement(param);
            if (child != null && child.getDisplay() != null) {
                Component newComponent = (Component) child.getDisplay();

                if (actor.getDisplay() instanceof CWebDisplaceDisplay) {
                    CWebDisplaceDisplay display = (CWebDisplaceDisplay) actor.getDisplay();
                    if (display.getCurChild() == newComponent) {
                        registerBack(null, null);
                        return false;
                    } else {
                        display.scrollToChild(newComponent);
                        return true;
                    }
                }

                if (actor.getDisplay() instanceof CWebSliderDisplay) {
                    CWebSliderDisplay display = (CWebSliderDisplay) actor.getDisplay();
                    if (display.getCurChild() == newComponent) {
                        registerBack(null, null);
                        return false;
                    } else {
                        display.scrollToChild(newComponent);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean onKey(int eventType, int keyCode) {
        // Only eventType 13 triggers actions. The menu key is consumed for any event type, but the
        // back key only for 13.
        boolean isConsumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: // 菜单键
                if (eventType == 13) {
                    ScreenManager.postMessage(ScreenManager.POPUP_MENU, this);
                }
                isConsumed = true;
                break;
            case KeyEvent.KEYCODE_BACK: // 返回键
                if (eventType == 13) {
                    if (handleBack()) {
                        // Clearing the registration makes the next back press fall through to task
                        // 6.
                        registerBack(null, null);
                        isConsumed = true;
                    } else {
                        mDocument.fireTask(new Task(), 6);
                        isConsumed = true;
                    }
                }
                break;
        }
        return isConsumed;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent ev) {
        if (ev.getAction() == KeyEvent.ACTION_UP) { // 抬起时收起菜单，避免按下和抬起各处理一次
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    SystemMenu.getInstance().getPopupWindow().dismiss();
                    break;
            }

        }
        return true; // 消费按键事件，避免下层组件继续处理
    }

    @Override
    public void onClick(View v) {
        // The popup is dismissed before the chosen item is dispatched.
        SystemMenu.getInstance().getPopupWindow().dismiss();
        switch (v.getId()) {
            case R.id.sys_menu_refresh:
                mDocument.fireTask(new Task(), 5);
                break;
            case R.id.sys_menu_setting:
                ScreenManager.postMessage(ScreenManager.POPUP_SET, null);
                break;
            case R.id.sys_menu_quit:
                ScreenManager.postMessage(ScreenManager.POPUP_ALERT, new ExitDialogParameters());
                break;
        }

    }
}
