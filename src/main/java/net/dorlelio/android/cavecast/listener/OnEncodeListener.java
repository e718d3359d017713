package net.dorlelio.android.cavecast.listener;

/**
 * Events of the encoder.
 */
public interface OnEncodeListener {
	void onEncodeError();

	void onEncodeFps(int fps);
}
