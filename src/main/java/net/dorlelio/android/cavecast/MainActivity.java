/*
 * Runs a landscape live-broadcast screen that ties a camera preview, a bound background service,
 * an API client, a comment list and text-to-speech together through one listener object,
 * MainHandler. Setup finishes only after two things have happened: the window first gains focus,
 * which puts the camera view in place, and the service connects. onStateLoaded then wires the
 * encoder and Bluetooth listeners and rebuilds either the live UI or the idle UI from the
 * encoder's recording state. Starting and stopping an encode run on worker threads, and the menu
 * updates are posted back to the UI thread. A persisted broadcast flag decides whether onDestroy
 * stops Bluetooth and the service or leaves them running.
 */
package net.dorlelio.android.cavecast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import net.dorlelio.android.cavecast.comment.CommentList;
import net.dorlelio.android.cavecast.comment.MessageData;
import net.dorlelio.android.cavecast.comment.WebSocket;
import net.dorlelio.android.cavecast.listener.OnApiListener;
import net.dorlelio.android.cavecast.listener.OnCameraListener;
import net.dorlelio.android.cavecast.listener.OnCommentListener;
import net.dorlelio.android.cavecast.listener.OnEncodeListener;
import net.dorlelio.android.cavecast.listener.OnServiceListener;
import net.dorlelio.android.cavecast.listener.OnSettingChangeListener;
import net.dorlelio.android.cavecast.media.CameraView;
import net.dorlelio.android.cavecast.media.EncodeParam;
import net.dorlelio.android.cavecast.media.EncodeType;
import net.dorlelio.android.cavecast.media.Encoder;
import net.dorlelio.android.cavecast.service.BackgroundService;
import net.dorlelio.android.cavecast.service.ServiceController;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	static final String LOG_TAG = "CaveCast";
	public static final boolean log = false;
	public static final boolean debug = false;
	private PowerManager powerManager;
	/**
	 * A screen-dim lock, touched only through wakeLock() and wakeUnlock(); both check isHeld
	 * first, so repeated calls neither stack acquisitions nor release a lock that is not held.
	 */
	private PowerManager.WakeLock wakeLock;
	private CameraView camera = null;
	private CommentList adapter = null;
	private ServiceController controller = null;
	/**
	 * Created while the activity is being constructed, so it posts to the main thread; post()
	 * relies on this to change the comment adapter from socket callbacks.
	 */
	private Handler handler = new Handler();
	private MainHandler mainHandler = null;
	private Api api = null;
	private Dialog dialog = null;
	private Gui gui = null;
	private Tts tts = null;
	private Preference pref = null;
	private Menu menu = null;
	/**
	 * Set on the first window focus, once the CameraView has replaced the layout placeholder;
	 * onConfigurationChanged only re-lays out after this.
	 */
	private boolean initCameraView = false;
	/**
	 * Set when the service connects; onStateLoaded needs both this flag and initCameraView,
	 * whichever arrives last.
	 */
	private boolean initService = false;
	/**
	 * Latches true once onStateLoaded has run its setup; onDestroy, preview forwarding and
	 * double-tap handling check it before they touch the encoder.
	 */
	private boolean initState = false;
	/**
	 * Cached from preferences here and refreshed in onSettingChanged; gates every spoken comment
	 * and message.
	 */
	private boolean useTts = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// テーマ
		setTheme(android.R.style.Theme_WithActionBar);

		// 横画面固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// WakeLock
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);

		// 設定
		pref = new Preference(this);

		// アクションモードをオーバーレイ表示
		getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

		setContentView(R.layout.main);

		// ハンドラ
		mainHandler = new MainHandler();

		gui = new Gui(this);

		// コメントリスト設定
		adapter = new CommentList(this);
		adapter.addCommentListener(mainHandler);

		// カメラ
		camera = new CameraView(this);
		camera.setRotation(getRotation());
		camera.addCameraListener(mainHandler);

		// Service
		controller = new ServiceController(this, mainHandler);
		// The service is started as well as bound, so it outlives the unbind in onDestroy while a
		// broadcast is still running; the bind result reaches MainHandler.onServiceConnected.
		controller.startService();
		controller.doBindService();

		// API
		api = new Api(this);
		api.setListener(mainHandler);

		// ロード
		// 音声
		useTts = pref.loadUseTts();

		dialog = new Dialog(this);

		// Seeds the list with one local comment numbered 0, using the same JSON path that server
		// messages go through.
		testcomment(0, "テスト版です", "");
	}

	/**
	 * Builds the JSON fields that MessageData parses; the number is turned into a string by
	 * concatenating it with an empty string.
	 */
	private void testcomment(int num, String message, String icon) {
		try {
			JSONObject json = new JSONObject();
			json.put("comment_num", num + "");
			json.put("mode", "post");
			json.put("user_icon", icon);
			json.put("is_ban", false);
			json.put("message", message);

			MessageData data = new MessageData(json.toString());
			adapter.addMessage(data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// TTS is created once, on the first start, and reused after onStop has only stopped it.
		if (this.tts == null) {
			this.tts = new Tts(this);
		}
		// 画面の更新開始
		gui.startDisplayThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (tts != null) {
			tts.stop();
		}
		// 画面の更新終了
		gui.stopDisplayThread();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 回転ロック解除
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		// WakeLockの開放
		wakeUnlock();

		// Errors from dismissing the dialog are ignored, so pausing never fails here.
		try {
			if (gui.broadcastDialog != null) {
				gui.broadcastDialog.dismiss();
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 横画面固定
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 画面のスリーブ無効化
		wakeLock();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// TTS
		try {
			// tts is null if onStart never ran; that failure is caught and logged like the others.
			tts.shutdown();
		} catch (Exception e) {
			Log.e(LOG_TAG, "stop tts error " + e.getMessage());
		}
		try {
			// Bluetooth is shut down only when no broadcast is marked active, so a running stream
			// keeps its Bluetooth link in the service.
			boolean isBroadcast = pref.loadBroadcastState();
			if (isBroadcast == false) {
				controller.getService().stopBluetooth();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "stop bluetooth error " + e.getMessage());
		}
		// 保存
		try {
			// Mute and autofocus states are stored here; onStateLoaded reads the mute state back
			// the next time it runs.
			BackgroundService service = controller.getService();
			Encoder encoder = service.getEncoder();
			pref.saveMuteState(encoder.isMute());
			pref.saveAFState(camera.isCameraFocusAuto());
		} catch (Exception e) {
			Log.e(LOG_TAG, "pref save error " + e.getMessage());
		}
		// Service切断
		try {
			controller.doUnbindService();
		} catch (Exception e) {
			Log.e(LOG_TAG, "stop UnbindService error " + e.getMessage());
		}
		try {
			// The service is stopped only if setup completed and no broadcast is active; otherwise
			// it keeps running with its encoder.
			if (initState == true && pref.loadBroadcastState() == false) {
				controller.stopService();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "stop service error " + e.getMessage());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (initCameraView) {
			// レイアウトを再セットする
			resetCameraView();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first focus event places the camera view. onStateLoaded is called on every focus
		// change but does its work only once.
		if (initCameraView == false) {
			initCameraView = true;
			resetCameraView();
		}
		onStateLoaded();
	}

	// メニュー

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so the menu helpers can change items later; each helper does nothing while this is
		// still null.
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bool = true;
		if (item.getItemId() == R.id.app_settings) {
			dialog.showSettingDialog(null);
		} else if (item.getItemId() == R.id.about_license) {
			dialog.showLicenseDialog();
		} else if (item.getItemId() == R.id.comment_item) {
			dialog.showPostDialog();
		} else if (item.getItemId() == R.id.broadcast_item) {
			mainHandler.onBroadcastButtonClick();
		} else {
			bool = super.onOptionsItemSelected(item);
		}
		return bool;
	}

	/**
	 * Callers include worker threads, for example the stopEncode thread through onEncodeStop, so
	 * the change runs on the UI thread; every item with a matching id is changed.
	 */
	void menuItemEnable(final int id, final boolean enable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getItemId() == id) {
						item.setEnabled(enable);
					}
				}
			}
		});
	}

	void menuItemIcon(final int id, final int icon) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getItemId() == id) {
						item.setIcon(icon);
					}
				}
			}
		});
	}

	public void broadcastMenuEnable(boolean enable) {
		if (menu != null) {
			menuItemEnable(R.id.broadcast_item, enable);
		}
	}

	void commentMenuIconEnable() {
		if (menu != null) {
			menuItemIcon(R.id.comment_item, R.drawable.ic_menu_start_conversation);
		}
	}

	void commentMenuIconDisable() {
		if (menu != null) {
			menuItemIcon(R.id.comment_item, R.drawable.ic_menu_start_conversation_disable);
		}
	}

	void broadcastMenuIconToStart() {
		if (menu != null) {
			menuItemIcon(R.id.broadcast_item, android.R.drawable.ic_menu_upload);
		}
	}

	void broadcastMenuIconToStop() {
		if (menu != null) {
			menuItemIcon(R.id.broadcast_item, R.drawable.ic_menu_stop);
		}
	}

	public void commentMenuEnable(boolean enable) {
		if (menu != null) {
			menuItemEnable(R.id.comment_item, enable);
		}
	}

	// 内部

	void startEncode(final String rtmp_url, final String stream_name) {
		// The broadcast flag is saved before the encoder starts; the error path through stopEncode
		// sets it back to false.
		pref.saveBroadcastState(true);
		wakeLock();
		// カメラ
		Point p = EncodeType.getSize(false, Encoder.encodeTypeNum);
		camera.changePreviewSize(p.x, p.y);
		// カメラをセットする
		try {
			// A failure to hand the camera to the service is ignored, and encoding is still
			// attempted.
			controller.getService().setCamera(camera.getCamera());
		} catch (Exception e) {}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// On a worker thread, a missing encoder or one that is already recording counts as
				// an error rather than a second start.
				Encoder recoder = controller.getService().getEncoder();
				if (recoder == null || recoder.isRecording()) {
					mainHandler.onEncodeError();
				} else {
					// セッティングセット
					EncodeParam param = camera.getParam();
					// The orientation, frame rate and bitrate are all taken from
					// Encoder.encodeTypeNum; orientation is stored as 1 for portrait and 0 for
					// landscape.
					param.portrait = isPortrait() ? 1 : 0;
					param.framerate =
							EncodeType.getFramerate(isPortrait(), Encoder.encodeTypeNum);
					param.bitrate = EncodeType.getBitrate(Encoder.encodeTypeNum);
					// エンコードスタート
					if (recoder.startRec(rtmp_url, param) == false) {
						mainHandler.onEncodeError();
					} else {
						// フォアグランド化
						controller.getService().startForeground();
						gui.startDisplayThread();
						mainHandler.onEncodeStart();
					}
				}
			}
		});
		t.start();
	}

	void stopEncode() {
		// Stops with the default end message spoken through TTS.
		stopEncode(resourceIDToString(R.string.broadcast_end_msg));
	}

	void stopEncode(final String msg) {
		// The whole stop sequence runs off the UI thread: stop recording if it is active, release
		// the wake lock, leave the foreground, stop the display thread, reset the menus, close the
		// socket, clear the flag, then speak msg.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Encoder recoder = controller.getService().getEncoder();
				if (recoder != null && recoder.isRecording()) {
					// エンコードストップ
					recoder.stopRec();
				}
				wakeUnlock();
				controller.getService().stopForeground();
				gui.stopDisplayThread();
				mainHandler.onEncodeStop();
				controller.getService().destroyWebSocket();
				pref.saveBroadcastState(false);
				if (useTts && tts != null) {
					tts.speach(msg);
				}
			}
		}).start();
	}

	/**
	 * Same sequence as startEncode, but it streams to a fixed URL instead of one supplied by the
	 * API and does not hand the camera to the service.
	 */
	void startDebugEncode() {
		pref.saveBroadcastState(true);
		wakeLock();
		// カメラ
		Point p = EncodeType.getSize(false, Encoder.encodeTypeNum);
		camera.changePreviewSize(p.x, p.y);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Encoder recoder = controller.getService().getEncoder();
				if (recoder == null || recoder.isRecording()) {
					mainHandler.onEncodeError();
				} else {
					// セッティングセット
					EncodeParam param = camera.getParam();
					param.portrait = isPortrait() ? 1 : 0;
					param.framerate =
							EncodeType.getFramerate(isPortrait(), Encoder.encodeTypeNum);
					param.bitrate = EncodeType.getBitrate(Encoder.encodeTypeNum);
					// エンコードスタート
					String rtmp_url = "rtmp://192.168.0.2/oflaDemo/livestream";
					if (recoder.startRec(rtmp_url, param) == false) {
						mainHandler.onEncodeError();
					} else {
						// ForeGround化
						controller.getService().startForeground();
						gui.startDisplayThread();
						mainHandler.onEncodeStart();
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Socket callbacks arrive off the main thread, so the adapter is changed through the
	 * main-thread handler.
	 */
	private void post(final MessageData data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.addMessage(data);
			}
		});

	}

	/**
	 * The comment is banned locally at once; the server is told only when a socket exists and num
	 * is non-empty, with the API key attached.
	 */
	public void banComment(String num) {
		adapter.banComment(num);
		if (getWebsocket() != null && num != null && num.equals("") == false) {
			Api api = getApi();
			String apikey = api.getApikey();
			getWebsocket().ban(num, apikey);
		}
	}

	public void unbanComment(String num) {
		adapter.unbanComment(num);
		if (getWebsocket() != null && num != null && num.equals("") == false) {
			Api api = getApi();
			String apikey = api.getApikey();
			getWebsocket().unban(num, apikey);
		}
	}

	/**
	 * Replays the messages the service kept from the previous broadcast. Only post and error
	 * entries are shown, errors with the localized server-error text. Any exception silently drops
	 * the rest of the messages.
	 */
	private void loadComment() {
		try {
			// 直前の配信の読み込み
			String[] msgs = controller.getService().loadMessage();
			for (int i = 0; i < msgs.length; i++) {
				MessageData data = new MessageData(msgs[i]);
				if (data.mode.equals("post")) {
					post(data);
				}
				if (data.mode.equals("error")) {
					data.message = resourceIDToString(R.string.comment_server_error_msg);
					post(data);
				}
			}
		} catch (Exception e) {}
	}

	private void previewDisable(boolean disable) {
		camera.setPreviewDisable(disable);
	}

	/**
	 * Swaps the placeholder SurfaceView for the CameraView at the same child index, so sibling
	 * order is kept.
	 */
	private void resetCameraView() {
		try {
			SurfaceView view = gui.getSurfaceView(R.id.cameraView);
			gui.cameraViewLayout = gui.getViewGroup(R.id.cameraLayout);
			Point p = EncodeType.getSize(false, Encoder.encodeTypeNum);
			camera.setSize(p.x, p.y);
			for (int i = 0; i < gui.cameraViewLayout.getChildCount(); i++) {
				if (gui.cameraViewLayout.getChildAt(i) == view) {
					gui.cameraViewLayout.removeViewAt(i);
					gui.cameraViewLayout.addView(camera, i);
					break;
				}
			}
			FrameLayout containerLayout =
					(FrameLayout) findViewById(R.id.cameraContainerLayout);
			FrameLayout frameLayout = (FrameLayout) findViewById(R.id.cameraFrameLayout);
			// VGA(640*480)より大きければ2倍のサイズをコンテナに設定
			ViewGroup.LayoutParams frameParams = frameLayout.getLayoutParams();
			// The test only passes when explicit pixel sizes are set; MATCH_PARENT and
			// WRAP_CONTENT are negative. For example, an 800x600 frame gives the container
			// 1600x1200, while a 640x480 frame is left unchanged.
			if (frameParams.width > 640 && frameParams.height > 480) {
				frameParams.width *= 2;
				frameParams.height *= 2;
				containerLayout.setLayoutParams(frameParams);
			}
			ViewGroup.LayoutParams cameraParams = camera.getLayoutParams();
			cameraParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			cameraParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			camera.setLayoutParams(cameraParams);
		} catch (Exception e) {
			Log.e(LOG_TAG, "replace layout error", e);
		}
		// The preview is re-enabled even when the swap above threw.
		previewDisable(false);
	}

	private void onStateLoaded() {
		if (initCameraView == true && initService == true && initState == false) {
			initState = true;
			// サービスハンドラのセット
			Encoder recoder = controller.getService().getEncoder();
			// The listeners can only be registered once the service exists, which is why this
			// waits for initService.
			recoder.addListener(mainHandler);
			Bluetooth bluetooth = controller.getService().getBluetooth();
			bluetooth.setServiceListener(mainHandler);

			// The encoder may still be recording from before the activity was recreated; in that
			// case the wake lock, flag, menus and live indicators are restored to the live state.
			if (recoder.isRecording()) {
				// 画面のスリーブ無効化
				wakeLock();
				// 配信中表示
				pref.saveBroadcastState(true);
				broadcastMenuIconToStop();
				broadcastMenuEnable(true);

				commentMenuIconEnable();
				commentMenuEnable(true);

				gui.setVisibility(gui.liveTextView, true);
				gui.setVisibility(gui.ipCountTextView, true);
				gui.setVisibility(gui.memoryTextView, true);
				gui.startDisplayThread();
				camera.setPreviewDisable(false);

			} else {
				wakeUnlock();
				// 配信準備表示
				pref.saveBroadcastState(false);
				broadcastMenuIconToStart();
				broadcastMenuEnable(true);

				commentMenuIconDisable();
				commentMenuEnable(false);

				gui.setVisibility(gui.liveTextView, false);
				gui.setVisibility(gui.ipCountTextView, false);
				gui.setVisibility(gui.memoryTextView, false);
				gui.stopDisplayThread();
			}
			try {
				// The stored mute state is applied to both the encoder and the icon, so they
				// cannot disagree after a restart.
				if (pref.loadMuteState() == true) {
					recoder.setAudioMute();
					gui.setMute();
				} else {
					recoder.setAudioUnMute();
					gui.setUnMute();
				}
			} catch (Exception e) {}
			try {
				// Bluetooth follows the stored preference; failures are ignored.
				if (pref.loadUseBluetooth() == true) {
					controller.getService().getBluetooth().start();
				} else {
					controller.getService().getBluetooth().stop();
				}
			} catch (Exception e) {}
		}
	}

	private void wakeLock() {
		if (wakeLock.isHeld() == false) {
			wakeLock.acquire();
		}
	}

	private void wakeUnlock() {
		if (wakeLock.isHeld() == true) {
			wakeLock.release();
		}
	}

	// ユーティリティ

	/**
	 * 方向
	 */
	boolean isPortrait() {
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}
		return false;
	}

	/**
	 * bluetoothの接続
	 */
	boolean isBluetoothOn() {
		return controller.getService().getBluetooth().isBluetoothOn();
	}

	/**
	 * 回転軸
	 */
	int getRotation() {
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = display.getRotation();
		// Maps display rotation to camera rotation in degrees: 90 gives 0, 270 gives 180, 0 gives
		// 90, and any other value (180) gives 270.
		int rotate =
				(rotation == Surface.ROTATION_90) ? 0 : (rotation == Surface.ROTATION_270) ? 180
						: (rotation == Surface.ROTATION_0) ? 90 : 270;
		return rotate;
	}

	Api getApi() {
		return this.api;
	}

	WebSocket getWebsocket() {
		// Returns null when the service is not bound or the lookup throws; the ban methods check
		// for this.
		WebSocket socket = null;
		try {
			socket = controller.getService().getWebsocket();
		} catch (Exception e) {}
		return socket;
	}

	void startWebsocket(String stream_name) {
		try {
			// Any failure while opening the comment socket is reported through onWebsocketError.
			controller.getService().createWebsocket(stream_name, api.getAccessKey());
		} catch (Exception e) {
			mainHandler.onWebsocketError();
		}
	}

	Preference getPreference() {
		return this.pref;
	}

	MainHandler getMainHandler() {
		return this.mainHandler;
	}

	Handler getHandler() {
		return this.handler;
	}

	Gui getGui() {
		return this.gui;
	}

	Dialog getDialog() {
		return this.dialog;
	}

	int getFps() {
		// Returns 0 while the service or encoder is unavailable; getVolume does the same.
		int i = 0;
		try {
			i = controller.getService().getEncoder().getFps();
		} catch (Exception e) {}
		return i;
	}

	int getVolume() {
		int i = 0;
		try {
			i = controller.getService().getEncoder().getVolume();
		} catch (Exception e) {}
		return i;
	}

	String resourceIDToString(int id) {
		return getResources().getString(id);
	}

	public void restart() {
		// Finishes this instance and starts a new instance of the same class.
		finish();
		Intent intent = new Intent();
		intent.setClass(this, this.getClass());
		startActivity(intent);
	}

	/**
	 * A single object that receives camera, service, encoder, API, settings and comment callbacks,
	 * all handled against the activity's state.
	 */
	class MainHandler implements OnCameraListener, OnServiceListener,
			OnEncodeListener, OnApiListener, OnSettingChangeListener,
			OnCommentListener {
		@Override
		public void onWebsocketMessage() {
			// 一度に処理するのは最大100件
			for (int i = 0; i < 100; i++) {
				String msg = controller.getService().getMessage();
				if (msg == null) {
					break;
				} else {
					MessageData data = new MessageData(msg);
					if (data.mode.equals("post")) {
						post(data);
						if (useTts) {
							String pre = resourceIDToString(R.string.comment_pre_msg);
							// The prefix template's ${num} placeholder is replaced with the
							// comment number, so with comment 12 the number 12 appears in its
							// place; three ideographic commas then separate it from the message.
							pre = pre.replaceAll("\\$\\{num\\}", data.comment_num);
							pre = pre + "、、、";
							tts.speach(pre + data.message);
						}
					}
					if (data.mode.equals("post_result")) {
						// Clears the post text after a post result, but only while the post dialog
						// is closed, so text being typed is not lost.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// 開いてる時は消さない
								if (gui.postDialog.isShowing() == false) {
									gui.setTextViewText(gui.postEditText, "");
								}
							}
						});
					}
					// サーバーエラーの時
					if (data.mode.equals("error")) {
						data.message = resourceIDToString(R.string.comment_server_error_msg);
						post(data);
						if (useTts) {
							tts.speach(data.message);
						}
					}
				}
			}
		}

		@Override
		public void onWebsocketError() {
			BackgroundService service = controller.getService();
			// Socket errors are reported only during a recording; otherwise they are dropped.
			if (service != null && service.getEncoder().isRecording()) {
				gui.toast(getResources().getString(R.string.comment_server_error_msg));
				if (useTts && tts != null) {
					tts.speach(resourceIDToString(R.string.comment_server_error_msg));
				}
				Log.e(LOG_TAG, "websocket disconnect");
			}
		}

		@Override
		public void onWebsocketIpCount() {
			int count = controller.getService().getIpCount();
			gui.setIpCount(count);
		}

		@Override
		public void onWebsocketAlert() {
			final String message = controller.getService().getAlert();
			// Called on the socket's thread; the dialog is shown on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.showAlertDialog(message);
				}
			});
		}

		@Override
		public void onAccessKeyError() {
			final String message =
					resourceIDToString(R.string.comment_server_accesskey_error_msg);
			dialog.showAlertDialog(message);
		}

		@Override
		public void onCommentLongClick(final String num, final boolean is_ban) {
			dialog.showCommentMenuDialog(num, is_ban);
		}

		@Override
		public void onBluetoothStart() {
			gui.setBluetoothOn();
		}

		@Override
		public void onBluetoothStop() {
			gui.setBluetoothOff();
		}

		@Override
		public void onCameraPreview(byte[] data) {
			BackgroundService service = controller.getService();
			// Frames reach the encoder only after setup and only while it is recording; all other
			// frames are discarded.
			if (service != null && initState == true) {
				Encoder encoder = service.getEncoder();
				if (encoder.isRecording()) {
					encoder.onCameraPreview(data);
				}
			}
		}

		@Override
		public void onCameraPreviewSizeChanged(int width, int height) {
			ViewGroup view = (ViewGroup) gui.cameraViewLayout.getParent();
			int sw = view.getWidth();
			int sh = view.getHeight();

			// Fits a 4:3 box inside the parent, ignoring the width and height passed in. Landscape
			// 1280x720: height 720 gives width 960, which fits. Portrait 720x1280: height 1280
			// gives width 960, which is wider than 720, so the box becomes 720x960.
			int nw = 0;
			int nh = 0;
			// 4対3にしてみる 縦長
			if (sh > sw) {
				nh = sh;
				nw = (int) (sh * 3 / 4.0);
				// 横が超えているときは横幅を基準にする
				if (nw > sw) {
					nw = sw;
					nh = (int) (sw * 4 / 3.0);
				}
			}
			// 4対3にしてみる 横長
			else {
				nh = sh;
				nw = (int) (sh * 4 / 3.0);
				// 横が超えているときは横幅を基準にする
				if (nw > sw) {
					nw = sw;
					nh = (int) (sw * 3 / 4.0);
				}
			}
			ViewGroup.LayoutParams previewParams = gui.cameraViewLayout.getLayoutParams();
			previewParams.width = nw;
			previewParams.height = nh;
			gui.cameraViewLayout.setLayoutParams(previewParams);

			previewDisable(false);
		}

		@Override
		public void onCameraAutoFocus(boolean autoFocus) {
			if (autoFocus) {
				gui.setAutoFocus();
			} else {
				gui.setManualFocus();
			}
		}

		@Override
		public void onCameraDoubleTapEvent() {
			BackgroundService service = controller.getService();
			if (service != null && initState == true) {
				Encoder encoder = service.getEncoder();
				// A double tap toggles mute in the encoder, and the icon then follows the
				// encoder's new state.
				encoder.onAudioMuteStateChanged();
				if (encoder.isMute()) {
					gui.setMute();
				} else {
					gui.setUnMute();
				}
			}
		}

		@Override
		public void onServiceConnected() {
			// If the camera view is not placed yet, onStateLoaded does nothing here and runs on
			// the next focus change instead.
			initService = true;
			// サービスの復帰
			onStateLoaded();
			// ログの復帰
			loadComment();
			// サービスハンドラのセット
			controller.setServiceListener(mainHandler);
		}

		@Override
		public void onServiceDisconnected() {
			// Losing the service ends any broadcast and closes the screen.
			stopEncode();
			finish();
		}

		@Override
		public void onSettingChanged() {
			// 音声
			useTts = pref.loadUseTts();
			if (useTts == false) {
				// Turning TTS off also cuts off any speech in progress.
				tts.stop();
			}
			// Bluetooth
			try {
				boolean bt = pref.loadUseBluetooth();
				if (bt) {
					controller.getService().startBluetooth();
				} else {
					controller.getService().stopBluetooth();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "bluetooth error " + e.getMessage());
			}
			// プレビュー再開
			previewDisable(false);
		}

		@Override
		public void onPublish(String rtmp_url, final String stream_name) {
			// Encoding starts on its own thread, so the socket request below is sent without
			// waiting for the encoder.
			startEncode(rtmp_url, stream_name);
			api.websocketReady(stream_name);
			Log.d(LOG_TAG, "stream_name:" + stream_name + ", rtmp url:" + rtmp_url);
		}

		@Override
		public void onPublishError() {
			// Resets the flag, the menus and the live indicators to idle, then shows the
			// start-error toast.
			stopEncode();
			gui.setVisibility(gui.liveTextView, false);
			gui.setVisibility(gui.ipCountTextView, false);
			gui.setVisibility(gui.memoryTextView, false);

			broadcastMenuEnable(true);
			broadcastMenuIconToStart();

			commentMenuEnable(false);
			commentMenuIconDisable();
			gui.toast(R.string.broadcast_start_error_msg);
		}

		public void onEncodeStart() {
			gui.setVisibility(gui.liveTextView, true);
			gui.setVisibility(gui.ipCountTextView, true);
			gui.setVisibility(gui.memoryTextView, true);

			broadcastMenuEnable(true);
			broadcastMenuIconToStop();

			commentMenuEnable(true);
			commentMenuIconEnable();
		}

		public void onEncodeStop() {
			broadcastMenuEnable(true);
			broadcastMenuIconToStart();

			commentMenuEnable(false);
			commentMenuIconDisable();

			gui.setVisibility(gui.liveTextView, false);
			gui.setVisibility(gui.ipCountTextView, false);
			gui.setVisibility(gui.memoryTextView, false);
		}

		@Override
		public void onEncodeError() {
			// Often called from startEncode's worker thread; stopEncode starts yet another thread,
			// and the menu calls post to the UI thread.
			stopEncode(resourceIDToString(R.string.broadcast_end_error_msg));
			gui.setVisibility(gui.liveTextView, false);
			gui.setVisibility(gui.ipCountTextView, false);
			gui.setVisibility(gui.memoryTextView, false);

			broadcastMenuEnable(true);
			broadcastMenuIconToStart();

			commentMenuEnable(false);
			commentMenuIconDisable();

			gui.toast(R.string.encode_error_msg);
		}

		@Override
		public void onEncodeFps(int fps) {
		}

		@Override
		public void onLoginError() {
			gui.setVisibility(gui.liveTextView, false);
			gui.setVisibility(gui.ipCountTextView, false);
			gui.setVisibility(gui.memoryTextView, false);

			broadcastMenuEnable(true);
			broadcastMenuIconToStart();

			commentMenuEnable(false);
			commentMenuIconDisable();

			gui.toast(resourceIDToString(R.string.login_error_msg));
		}

		void onBroadcastButtonClick() {
			// 押下直後にボタンを無効化
			broadcastMenuEnable(false);
			try {
				boolean isBroadcast = pref.loadBroadcastState();
				if (isBroadcast == false) {
					boolean key = api.hasApiKey();
					if (key == true) {
						dialog.showBroadcastDialog();
					} else {
						dialog.showLoginDialog();
					}
				} else {
					dialog.showBroadendDialog();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "broadcastButton click error " + e.getMessage());
			}
		}
	}

}
