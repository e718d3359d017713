/*
 * Keeps the encoder, the Bluetooth headset receiver, the websocket and the camera alive in a
 * sticky Android service that activities reach through a local binder. onCreate builds the encoder
 * and registers the Bluetooth receiver, and onDestroy stops recording and releases whichever of
 * these exist. Websocket callbacks fill a pending message queue and a full history and store the
 * latest alert and IP count. Each callback then signals the registered OnServiceListener, which
 * reads the data back through loadMessage, getMessage, getAlert and getIpCount.
 */
package net.dorlelio.android.cavecast.service;

import android.app.Service;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;

import net.dorlelio.android.cavecast.Bluetooth;
import net.dorlelio.android.cavecast.comment.WebSocket;
import net.dorlelio.android.cavecast.listener.OnServiceListener;
import net.dorlelio.android.cavecast.listener.OnWebsocketListener;
import net.dorlelio.android.cavecast.media.Encoder;

public class BackgroundService extends Service implements OnWebsocketListener {
	static final String LOG_TAG = "CaveCastBgService";

	private final IBinder mBinder = new CaveCastBgServiceLocalBinder();

	private Bluetooth bluetooth = null;

	private Encoder recoder = null;

	private WebSocket websocket = null;

	/**
	 * Unread messages, taken one at a time by getMessage, while messageall keeps every message
	 * since the last createWebsocket.
	 */
	private ArrayList<String> messages = new ArrayList<String>();
	private ArrayList<String> messageall = new ArrayList<String>();
	private String alert = null;
	private int ipCount = 0;

	private OnServiceListener listener = null;

	private Notification notification = null;

	private boolean broadcast = false;

	private Camera camera = null;

	public class CaveCastBgServiceLocalBinder extends Binder {
		BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(LOG_TAG, "onBind: " + intent);
		return mBinder;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(LOG_TAG, "onRebind: " + intent);
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(LOG_TAG, "onUnbind: " + intent);
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notification = new Notification(this);
		// Leaves any foreground state, so the service stays in the background until
		// startForeground is called.
		notification.hide();
		if (recoder == null) {
			recoder = new Encoder(this);
		}
		if (bluetooth == null) {
			bluetooth = new Bluetooth(this);
			IntentFilter f = new IntentFilter();
			f.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
			registerReceiver(bluetooth, f);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommandでSTART_STICKYを返した場合には，
		// サービスが強制終了された場合に再起動を行いonStartCommandが呼ばれます．
		// この時に渡されるIntentはnullです．
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All cleanup shares one try block, so an exception in an earlier step skips every step
		// after it.
		try {
			if (recoder != null) {
				if (recoder.isRecording()) {
					recoder.stopRec();
				}
				recoder.release();
			}
			destroyWebSocket();
			if (bluetooth != null) {
				bluetooth.fin();
				unregisterReceiver(bluetooth);
			}
			if (camera != null) {
				camera.release();
			}
		} catch (Exception e) {
			Log.d(LOG_TAG, "onDestroy error " + e.getMessage());
		}
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	public void startBluetooth() {
		if (bluetooth != null) {
			bluetooth.start();
		}
	}

	public void stopBluetooth() {
		if (bluetooth != null) {
			bluetooth.stop();
		}
	}

	public void startForeground() {
		notification.show(1);
	}

	public void stopForeground() {
		notification.hide();
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public Encoder getEncoder() {
		return recoder;
	}

	public Bluetooth getBluetooth() {
		return bluetooth;
	}

	/**
	 * The old socket is ended and both message lists are cleared before the new socket starts, so
	 * the new stream begins with empty lists, a zero count and no alert.
	 */
	public void createWebsocket(String streamName, String accessKey) {
		if (websocket != null) {
			websocket.end();
		}
		messageall.clear();
		messages.clear();
		websocket = new WebSocket(this, streamName, accessKey);
		websocket.start();
		ipCount = 0;
		alert = null;
	}

	public void destroyWebSocket() {
		if (websocket != null) {
			websocket.end();
		}
	}

	public WebSocket getWebsocket() {
		return websocket;
	}

	public void setServiceListener(final OnServiceListener listener) {
		this.listener = listener;
	}

	@Override
	public void onMessage(String jsonstr) {
		messages.add(jsonstr);
		messageall.add(jsonstr);
		if (listener != null) {
			listener.onWebsocketMessage();
		}
	}

	@Override
	public void onAlert(String jsonstr) {
		// The alert is stored even when it is null, but the listener is notified only for a
		// non-null value.
		alert = jsonstr;
		if (listener != null) {
			if (alert != null) {
				listener.onWebsocketAlert();
			}
		}
	}

	@Override
	public void onIpCount(int count) {
		this.ipCount = count;
		if (listener != null) {
			listener.onWebsocketIpCount();
		}
	}

	@Override
	public void onDisconnect() {
		if (listener != null) {
			listener.onWebsocketError();
		}
	}

	/**
	 * Returns the full history and empties the pending queue, so later getMessage calls yield only
	 * newer messages. For example, after messages A and B arrive, this returns [A, B] and
	 * getMessage returns null until C arrives.
	 */
	public String[] loadMessage() {
		messages.clear();
		return messageall.toArray(new String[0]);
	}

	public String getMessage() {
		// Oldest first; null means the queue is empty.
		if (0 < messages.size()) {
			return messages.remove(0);
		}
		return null;
	}

	public String getAlert() {
		return alert;
	}

	public int getIpCount() {
		return ipCount;
	}
}
