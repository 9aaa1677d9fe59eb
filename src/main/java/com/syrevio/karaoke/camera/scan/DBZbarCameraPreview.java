package com.syrevio.karaoke.camera.scan;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.SymbolSet;

import java.io.IOException;
import java.util.List;

/**
 * Shows the camera preview and reads codes from its frames with ZBar, inside the frame crop only.
 * After a successful read no frame is decoded until resumeCamera().
 */
public class DBZbarCameraPreview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
	public static final String TAG = DBZbarCameraPreview.class.getSimpleName();
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private OnCameraListener mListener;
	private ImageScanner mScanner;
	private Rect mFrameCrop;
	private boolean mSurfaceReady;
	private boolean mScanning;

	public interface OnCameraListener {
		void onScanSuccess(SymbolSet result);

		void onScanFail();
	}

	public DBZbarCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DBZbarCameraPreview(Context context) {
		super(context);
		init();
	}

	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		mScanner = new ImageScanner();
	}

	public void setOnCameraListener(OnCameraListener listener) {
		mListener = listener;
	}

	/**
	 * Takes the camera, receives its frames and starts the preview once the surface exists.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		mScanning = true;
		mCamera.setPreviewCallback(this);
		if (mSurfaceReady) {
			startPreview();
		}
	}

	/**
	 * Sets the part of the view to scan, in view coordinates.
	 */
	public void setFrameCrop(Rect frameCrop) {
		mFrameCrop = frameCrop;
	}

	public boolean isSupportFlashTorch() {
		if (mCamera == null) return false;
		List<String> modes = mCamera.getParameters().getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	public void setFlashLight(boolean on) {
		if (mCamera == null) return;
		Camera.Parameters parameters = mCamera.getParameters();
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		mCamera.setParameters(parameters);
	}

	/**
	 * Stops the preview and releases the camera; does nothing when there is none.
	 */
	public void releaseCamera() {
		if (mCamera != null) {
			mScanning = false;
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * Decodes frames again after a read.
	 */
	public void resumeCamera() {
		if (mCamera != null) {
			mScanning = true;
			mCamera.setPreviewCallback(this);
		}
	}

	private boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	private void startPreview() {
		try {
			// Frames come in the sensor's landscape orientation, turned upright for a portrait screen.
			mCamera.setDisplayOrientation(isPortrait() ? 90 : 0);
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera != null) {
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!mScanning) return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		Image image = new Image(size.width, size.height, "Y800");
		image.setData(data);
		Rect crop = toFrameCrop(size.width, size.height);
		if (crop != null) {
			image.setCrop(crop.left, crop.top, crop.width(), crop.height());
		}
		if (mScanner.scanImage(image) != 0) {
			mScanning = false;
			camera.setPreviewCallback(null);
			mListener.onScanSuccess(mScanner.getResults());
		} else {
			mListener.onScanFail();
		}
	}

	/**
	 * Maps the frame crop from view coordinates to those of a width x height preview frame, clamped to
	 * the frame; null (the whole frame) without a crop or before layout.
	 */
	private Rect toFrameCrop(int width, int height) {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (mFrameCrop == null || viewWidth == 0 || viewHeight == 0) return null;
		Rect crop;
		if (isPortrait()) {
			// Shown turned 90 degrees clockwise: view x runs against frame y, view y along frame x.
			crop = new Rect(mFrameCrop.top * width / viewHeight, height - mFrameCrop.right * height / viewWidth,
				mFrameCrop.bottom * width / viewHeight, height - mFrameCrop.left * height / viewWidth);
		} else {
			crop = new Rect(mFrameCrop.left * width / viewWidth, mFrameCrop.top * height / viewHeight,
				mFrameCrop.right * width / viewWidth, mFrameCrop.bottom * height / viewHeight);
		}
		if (!crop.intersect(0, 0, width, height)) {
			crop.setEmpty();
		}
		return crop;
	}
}
