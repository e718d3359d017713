package net.dorlelio.android.cavecast.listener;

/**
 * Events of the comment socket. Messages and alerts come as JSON strings.
 */
public interface OnWebsocketListener {
	void onMessage(String jsonstr);

	void onAlert(String jsonstr);

	void onIpCount(int count);

	void onDisconnect();
}
