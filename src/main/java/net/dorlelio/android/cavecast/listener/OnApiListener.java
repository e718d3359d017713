package net.dorlelio.android.cavecast.listener;

/**
 * Results of the web API calls made by Api.
 */
public interface OnApiListener {
	void onPublish(String rtmp_url, String stream_name);

	void onPublishError();

	void onLoginError();

	void onAccessKeyError();
}
