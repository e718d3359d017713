/*
 * Records a real FLV with Encoder into a temp file, then reads it back with FFmpegFrameGrabber to
 * check the container, codecs, size, channel count and video frame count. record uses a real-time
 * microphone and pushes optional camera frames every 66 ms, then stops and releases the encoder
 * before returning the file.
 */
package net.dorlelio.android.cavecast.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.dorlelio.android.cavecast.AppHost;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

	private static EncodeParam param() {
		EncodeParam param = new EncodeParam();
		param.width = 320;
		param.height = 240;
		param.framerate = 15;
		param.bitrate = 256;
		return param;
	}

	private static File record(long millis, boolean camera) throws Exception {
		AppHost.realTimeMicrophone();
		File flv = File.createTempFile("encoder", ".flv");
		Encoder encoder = new Encoder(RuntimeEnvironment.getApplication());
		assertTrue(encoder.startRec(flv.getPath(), param()));
		// An NV21 frame is 320 × 240 luma bytes plus half that for chroma, 115200 bytes in all.
		byte[] nv21 = new byte[320 * 240 * 3 / 2];
		long end = System.currentTimeMillis() + millis;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			if (camera) {
				// Only the luma plane is filled, with a value that changes each frame (i × 8,
				// wrapping as a byte), so consecutive frames differ.
				java.util.Arrays.fill(nv21, 0, 320 * 240, (byte) (i * 8));
				encoder.onCameraPreview(nv21);
			}
			// 66 ms per loop gives about 15 frames a second, the framerate set in param.
			Thread.sleep(66);
		}
		encoder.stopRec();
		encoder.release();
		return flv;
	}

	private static int videoFrames(FFmpegFrameGrabber grabber) throws Exception {
		int frames = 0;
		// grabImage skips audio and returns null at the end of the file, so this counts video
		// frames only.
		for (Frame f; (f = grabber.grabImage()) != null;) {
			frames++;
		}
		return frames;
	}

	@Test
	public void cameraFramesAndMicrophoneBecomeH264AndAacInFlv() throws Exception {
		File flv = record(3000, true);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(flv);
		grabber.start();
		assertEquals("flv", grabber.getFormat());
		assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
		assertEquals(avcodec.AV_CODEC_ID_AAC, grabber.getAudioCodec());
		assertEquals(320, grabber.getImageWidth());
		assertEquals(240, grabber.getImageHeight());
		assertEquals(1, grabber.getAudioChannels());
		// 3 s at about 15 fps is near 45 frames; more than 10 is a loose bound.
		assertTrue(videoFrames(grabber) > 10);
		grabber.stop();
	}

	@Test
	public void stillImageFillsInWithoutCameraFrames() throws Exception {
		// No camera frames for 12 s, yet the file must still contain H.264 video frames.
		File flv = record(12000, false);
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(flv);
		grabber.start();
		assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
		assertTrue(videoFrames(grabber) > 0);
		grabber.stop();
	}
}
