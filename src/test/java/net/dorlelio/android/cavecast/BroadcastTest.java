/*
 * A dispatcher stands in for the web API. For /api/start it returns host_url as a temporary
 * directory and instance as live.flv, so the stream is written to a file that the first test reads
 * back with FFmpegFrameGrabber. Every other request gets the same access key. realTimeMicrophone
 * paces the audio, and stream() sends camera frames by hand. The three tests cover a full
 * broadcast, a recreated activity while the service keeps recording, and Bluetooth headset state.
 */
package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import net.dorlelio.android.cavecast.service.BackgroundService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A whole broadcast through the menu, the dialogs and MainHandler, with a local HTTP server as the
 * web API and an RTMP URL that is a temporary FLV file.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
	private MockWebServer server;
	private File dir;
	private AppHost host;

	@Before
	public void start() throws Exception {
		dir = Files.createTempDirectory("broadcast").toFile();
		server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().startsWith("/api/start")) {
					// host_url, a slash and instance make dir/live.flv, the file opened at the end
					// of the first test.
					return new MockResponse().setBody("{\"stream_name\":\"s1\",\"host_url\":\""
							+ dir.getPath() + "\",\"instance\":\"live.flv\"}");
				}
				// Every other request, such as the access key request, gets accessKey a1.
				return new MockResponse().setBody("{\"accessKey\":\"a1\"}");
			}
		});
		server.start(18081);
		// Set before the service starts, so its recorder reads the paced tone.
		AppHost.realTimeMicrophone();
		host = new AppHost().startService();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static boolean menuEnabled(MainActivity activity, int id) {
		// The activity's menu is a private field, so it is read by reflection.
		Menu menu = ReflectionHelpers.getField(activity, "menu");
		return menu.findItem(id).isEnabled();
	}

	private void goLive(MainActivity activity) {
		// With a key already stored, the broadcast item skips the login dialog.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("apikey", "k1")
				.commit();
		shadowOf(activity).clickMenuItem(R.id.broadcast_item);
		AlertDialog dialog = latestDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// OK stays disabled until the rule check box is ticked.
		assertFalse(ok.isEnabled());
		((CheckBox) dialog.findViewById(R.id.ruleCheckBox)).setChecked(true);
		assertTrue(ok.isEnabled());
		ok.performClick();
		// The comment item is enabled once the broadcast is live.
		AppHost.waitUntil(() -> menuEnabled(activity, R.id.comment_item));
	}

	private void stream(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			// A frame every 66 ms is about 15 fps. The grey level rises by 8 for each frame and
			// wraps when it is cast to a byte.
			host.cameraFrame(i * 8);
			AppHost.idle();
			Thread.sleep(66);
		}
	}

	@Test
	public void broadcastFromStartToStop() throws Exception {
		MainActivity activity = host.startActivity();
		BackgroundService service = host.service.get();
		goLive(activity);
		assertTrue(activity.getPreference().loadBroadcastState());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		stream(3000);
		// The live label shows while streaming.
		assertTrue(activity.findViewById(R.id.liveTextView).getVisibility() == View.VISIBLE);

		shadowOf(activity).clickMenuItem(R.id.broadcast_item);
		// While live, the broadcast item opens the Stop dialog instead of starting a new
		// broadcast.
		assertEquals("Stop", shadowOf(latestDialog()).getTitle().toString());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> !activity.getPreference().loadBroadcastState());
		assertFalse(service.getEncoder().isRecording());
		assertTrue(shadowOf(service).isForegroundStopped());
		AppHost.waitUntil(() -> !menuEnabled(activity, R.id.comment_item));

		// The file must hold both a video and an audio stream, and at least one decodable image.
		FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(new File(dir, "live.flv"));
		grabber.start();
		assertTrue(grabber.hasVideo());
		assertTrue(grabber.hasAudio());
		assertNotNull(grabber.grabImage());
		grabber.stop();
	}

	@Test
	public void recreatedActivityShowsLiveStateAndComments() throws Exception {
		MainActivity first = host.startActivity();
		goLive(first);
		// The comment goes straight to the service, which is expected to keep it for the next
		// activity.
		host.service.get().onMessage("{\"mode\":\"post\",\"comment_num\":\"1\",\"message\":\"hello\"}");
		host.activity.pause().stop().destroy();
		// Destroying the activity does not stop the encoder in the service.
		assertTrue(host.service.get().getEncoder().isRecording());

		// The same host binds the new activity to the same service, which supplies the live state
		// and the comment list.
		MainActivity second = host.startActivity();
		AppHost.waitUntil(() -> menuEnabled(second, R.id.comment_item));
		assertEquals(View.VISIBLE, second.findViewById(R.id.liveTextView).getVisibility());
		ListView list = (ListView) second.findViewById(R.id.listGroup);
		assertEquals("hello", ((Map<?, ?>) list.getAdapter().getItem(0)).get("message"));
		second.stopEncode();
		AppHost.waitUntil(() -> !second.getPreference().loadBroadcastState());
	}

	@Test
	public void headsetConnectionStartsAndStopsVoiceRecognition() {
		// The headset proxy has to be in place before the service starts, so the host from start()
		// is replaced with a new one.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
				headset);
		host = new AppHost().startService();
		MainActivity activity = host.startActivity();
		Bluetooth bluetooth = host.service.get().getBluetooth();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(
				"00:11:22:33:44:55");

		shadowOf(headset).addConnectedDevice(device);
		headsetState(BluetoothHeadset.STATE_CONNECTED);
		assertTrue(bluetooth.isBluetoothOn());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btTextView).getVisibility());

		shadowOf(headset).removeDevice(device);
		headsetState(BluetoothHeadset.STATE_DISCONNECTED);
		assertFalse(bluetooth.isBluetoothOn());
		assertEquals(View.GONE, activity.findViewById(R.id.btTextView).getVisibility());

		// With headset use turned off, a new connection is expected to leave Bluetooth off.
		activity.getPreference().saveUseBluetooth(false);
		shadowOf(headset).addConnectedDevice(device);
		headsetState(BluetoothHeadset.STATE_CONNECTED);
		assertFalse(bluetooth.isBluetoothOn());
	}

	/**
	 * Sends the headset state broadcast, then idles the main looper so that receivers run before
	 * the asserts.
	 */
	private static void headsetState(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(
				BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(
				BluetoothHeadset.EXTRA_STATE, state));
		AppHost.idle();
	}
}
