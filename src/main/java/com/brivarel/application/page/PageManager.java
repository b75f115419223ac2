package com.brivarel.application.page;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.brivarel.engine.base.IEventHandler;
import com.brivarel.engine.base.Task;
import com.brivarel.engine.parser.iconcache.IconCache;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.platform.Settings;
import com.brivarel.util.L;

import java.util.Vector;

/**
 * The pages of the app: the one shown, the history behind it (at most
 * Settings.getMaxBackStackSize()), and the load dialog that pages drive.
 */
public class PageManager implements IEventHandler {
	private static PageManager instance;
	private final Vector<Page> mHistory = new Vector<Page>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Page mCurrent;
	private int mNextID;
	private volatile boolean mShowPageLoadDlg;
	private volatile Object mPageLoadDlg;

	public static void init() {
		if (instance == null)
			instance = new PageManager();
		IconCache.init();
	}

	public static PageManager getInstance() {
		return instance;
	}

	public Page getCurrent() {
		return mCurrent;
	}

	/**
	 * Opens a page on the URL with the method, or on the given document when there is one. The page
	 * shown so far is hidden, and kept in the history when asked.
	 */
	public synchronized void load(String url, String method, Object document, boolean addToHistory,
			boolean showProgress) {
		Page page = new Page();
		page.setID(++mNextID);
		if (!page.init(document != null ? document : url, this))
			return;
		page.setReqMethod(method);
		page.setProgressBar(showProgress);
		Page old = mCurrent;
		if (old != null) {
			if (addToHistory) {
				mHistory.addElement(old);
				while (mHistory.size() > Settings.getMaxBackStackSize())
					mHistory.removeElementAt(0);
			}
			old.hide();
		}
		mCurrent = page;
		page.start();
	}

	/** Back to the page before; with none, the exit confirmation. */
	public synchronized void goBack() {
		if (mHistory.isEmpty()) {
			ScreenManager.postMessage(ScreenManager.POPUP_ALERT, new ExitDialogParameters());
			return;
		}
		if (mCurrent != null)
			mCurrent.stop();
		mCurrent = mHistory.remove(mHistory.size() - 1);
		mCurrent.pop();
	}

	/** Loads the page again from its address. */
	public synchronized void reload(Page page) {
		page.reset(true);
		page.start();
	}

	public void stopLoading() {
		Page page = mCurrent;
		if (page != null)
			page.stop();
	}

	/** After a stop: a page that never got on the screen gives way to the one before it. */
	public synchronized void checkPageState() {
		if (mCurrent != null && !mCurrent.isShow() && !mHistory.isEmpty()) {
			mCurrent = mHistory.remove(mHistory.size() - 1);
			mCurrent.pop();
		}
	}

	public void stateChanged(Page page, int state, Object param) {
		if (L.DEBUG)
			L.d("PageManager", "page " + page.getID() + " state " + state);
	}

	public void handleTask(int tasker, Task task, int operation) {
		// 13: a page was hidden; its pictures still loading are not wanted any more.
		if (operation == 13)
			IconCache.cancelAllTasks();
	}

	public boolean isShowPageLoadDlg() {
		return mShowPageLoadDlg;
	}

	public void showPageLoadDialog(boolean show) {
		if (show == mShowPageLoadDlg)
			return;
		mShowPageLoadDlg = show;
		ScreenManager.postMessage(show ? ScreenManager.POPUP_PROGRESS : ScreenManager.DISMISS_PROGRESS);
	}

	public void setPageLoadDlg(Object dialog) {
		mPageLoadDlg = dialog;
	}

	public void updatePageLoadDialog(final int percent) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mPageLoadDlg instanceof ProgressDialog)
					((ProgressDialog) mPageLoadDlg).setProgress(percent);
			}
		});
	}

	/** A download of the page is in: the dialog says what. */
	public void elementDownloaded(Page page, final String message) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mPageLoadDlg instanceof ProgressDialog)
					((ProgressDialog) mPageLoadDlg).setMessage(message);
			}
		});
	}
}
