/*
 * CameraView opens the camera in surfaceCreated and releases it in surfaceDestroyed. Rotation,
 * size and focus mode are stored in fields, so values set before the surface exists are applied
 * when the camera opens. While the camera is open, changes apply at once. setSize snaps the
 * request to a supported preview size and reports the snapped size to the listeners, and getParam
 * returns that same size.
 */
package net.dorlelio.android.cavecast.media;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import net.dorlelio.android.cavecast.listener.OnCameraListener;

/**
 * The camera preview. The camera is open while the view's surface exists; every preview frame
 * (NV21) goes to the listeners. A tap switches auto focus, a double tap is passed on.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	static final String LOG_TAG = "CaveCastCameraView";

	private ArrayList<OnCameraListener> listeners = new ArrayList<OnCameraListener>();
	private GestureDetector gestureDetector;
	private Camera camera = null;
	/**
	 * Kept here so that surfaceCreated can apply it when the camera opens.
	 */
	private int rotation = 0;
	private int width = 0;
	private int height = 0;
	private boolean focusAuto = false;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector receive the rest of the gesture, so it
				// can recognise taps.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// This event fires only after the double-tap timeout passes with no second tap, so
				// a double tap never toggles focus.
				focusAuto = !focusAuto;
				// If the camera does not support the chosen mode, the flag and the listeners still
				// change but the camera keeps its mode.
				applyFocus();
				for (OnCameraListener listener : listeners) {
					listener.onCameraAutoFocus(focusAuto);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				for (OnCameraListener listener : listeners) {
					listener.onCameraDoubleTapEvent();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void addCameraListener(OnCameraListener listener) {
		listeners.add(listener);
	}

	/**
	 * The display orientation of the preview in degrees.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		if (camera != null) {
			camera.setDisplayOrientation(rotation);
		}
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// With no camera open, the requested size stays as given and is what the listeners
		// receive.
		applyPreviewSize();
		for (OnCameraListener listener : listeners) {
			listener.onCameraPreviewSizeChanged(this.width, this.height);
		}
	}

	public void changePreviewSize(int width, int height) {
		if (camera != null) {
			// The preview is stopped around the parameter change and started again afterwards.
			camera.stopPreview();
		}
		setSize(width, height);
		if (camera != null) {
			camera.startPreview();
		}
	}

	/**
	 * Takes the supported preview size nearest to the requested one.
	 */
	private void applyPreviewSize() {
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		List<Camera.Size> sizes = p.getSupportedPreviewSizes();
		if (sizes != null && sizes.size() > 0) {
			// The nearest size is judged by pixel area, not aspect ratio, and a tie keeps the size
			// listed first. For example, for 640x480 (307200), 720x480 (area difference 38400)
			// beats 640x360 (difference 76800).
			Camera.Size best = sizes.get(0);
			for (Camera.Size s : sizes) {
				if (Math.abs(s.width * s.height - width * height) < Math.abs(best.width
						* best.height - width * height)) {
					best = s;
				}
			}
			width = best.width;
			height = best.height;
		}
		// When the camera lists no sizes, the requested size is set unchanged.
		p.setPreviewSize(width, height);
		camera.setParameters(p);
	}

	private void applyFocus() {
		if (camera == null) {
			return;
		}
		Camera.Parameters p = camera.getParameters();
		// A tap toggles between continuous video focus and focus at infinity.
		String mode = focusAuto ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
				: Camera.Parameters.FOCUS_MODE_INFINITY;
		List<String> modes = p.getSupportedFocusModes();
		if (modes != null && modes.contains(mode)) {
			p.setFocusMode(mode);
			camera.setParameters(p);
		}
	}

	public boolean isCameraFocusAuto() {
		return focusAuto;
	}

	public void setPreviewDisable(boolean disable) {
		if (camera != null) {
			if (disable) {
				// The camera stays open; only the preview frames stop.
				camera.stopPreview();
			} else {
				camera.startPreview();
			}
		}
	}

	public Camera getCamera() {
		return camera;
	}

	/**
	 * The preview size as an EncodeParam.
	 */
	public EncodeParam getParam() {
		// Only the size is filled in. The caller sets the other fields.
		EncodeParam param = new EncodeParam();
		param.width = width;
		param.height = height;
		return param;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Any failure in these steps is logged and the remaining steps are skipped.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setDisplayOrientation(rotation);
			// The callback, size and focus are set before startPreview, so the first frames
			// already use them.
			camera.setPreviewCallback(this);
			applyPreviewSize();
			applyFocus();
			camera.startPreview();
		} catch (Exception e) {
			Log.e(LOG_TAG, "camera open error " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before release, so onPreviewFrame is not called for a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Listeners are called in the order they were added.
		for (OnCameraListener listener : listeners) {
			listener.onCameraPreview(data);
		}
	}
}
