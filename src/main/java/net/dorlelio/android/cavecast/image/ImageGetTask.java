package net.dorlelio.android.cavecast.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import net.dorlelio.android.cavecast.R;

/**
 * Downloads a commenter's icon and sets it on the row's ImageView, but only while the view's tag
 * still holds that URL (rows are recycled). Any failure shows the default icon.
 */
public class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
	private ImageView imageView;
	private String url;

	public ImageGetTask(Context context, ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		url = params[0];
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (!url.equals(imageView.getTag())) {
			return;
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.alpaca36);
		}
	}
}
