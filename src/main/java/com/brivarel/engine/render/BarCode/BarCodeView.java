package com.brivarel.engine.render.BarCode;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.brivarel.engine.parser.attribute.dom.InputDOM;
import com.brivarel.engine.parser.node.CWebInput;
import com.brivarel.engine.render.control.CWebInputDisplay;
import com.brivarel.engine.render.core.Component;
import com.brivarel.engine.render.core.ScreenManager;
import com.brivarel.shop8228.entry.Main;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * The barcode scanner of a barcode input (type 8010), shown in landscape (ScreenManager), so the
 * camera's frames come in the sensor's own orientation: the camera preview fills the view, each
 * preview frame (NV21) is decoded with ZXing, and the first text found is written into the input,
 * after which the scanner closes and the page shows again. Back closes it without a result.
 */
public class BarCodeView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private final MultiFormatReader mReader = new MultiFormatReader();
	private Component mInput;
	private Camera mCamera;

	public BarCodeView(Main main) {
		super(main);
	}

	/** False when the component is no barcode input or the camera cannot be opened. */
	public boolean init(Component input) {
		if (!(input instanceof CWebInputDisplay) || ((InputDOM) input.getDocument().getDOM()).type != 8010)
			return false;
		try {
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			mCamera = null;
		}
		if (mCamera == null)
			return false;
		mInput = input;
		SurfaceView preview = new SurfaceView(getContext());
		preview.getHolder().addCallback(this);
		addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setFocusableInTouchMode(true);
		requestFocus();
		return true;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/** The surface is ready (or changed): the preview (re)starts on it, frames coming here. */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null)
			return;
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			close();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
		}
	}

	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mCamera == null || data == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		if (size == null || data.length < size.width * size.height)
			return;
		String text;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
					size.width, size.height, false);
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			text = result.getText();
		} catch (ReaderException e) {
			return; // no barcode in this frame: wait for the next
		} finally {
			mReader.reset();
		}
		CWebInput input = (CWebInput) mInput.getDocument();
		input.setValue(text, null, null);
		input.setContent(text);
		mInput.invalidate();
		close();
		mInput.repaint();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyUp(keyCode, event);
		close();
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/** Lets the camera go and returns to the page. */
	private void close() {
		if (mCamera == null)
			return;
		mCamera.setPreviewCallback(null);
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		ScreenManager.postMessage(ScreenManager.GOBACK);
	}
}
