package com.brivarel.engine.render.core;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brivarel.engine.render.control.CWebPageDisplay;
import com.brivarel.platform.Settings;
import com.brivarel.shop8228.entry.Main;

/**
 * The view that lays out, draws and scrolls a component tree. Touches become gestures for the
 * component under the finger (21 down, 24/25 horizontal/vertical fling with the velocity, 26/27
 * vertical/horizontal pan with the distance, 28 release after a pan); what nobody consumes scrolls
 * the page. A tap is the component's command, a long press its hold.
 */
public class MScreen extends View {
	private Component mRoot;
	private int mPosition;
	private boolean mLayoutValid;
	private boolean mLayoutPosted;
	private Component mTarget;
	private boolean mPanning;
	private boolean mFlung;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final GestureDetector mDetector;
	private final Runnable mLayoutTask = new Runnable() {
		public void run() {
			mLayoutPosted = false;
			validateLayout();
		}
	};

	public MScreen(Main main) {
		super(main);
		setFocusable(true);
		setFocusableInTouchMode(true);
		mDetector = new GestureDetector(main, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				mTarget = componentAt(e);
				mPanning = false;
				mFlung = false;
				gesture(21, 0);
				for (Component c = mTarget; c != null; c = c.getParent()) {
					if (c.getCommandListener() != null) {
						c.getCommandListener().onFocus(Command.FOCUS, c);
						break;
					}
				}
				return true;
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				mPanning = true;
				if (Math.abs(dy) >= Math.abs(dx)) {
					if (!gesture(26, (int) dy))
						scrollBy((int) dy);
				} else {
					gesture(27, (int) dx);
				}
				return true;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				mFlung = true;
				if (Math.abs(vy) > Math.abs(vx)) {
					if (!gesture(25, (int) vy))
						scrollBy((int) -vy / 4);
				} else {
					gesture(24, (int) vx);
				}
				return true;
			}

			public boolean onSingleTapUp(MotionEvent e) {
				command(false);
				return true;
			}

			public void onLongPress(MotionEvent e) {
				command(true);
			}
		});
	}

	public void setRootComponent(Component root) {
		if (mRoot != null && mRoot != root)
			mRoot.setScreen(null);
		mRoot = root;
		mPosition = 0;
		if (root != null)
			root.setScreen(this);
		invalidateLayout();
		repaint();
	}

	public Component getRootComponent() {
		return mRoot;
	}

	/** How far the page is scrolled down. */
	public int getPosition() {
		return mPosition;
	}

	/** The layout is redone on the main thread, right after the current work. */
	public void invalidateLayout() {
		mLayoutValid = false;
		if (!mLayoutPosted) {
			mLayoutPosted = true;
			mHandler.post(mLayoutTask);
		}
	}

	public void repaint() {
		postInvalidate();
	}

	public void exit() {
		if (mRoot != null) {
			mRoot.release();
			mRoot = null;
		}
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : Settings.getScreenHeight();
	}

	private void validateLayout() {
		if (mLayoutValid || mRoot == null)
			return;
		mLayoutValid = true;
		mRoot.layout(getWidth() > 0 ? getWidth() : Settings.getScreenWidth());
		mPosition = Math.max(0, Math.min(mPosition, mRoot.getLayoutHeight() - viewHeight()));
		mRoot.checkRealPosition(mPosition);
	}

	/** Scrolls the page by the distance, within its height. */
	private void scrollBy(int distance) {
		if (mRoot == null)
			return;
		int max = Math.max(0, mRoot.getLayoutHeight() - viewHeight());
		int position = Math.max(0, Math.min(mPosition + distance, max));
		if (position != mPosition) {
			mPosition = position;
			mRoot.checkRealPosition(mPosition);
			invalidate();
		}
	}

	private Component componentAt(MotionEvent e) {
		validateLayout();
		return mRoot == null ? null : mRoot.getComponentAt((int) e.getX(), (int) e.getY() + mPosition);
	}

	private boolean gesture(int id, int xy) {
		return mTarget != null && mTarget.onGesture(id, xy);
	}

	private void command(boolean hold) {
		for (Component c = mTarget; c != null; c = c.getParent()) {
			CommandListener listener = c.getCommandListener();
			if (listener != null
					&& (hold ? listener.onHold(Command.HOLD, c) : listener.onCommand(Command.SELECT, c)))
				return;
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		mDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP && mPanning && !mFlung)
			gesture(28, 0);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			mPanning = false;
		return true;
	}

	/** A key event for the root component: type 12 down, 13 up. */
	public boolean onKey(int type, int keyCode) {
		return mRoot != null && mRoot.onKey(type, keyCode);
	}

	protected void onDraw(Canvas canvas) {
		if (mRoot == null)
			return;
		validateLayout();
		canvas.save();
		canvas.translate(0, -mPosition);
		mRoot.paint(canvas);
		canvas.restore();
		// The splash has no animation of its own: it is redrawn ten times a second until a page
		// replaces it.
		if (!(mRoot instanceof CWebPageDisplay))
			postInvalidateDelayed(100);
	}
}
