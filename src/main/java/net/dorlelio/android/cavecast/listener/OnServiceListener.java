package net.dorlelio.android.cavecast.listener;

/**
 * Events of the background service, its comment socket and its Bluetooth headset.
 */
public interface OnServiceListener {
	void onServiceConnected();

	void onServiceDisconnected();

	void onWebsocketMessage();

	void onWebsocketError();

	void onWebsocketIpCount();

	void onWebsocketAlert();

	void onBluetoothStart();

	void onBluetoothStop();
}
