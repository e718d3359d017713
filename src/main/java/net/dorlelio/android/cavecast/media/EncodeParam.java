package net.dorlelio.android.cavecast.media;

/**
 * Settings of one encode session: the camera preview size, the orientation (1 is portrait), the
 * frame rate and the video bitrate in kbit/s.
 */
public class EncodeParam {
	public int width;
	public int height;
	public int portrait;
	public int framerate;
	public int bitrate;
}
