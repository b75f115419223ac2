/*
 * Keeps a stack of full-screen views for the Main activity and shows the top one with
 * setContentView, forcing landscape for a BarCodeView and portrait otherwise. Other code asks for
 * UI work by posting integer operation codes through postMessage to the activity's handler, and
 * handleMessage, as the Handler.Callback, switches on the code to open a dialog, push or pop a
 * screen, or finish the activity. The stack, the activity, the handler and the blocking flag are
 * static and shared by every caller. init must run first, because goForward and postMessage
 * dereference the activity and handler it stores. A blocking postMessage parks its caller on
 * mMessageLock until handleMessage finishes a message.
 */
package com.brivarel.engine.render.core;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brivarel.application.download.DownloadNotification;
import com.brivarel.engine.render.BarCode.BarCodeView;
import com.brivarel.engine.render.control.CWebView;
import com.brivarel.engine.render.control.NotificationScreen;
import com.brivarel.engine.render.control.SettingScreen;
import com.brivarel.engine.render.dialog.ContextMenuDialog;
import com.brivarel.engine.render.dialog.MAlertDialog;
import com.brivarel.engine.render.dialog.MAlertDialogParameters;
import com.brivarel.engine.render.dialog.MDatePickerDialog;
import com.brivarel.engine.render.dialog.MFormDialog;
import com.brivarel.engine.render.dialog.MInputDialog;
import com.brivarel.engine.render.dialog.MNavigationDialog;
import com.brivarel.engine.render.dialog.MProgressDialog;
import com.brivarel.engine.render.dialog.MSelectDialog;
import com.brivarel.engine.render.dialog.MShareDialog;
import com.brivarel.engine.render.dialog.MToastDialog;
import com.brivarel.engine.render.dialog.WebDialog;
import com.brivarel.engine.render.menu.SystemMenu;
import com.brivarel.shop8228.entry.Main;
import com.brivarel.util.L;

import java.util.Stack;

public class ScreenManager implements Handler.Callback {
    private static final String TAG = "ScreenManager";
    /**
     * Set to true by init and flipped by toggleOobeState; static, so every instance reads the same
     * value through getOobeState.
     */
    private static boolean state;
    private static ScreenManager singleton = null;
    /**
     * Views pushed by goForward, whose top is the shown content view; null until init runs, and
     * then goForward shows views without recording them.
     */
    private static Stack<View> mScreens = null;
    private static Main mMainApp = null;
    private static Handler mAppHandler = null;
    private static final Object mMessageLock = new Object();
    /**
     * True only while a blocking sender is inside its synchronized block, so handleMessage knows
     * whether a notify is needed.
     */
    private static boolean mMessageBlockMode = false;

    private ScreenManager() {
    }

    /**
     * Lazily creates the one instance under the class lock; exit clears it so the next call builds
     * a new object, while the static fields keep their values.
     */
    public static final synchronized ScreenManager getInstance() {
        if (singleton == null) {
            singleton = new ScreenManager();
        }

        return singleton;
    }

    /*
     * 初始化程序界面
     */
    public synchronized static boolean init(Main context, Context appContext,
                                            Component root) {
        // Set before the try, so the flag reads true even when init then returns false.
        state = true;
        try {
            ScreenManager instance = ScreenManager.getInstance();
            if (instance != null) {
                mMainApp = context;
                mAppHandler = mMainApp.getHandler();
                // Each init call replaces the stack, dropping any screens pushed before.
                mScreens = new Stack<View>();
                mMessageBlockMode = false;
                MScreen screen = new MScreen(context);
                screen.setRootComponent(root);
                // goForward needs mMainApp, which is assigned just above, so this order must be
                // kept.
                goForward(screen);
            } else
                return false;
        } catch (Exception e) {
            // Any exception reports false, and fields assigned before the failure keep their new
            // values.
            return false;
        }
        return true;
    }

    public void toggleOobeState() {
        state = !state;
    }

    public boolean getOobeState() {
        return state;
    }

    /*
     * 退出程序
     */
    public static void exit() {
        // Teardown happens only when the top view is an MScreen; with a web view, barcode view or
        // empty stack on top, only a log line is written and the menu and progress dialog are left
        // alone.
        if (!(getCurrent() instanceof MScreen)) {
            L.i(TAG, "ScreenManager.getCurrent not instanceof MScreen");
        } else {
            MScreen pageScreen = ((MScreen) getCurrent());
            if (pageScreen != null)
                pageScreen.exit();

            singleton = null;
            SystemMenu.exit();
            MProgressDialog.exit();
        }
    }

    public static Main getMainApp() {
        return mMainApp;
    }

