/*
 * AudioRecoder keeps at most one recording thread: start() stops any earlier thread, then builds
 * an AudioRecord that the new thread owns from startRecording() to release(). The listener
 * callbacks run on that thread, one call pair for each buffer read. mute() and unmute() only flip
 * a flag that the loop reads before each buffer is handed on. stop() interrupts the thread and
 * waits for it to finish.
 */
package net.dorlelio.android.cavecast.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import net.dorlelio.android.cavecast.listener.OnAudioListener;

/**
 * Reads the microphone (mono, 16-bit PCM) on its own thread while started, and hands each buffer
 * and its peak level (0..32767) to the listeners. While muted the buffers are silence.
 */
public class AudioRecoder {
	static final String LOG_TAG = "CaveCastAudioRecoder";
	/**
	 * With this rate, one handed-on buffer is 44100 / 50 = 882 samples.
	 */
	private static final int SAMPLE_RATE = 44100;
	/** Samples in one buffer handed on: 20 ms. */
	private static final int BUFFER_SAMPLES = SAMPLE_RATE / 50;

	private ArrayList<OnAudioListener> listeners = new ArrayList<OnAudioListener>();
	private Thread thread = null;
	private boolean mute = false;

	public int getSampleRate() {
		return SAMPLE_RATE;
	}

	public int getAudioChannel() {
		// Always one channel, matching the CHANNEL_IN_MONO used to build the recorder.
		return 1;
	}

	public void addAudioListener(OnAudioListener listener) {
		listeners.add(listener);
	}

	public void mute() {
		mute = true;
	}

	public void unmute() {
		mute = false;
	}

	public void start() {
		// Stopping first means a second start() joins the earlier thread instead of leaving it
		// reading with no reference left to stop it.
		stop();
		final int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is twice the larger of the platform minimum and one 882-sample buffer in
		// bytes (1764), so it is 3528 bytes when the minimum is smaller.
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(size, BUFFER_SAMPLES * 2) * 2);
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// This array is reused for every read. The copy below gives each batch its own
				// array, so the next read does not overwrite samples that listeners still hold.
				short[] buffer = new short[BUFFER_SAMPLES];
				record.startRecording();
				while (!Thread.currentThread().isInterrupted()) {
					int n = record.read(buffer, 0, buffer.length);
					// A negative count is an error code. The loop ends, and the recorder is still
					// stopped and released below. A short read of n samples is trimmed to n, and 0
					// gives an empty batch with peak 0.
					if (n < 0) {
						Log.e(LOG_TAG, "read error " + n);
						break;
					}
					short[] samples = Arrays.copyOf(buffer, n);
					if (mute) {
						Arrays.fill(samples, (short) 0);
					}
					int peak = 0;
					for (short s : samples) {
						// Math.abs of -32768 is 32768, so it is clamped to keep the peak in
						// 0..32767.
						peak = Math.max(peak, Math.min(32767, Math.abs(s)));
					}
					// Each listener gets the volume first, then a new ShortBuffer that wraps the
					// same samples array.
					for (OnAudioListener listener : listeners) {
						listener.onAudioVolume(peak);
						listener.onAudioBuffer(new Buffer[] { ShortBuffer.wrap(samples) });
					}
				}
				record.stop();
				record.release();
			}
		});
		thread.start();
	}

	public void stop() {
		if (thread != null) {
			// The loop only checks the flag between reads, so join can wait for the read in
			// progress, about 20 ms.
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
			thread = null;
		}
	}

	public void release() {
		// This only stops recording, so a later start() can record again.
		stop();
	}
}
