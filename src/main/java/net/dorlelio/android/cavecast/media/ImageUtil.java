/*
 * Static helpers for the encoder: drawing outlined text, loading a drawable as a mutable ARGB
 * bitmap, copying it into a 4-channel IplImage, and rotating a YUV 4:2:0 preview frame by 90
 * degrees.
 */
package net.dorlelio.android.cavecast.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.bytedeco.opencv.global.opencv_core;
import org.bytedeco.opencv.opencv_core.IplImage;

public class ImageUtil {
	
	/**
	 * Text描画作業.
	 * @param cv
	 * @param paint
	 * @param message
	 */
	public static void drawText(Canvas cv, Paint paint, String message) {
		paint.setTextSize(16);
		paint.setStrokeWidth(3);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		// First a 3-pixel white outline, then a blue fill over it, both with the baseline at y=16.
		cv.drawText(message, 0, 16, paint);

		paint.setStrokeWidth(0);
		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.FILL);
		cv.drawText(message, 0, 16, paint);		
	}

	public static IplImage bmpToIplImage(Bitmap bmp) {
		// Four 8-bit channels match ARGB_8888's four bytes per pixel, so the copy fills the image
		// exactly.
		IplImage image = IplImage.create(bmp.getWidth(), bmp.getHeight(),
				opencv_core.IPL_DEPTH_8U, 4);
		bmp.copyPixelsToBuffer(image.getByteBuffer());
		return image;
	}

	public static Bitmap createBitmapFromResource(Context context, int resId) {
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), resId);		
		// The decoded bitmap may be immutable or in another config; a mutable ARGB_8888 copy is
		// returned and the original is recycled.
		Bitmap copyBmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
		bmp.recycle();
		return copyBmp;
	}

	static public void rotateYUV420Degree90UpperHalf(byte[] data, byte[] rotdata,
			int imageWidth, int imageHeight) {
		byte[] yuv = rotdata;
		int count = 0;

		// Each source column, read from bottom to top, becomes one output row, which is a
		// clockwise turn; only the left half of the columns is read.
		for (int x = 0; x < imageWidth / 2; x++) {
			if (x == imageWidth / 2 - 1) {
				count += (imageWidth / 2) * imageHeight;
			}

			for (int y = imageHeight - 1; y >= 0; y--) {
				yuv[count] = data[x + y * imageWidth];
				count++;
			}
		}

		// chroma plane is written backwards from the end of the buffer
		count = imageWidth * imageHeight * 3 / 2 - 1;
		// Chroma bytes are taken in interleaved pairs; writing x and then x-1 while stepping
		// backwards keeps each pair in its source order.
		for (int x = imageWidth - 1; x > 0; x = x - 2) {
			for (int y = 0; y < imageHeight / 2; y++) {
				yuv[count] = data[imageWidth * imageHeight + (y * imageWidth) + x];
				count--;
				yuv[count] = data[imageWidth * imageHeight + (y * imageWidth) + (x - 1)];
				count--;
			}
		}
	}

}
