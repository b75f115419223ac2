package com.brivarel.engine.render.control;

import android.graphics.Canvas;
import android.view.View;

import com.brivarel.application.page.Page;
import com.brivarel.application.page.PageManager;
import com.brivarel.engine.render.core.MScreen;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.oobe.OOBE;
import com.brivarel.shop8228.entry.Main;

/**
 * The loading screen (message 16) shown while a page opened from a pushed notification loads: the
 * OOBE in its notification mode ("页面加载中..." and the turning frames, one frame a paint), until
 * the page is shown.
 */
public class NotificationScreen extends View {
	private static final long FRAME_MILLIS = 100;
	private OOBE mOOBE;

	public NotificationScreen(Main main) {
		super(main);
	}

	public boolean init(Main main) {
		mOOBE = new OOBE(main, main, false);
		return true;
	}

	protected void onDraw(Canvas canvas) {
		if (mOOBE == null)
			return;
		Page page = PageManager.getInstance() == null ? null : PageManager.getInstance().getCurrent();
		if (page != null && page.isShow() && ScreenManager.getCurrent() instanceof MScreen) {
			// the page is in: the screen that shows it comes back in place of this one
			ScreenManager.postMessage(ScreenManager.CREATE_MSCREEN, ((MScreen) ScreenManager.getCurrent()).getRootComponent());
			return;
		}
		mOOBE.paint(canvas);
		postInvalidateDelayed(FRAME_MILLIS);
	}

	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mOOBE != null) {
			mOOBE.release();
			mOOBE = null;
		}
	}
}
