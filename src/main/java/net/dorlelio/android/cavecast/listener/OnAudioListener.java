package net.dorlelio.android.cavecast.listener;

import java.nio.Buffer;

/**
 * Microphone buffers (16-bit PCM) and their peak level (0..32767).
 */
public interface OnAudioListener {
	void onAudioBuffer(Buffer[] in);

	void onAudioVolume(int lv);
}
