package net.dorlelio.android.cavecast.media;

import android.graphics.Point;

/**
 * The six encode types that the broadcast dialog offers: camera preview size, frame rate and
 * video bitrate (kbit/s, which Encoder scales by 1024).
 */
public class EncodeType {
	/** Portrait frames keep only their upper half when set. */
	public static boolean crop = false;

	private static final int[][] SIZES = {
			{ 320, 240 }, { 640, 480 }, { 640, 480 }, { 800, 480 }, { 1280, 720 }, { 1280, 720 } };
	private static final int[] FRAMERATES = { 15, 15, 30, 30, 15, 30 };
	private static final int[] BITRATES = { 256, 512, 1024, 1024, 1536, 2560 };
	/** Portrait frames are turned in Java, so their frame rate is held lower. */
	private static final int PORTRAIT_MAX_FRAMERATE = 15;

	public static Point getSize(boolean portrait, int n) {
		if (portrait) {
			return new Point(SIZES[n][1], SIZES[n][0]);
		}
		return new Point(SIZES[n][0], SIZES[n][1]);
	}

	public static int getFramerate(boolean portrait, int n) {
		if (portrait) {
			return Math.min(FRAMERATES[n], PORTRAIT_MAX_FRAMERATE);
		}
		return FRAMERATES[n];
	}

	public static int getBitrate(int n) {
		return BITRATES[n];
	}

	public static String getString(boolean portrait, int n) {
		Point p = getSize(portrait, n);
		return p.x + "x" + p.y + " " + getFramerate(portrait, n) + "fps " + getBitrate(n) + "kbps";
	}
}
