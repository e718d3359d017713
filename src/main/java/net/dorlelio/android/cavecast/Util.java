package net.dorlelio.android.cavecast;

import android.content.Context;
import android.widget.Toast;

import java.net.URL;

public class Util {

	/**
	 * The icon URL of a comment, or "" when it holds no http or https URL, so that the default
	 * icon shows.
	 */
	public static String parseIconURL(String icon) {
		try {
			String url = icon.trim();
			String protocol = new URL(url).getProtocol();
			if (protocol.equals("http") || protocol.equals("https")) {
				return url;
			}
		} catch (Exception e) {
		}
		return "";
	}

	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}
}