    /**
     * Only a top MScreen is laid out again and repainted; any other top view is left as it is.
     */
    public static void resume() {
        if (L.DEBUG)
            L.d(TAG, "resume");
        if (getCurrent() instanceof MScreen) {
            MScreen pageScreen = ((MScreen) getCurrent());

            if (pageScreen != null) {
                pageScreen.invalidateLayout();
                pageScreen.repaint();
            }
        }
    }

    /**
     * The view is pushed only once init has created the stack, but setContentView always runs, so
     * this needs mMainApp set by init.
     */
    public static void goForward(View newScreen) {
        if (mScreens != null)
            mScreens.push(newScreen);
        checkScreenOrientation(newScreen);
        mMainApp.setContentView(newScreen);

    }

    /**
     * Pops the top view and shows the one beneath; e.g. a stack of [MScreen, CWebView] pops the
     * web view and shows the MScreen again. When the pop empties the stack, the content view is
     * not changed.
     */
    public static void goBack() {
        if (mScreens != null && !mScreens.empty()) {
            mScreens.pop();
            if (!mScreens.empty()) {
                View lastScreen = mScreens.peek();
                checkScreenOrientation(lastScreen);
                mMainApp.setContentView(lastScreen);
            }
        }
    }

    /**
     * Runs on every push and pop so the orientation follows the shown view; a null view leaves the
     * orientation as it is.
     */
    private static void checkScreenOrientation(View screen) {
        if (screen != null) {
            if (screen instanceof BarCodeView){
                mMainApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else if (mMainApp.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                mMainApp.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /*
     * onKey kEY_BACK
     */
    public static void onBackPressed() {
        // Back and menu keys reach only a CWebView on top of the stack; for other views these
        // methods do nothing.
        if (getCurrent() instanceof CWebView)
            ((CWebView) getCurrent()).goBack();
    }

    public static void onMenuPressed() {
        if (getCurrent() instanceof CWebView)
            ((CWebView) getCurrent()).onMenuPressed();
    }

    /**
     * Returns null before init or when the stack is empty, so callers must test the type before
     * casting.
     */
    public static View getCurrent() {
        View current = null;
        if (mScreens != null && !mScreens.empty())
            current = mScreens.peek();

        return current;
    }

    public static void postMessage(int operation, Object params, boolean blocked) {
        // A non-blocking call returns as soon as the message is queued; the handler thread runs
        // handleMessage later.
        Message msg = new Message();
        msg.what = operation;
        msg.obj = params;
        if (!blocked) {
            mAppHandler.sendMessage(msg);
        } else {
            // Any message that finishes handleMessage wakes the waiter, not only the one posted
            // here. The lock is held from sending to waiting, so the wake-up cannot come first.
            synchronized (mMessageLock) {
                try {
                    mMessageBlockMode = true;
                    mAppHandler.sendMessage(msg);
                    // wait releases the lock, so the handler thread can enter the synchronized
                    // block at the end of handleMessage. A caller on the thread that processes
                    // mAppHandler's messages would block that thread, so its message could not be
                    // handled there.
                    mMessageLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt status is restored for the caller; the message stays queued
                    // and is still handled later.
                    Thread.currentThread().interrupt();
                    if (L.DEBUG)
                        L.d(TAG, "Unknown exception in Message Block Mode");
                } finally {
                    // Cleared after both a normal wake-up and an interrupt, so later handled
                    // messages do not notify anyone.
                    mMessageBlockMode = false;
                }
            }
        }
    }

    /**
     * Non-blocking shortcut; the overload below also sends null params.
     */
    public static void postMessage(int operation, Object params) {
        ScreenManager.postMessage(operation, params, false);
    }

    public static void postMessage(int operation) {
        ScreenManager.postMessage(operation, null, false);
    }

    /**
     * Values for Message.what, matched in handleMessage; a code with no case there does nothing
     * but still wakes a blocked sender.
     */
    public static final int CREATE_MSCREEN = 1;  // 创建主界面
    public static final int POPUP_ALERT = 2;  // 弹出一个MAlertDialog窗口
    public static final int POPUP_INPUT = 3;  // 弹出一个MInputDialog窗口
    public static final int POPUP_PROGRESS = 4;  // 弹出一个progressDialog窗口
    public static final int DISMISS_PROGRESS = 5;
    public static final int GOBACK = 6;  // 退回
    public static final int POPUP_FORM = 7;  // 弹出form表单
    public static final int POPUP_NAVIGATION = 8;  // 弹出NAVIGATION窗口
    public static final int EXIT_PROGRAM = 9;  // 退出程序
    public static final int FORWARD = 10; // 跳转到另外一个界面
    public static final int POPUP_SELECT = 11; // 弹出Select界面
    public static final int POPUP_MENU = 12; // 弹出PopupMenu
    public static final int POPUP_WEBDIALOG = 13; // 弹出网页窗口
    public static final int POPUP_SET = 14;
    public static final int POPUP_CONTEXTMENU = 15; // 弹出ContextMenu界面
    public static final int POPUP_NOTIFICATION = 16;
    public static final int POPUP_DATE = 17;
    public static final int POPUP_WEBVIEW = 18; // 弹出网页窗口
    public static final int POPUP_TOAST = 19; // 消息弹出提示框
    public static final int POPUP_BARCODE = 20; // 条形码扫描窗口
    public static final int POPUP_SHARE = 21; // 分享窗口
    public static final int POPUP_CONFIRM = 22;
    public static final int UPDATE_DOWNLOAD = 23; // 下载提示更新

    /**
     * Each case checks the type of msg.obj and ignores a payload of the wrong type.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case CREATE_MSCREEN:
                // A null obj passes this test but fails the non-null check below, so it does
                // nothing.
                if (msg.obj == null || (msg.obj instanceof Component)) {
                    if (L.DEBUG)
                        L.d(TAG, "Create MScreen: root = " + msg.obj);
                    MScreen screen = null;
                    View curView = ScreenManager.getCurrent();
                    if (curView != null && curView instanceof MScreen)
                        screen = (MScreen) curView;

                    // The same MScreen instance gets the new root and is pushed again, so the
                    // stack holds it twice and one GOBACK returns to that same object with the new
                    // root still set.
                    if (screen != null && msg.obj != null) {
                        screen.setRootComponent((Component) msg.obj);
                        ScreenManager.goForward(screen);
                    }
                }
                break;
            case POPUP_ALERT:
                if (msg.obj != null
                        && msg.obj instanceof MAlertDialogParameters) {
                    new MAlertDialog(mMainApp, msg.obj);
                }
                break;
            case POPUP_INPUT:
                if (msg.obj != null && msg.obj instanceof Component){
                    if (L.DEBUG)
                        L.d(TAG, "Create FORM Dialog: root = " + msg.obj);
                    MInputDialog input = new MInputDialog(mMainApp);
                    // show and the soft keyboard run only when init accepts the component; the
                    // same pattern holds for the form, navigation, context menu and date dialogs
                    // below.
                    if(input.init((Component) msg.obj)) {
                        input.show();
                        input.openSoftKeyboard();
                    }
                }
                break;
            case POPUP_SHARE:
                if (msg.obj != null && msg.obj instanceof Component)
                    MShareDialog.share(mMainApp, (Component) msg.obj);
                break;
            case POPUP_PROGRESS:
                // The progress dialog is anchored to the current top view, which is null before
                // init or on an empty stack.
                MProgressDialog.popup(ScreenManager.getMainApp(), getCurrent());
                break;
            case DISMISS_PROGRESS:
                MProgressDialog.dismissDialog();
                break;
            case GOBACK:
                ScreenManager.goBack();
                break;
            case POPUP_FORM:
                if (msg.obj != null && msg.obj instanceof Component) {
                    if (L.DEBUG)
                        L.d(TAG, "Create FORM Dialog: root = " + msg.obj);
                    MFormDialog form = new MFormDialog(mMainApp);
                    if(form.init((Component) msg.obj)) {
                        form.show();
                        form.openSoftKeyboard();
                    }
                }
                break;
            case POPUP_NAVIGATION:
                if (msg.obj != null
                        && (msg.obj instanceof Component)) {
                    if (L.DEBUG) {
                        L.d(TAG, "Create NAVIGATION Dialog: root = " + msg.obj);
                    }
                    MNavigationDialog nav = new MNavigationDialog(mMainApp);
                    if(nav.init((Component) msg.obj)) {
                        nav.show();
                    }
                }
                break;
            case EXIT_PROGRAM:
                // The web view is given a chance to run backToBrivaRel before the activity finishes.
                if (getCurrent() instanceof CWebView)
                    ((CWebView) getCurrent()).backToBrivaRel();
                // finish runs whatever the top view is, after the web view step above.
                mMainApp.finish();
                break;
            case FORWARD:
                // instanceof is false for null, so a null payload pushes nothing.
                if (msg.obj instanceof View)
                    ScreenManager.goForward((View) msg.obj);
                break;
            case POPUP_SELECT:
                if (msg.obj != null && msg.obj instanceof Component) {
                    if (L.DEBUG)
                        L.d(TAG, "Create Select Dialog: root = " + msg.obj);
                    new MSelectDialog(mMainApp, msg.obj);
                }
                break;
            case POPUP_MENU:
                SystemMenu menu = SystemMenu.getInstance();
                // The payload goes to the menu unchecked, null included.
                menu.openPopupwin(msg.obj);
                break;
            case POPUP_WEBDIALOG:
                String url = null;
                String title = null;
                // Expects the URL at index 0 and the title at index 1; an array with fewer than
                // two entries throws ArrayIndexOutOfBoundsException here.
                if (msg.obj != null && msg.obj instanceof String[]) {
                    String[] data = (String[]) msg.obj;
                    url = data[0];
                    title = data[1];
                }
                if (url != null && title != null) {
                    View v = getCurrent();
                    Component r = null;
                    // The dialog's owner is the root component of a top MScreen, else null.
                    if (v != null && v instanceof MScreen)
                        r = ((MScreen) v).getRootComponent();

                    WebDialog web = new WebDialog(ScreenManager.getMainApp());
                    web.setTitle(title);
                    web.setURL(url);
                    web.setOwner(r);
                    web.pop();
                }
                break;
            case POPUP_SET:
                SettingScreen setScreen = new SettingScreen(ScreenManager
                        .getMainApp());
                // The settings screen is pushed, and so gets portrait orientation, only when its
                // init succeeds.
                if (setScreen.init())
                    ScreenManager.goForward(setScreen);
                break;
            case POPUP_CONTEXTMENU:
                if (msg.obj != null && msg.obj instanceof Component) {
                    if (L.DEBUG)
                        L.d(TAG, "Create ContextMenu Dialog: root = " + msg.obj);
                    ContextMenuDialog contextMenu = new ContextMenuDialog(mMainApp);
                    if(contextMenu.init((Component) msg.obj))
                        contextMenu.show();
                }
                break;
            case POPUP_DATE:
                if (msg.obj != null && msg.obj instanceof Component) {
                    if (L.DEBUG)
                        L.d(TAG, "Create date Dialog: root = " + msg.obj);
                    MDatePickerDialog dpDialog = new MDatePickerDialog(mMainApp, (Component) msg.obj);
                    if(dpDialog.init())
                        dpDialog.show();
                }
                break;
            case POPUP_NOTIFICATION:
                if (L.DEBUG)
                    L.d(TAG, "Create Popup_Notification: Main = " + mMainApp);
                NotificationScreen ns = new NotificationScreen(mMainApp);
                // The notification screen is set as content without being pushed, so getCurrent,
                // the back key and goBack still act on the previous top view.
                if (ns.init(mMainApp)) {
                    mMainApp.setContentView(ns);
                }
                break;
            case POPUP_WEBVIEW:
                String webUrl = null;
                if (msg.obj != null && msg.obj instanceof String)
                    webUrl = (String) msg.obj;
                // A null or empty URL opens nothing.
                if (webUrl != null && webUrl.length() > 0) {
                    CWebView web = new CWebView(mMainApp);
                    if (web.init()) {
                        // Loading starts before the push, so the web view is already loading when
                        // it becomes the current screen.
                        web.loadUrl(webUrl);
                        ScreenManager.goForward(web);
                    }
                }
                break;
            case POPUP_TOAST:
                String str = null;
                if (msg.obj != null && msg.obj instanceof String)
                    str = (String) msg.obj;
                // Empty strings are dropped; only a non-empty message shows a toast.
                if (str != null && str.length() > 0) {
                    MToastDialog.showMsg(mMainApp, str);
                }
                break;
            case POPUP_BARCODE:
                if (msg.obj != null && msg.obj instanceof Component) {
                    BarCodeView barcode = new BarCodeView(mMainApp);
                    if (barcode.init((Component) msg.obj)) {
                        // Pushing a BarCodeView makes checkScreenOrientation request landscape; if
                        // init fails the view is emptied and never shown.
                        goForward(barcode);
                    } else {
                        barcode.removeAllViews();
                    }
                }
                break;

            case UPDATE_DOWNLOAD:
                // The notification object does its own update, which still runs on this handler's
                // thread.
                if (msg.obj != null && msg.obj instanceof DownloadNotification)
                    ((DownloadNotification)msg.obj).handleMessage();
                break;
        }

        // wake a sender waiting in postMessage(..., true)
        synchronized (mMessageLock) {
            // Runs after every message, including unknown codes, so a blocked sender may be woken
            // by a different message than its own.
            if (mMessageBlockMode)
                mMessageLock.notifyAll();
        }

        // Returning false lets the Handler go on to its own handleMessage after this callback.
        return false;
    }
}
