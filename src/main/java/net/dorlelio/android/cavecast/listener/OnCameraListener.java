package net.dorlelio.android.cavecast.listener;

/**
 * Events of the camera view: preview frames, preview size, focus mode and double taps.
 */
public interface OnCameraListener {
	void onCameraPreview(byte[] data);

	void onCameraPreviewSizeChanged(int width, int height);

	void onCameraAutoFocus(boolean autoFocus);

	void onCameraDoubleTapEvent();
}
