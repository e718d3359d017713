/*
 * Each test starts a MockWebServer on port 18081 and a new service and activity, then drives Api
 * directly or through the menu and dialogs. Queued responses are served in order, one per request.
 * The tests check the request bodies, the stored API key, and the listener calls that recorder
 * logs into events.
 */
package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import net.dorlelio.android.cavecast.listener.OnApiListener;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Api against a local HTTP server (the surefire settings point Api's URLs at port 18081).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	private MockWebServer server;
	private MainActivity activity;
	/**
	 * Api reports on its own schedule, so the tests wait for entries to appear here instead of
	 * checking at once.
	 */
	private final List<String> events = new ArrayList<String>();

	private final OnApiListener recorder = new OnApiListener() {
		public void onPublish(String rtmp_url, String stream_name) {
			events.add("publish " + rtmp_url + " " + stream_name);
		}

		public void onPublishError() {
			events.add("publishError");
		}

		public void onLoginError() {
			events.add("loginError");
		}

		public void onAccessKeyError() {
			events.add("accessKeyError");
		}
	};

	@Before
	public void start() throws Exception {
		server = new MockWebServer();
		server.start(18081);
		// The service is started first, so that the activity's bind finds its binder.
		activity = new AppHost().startService().startActivity();
	}

	@After
	public void stop() throws Exception {
		server.shutdown();
	}

	private void saveApikey(String apikey) {
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("apikey", apikey)
				.commit();
	}

	/**
	 * The 500 response only ends the call through onPublishError. The return value is the form
	 * body that Api sent.
	 */
	private String publishBody(boolean test) throws Exception {
		server.enqueue(new MockResponse().setResponseCode(500));
		activity.getApi().setListener(recorder);
		activity.getApi().publish("title", "desc", "tag", test);
		// takeRequest blocks until Api has sent its request.
		String body = server.takeRequest().getBody().readUtf8();
		// Waiting for the error means the call is finished before the caller goes on.
		AppHost.waitUntil(() -> events.contains("publishError"));
		return body;
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void goodLoginSavesKeyAndOpensBroadcastDialog() throws Exception {
		// These saved values are expected to fill in the broadcast dialog once login succeeds.
		activity.getPreference().saveBroadcastParam("My title", "My desc", "My tag", 0);
		// With no key stored, the broadcast menu item first shows the login dialog, and this
		// queued response answers it.
		server.enqueue(new MockResponse().setBody("{\"apikey\":\"k1\"}"));
		shadowOf(activity).clickMenuItem(R.id.broadcast_item);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Login", title(login));
		((EditText) login.findViewById(R.id.userIDEditText)).setText("alice");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret");
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The broadcast dialog appears only after the login response has been handled.
		AppHost.waitUntil(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals("Broadcast"));
		// The form fields are sent in this order: devkey, mode, user, pass.
		assertEquals("devkey=YOUR_DEVKEY&mode=login&user=alice&pass=secret",
				server.takeRequest().getBody().readUtf8());
		assertEquals("k1", activity.getApi().getApikey());
		AlertDialog broadcast = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("My title",
				((EditText) broadcast.findViewById(R.id.titleEditText)).getText().toString());
		assertEquals("My tag", ((EditText) broadcast.findViewById(R.id.tagEditText)).getText()
				.toString());
	}

	@Test
	public void refusedLoginClearsKeyAndReportsLoginError() {
		// A stored key lets the test check that a 401 clears it.
		saveApikey("old");
		server.enqueue(new MockResponse().setResponseCode(401));
		activity.getApi().login("alice", "");
		// No listener is set here, so the test waits for the toast instead.
		AppHost.waitUntil(() -> activity.getString(R.string.login_error_msg).equals(
				ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.getApi().hasApiKey());
	}

	@Test
	public void serverErrorOnLoginTakesThePublishErrorPath() {
		// A 503 is expected to count as a publish error, not a refused login.
		server.enqueue(new MockResponse().setResponseCode(503));
		activity.getApi().setListener(recorder);
		activity.getApi().login("alice", "secret");
		AppHost.waitUntil(() -> events.contains("publishError"));
		assertFalse(events.contains("loginError"));
	}

	@Test
	public void publishGivesRtmpUrlAndStreamNameAndA400ClearsTheKey() {
		saveApikey("k1");
		activity.getApi().setListener(recorder);
		server.enqueue(new MockResponse().setBody(
				"{\"stream_name\":\"s1\",\"host_url\":\"rtmp://127.0.0.1/live\",\"instance\":\"s1\"}"));
		activity.getApi().publish("", "d", "t", false);
		AppHost.waitUntil(() -> events.contains("publish rtmp://127.0.0.1/live/s1 s1"));
		assertTrue(activity.getApi().hasApiKey());

		// A 400 on publish is expected to report an error and also clear the key.
		server.enqueue(new MockResponse().setResponseCode(400).setBody("{}"));
		activity.getApi().publish("", "d", "t", false);
		AppHost.waitUntil(() -> events.contains("publishError"));
		assertFalse(activity.getApi().hasApiKey());
	}

	@Test
	public void copyOfApiClearsTheKeyWhenLoginOrPublishIsRefused() {
		// CopyOfApi reads the same preferences, so saveApikey affects it as well.
		CopyOfApi api = new CopyOfApi(activity);
		api.setListener(recorder);
		saveApikey("old");
		server.enqueue(new MockResponse().setResponseCode(401).setBody("{}"));
		api.login("alice", "");
		AppHost.waitUntil(() -> events.contains("loginError"));
		assertFalse(api.hasApiKey());

		saveApikey("k1");
		server.enqueue(new MockResponse().setResponseCode(400).setBody("{}"));
		api.publish("", "d", "t", false);
		AppHost.waitUntil(() -> events.contains("publishError"));
		assertFalse(api.hasApiKey());
	}

	@Test
	public void accessKeyFailureShowsItsAlert() {
		// A body with no accessKey JSON is expected to make websocketReady show the access key
		// alert.
		server.enqueue(new MockResponse().setBody("no key"));
		activity.getApi().websocketReady("s1");
		AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& activity.getString(R.string.comment_server_accesskey_error_msg).equals(
						shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void streamFieldsAreSentForOtherServicesOnly() throws Exception {
		saveApikey("k1");
		Preference pref = activity.getPreference();
		pref.saveBroadcastService("youtube");
		pref.saveBroadcastStreamKey("yk", "youtube");
		pref.saveBroadcastChannel("ych", "youtube");
		assertEquals("devkey=YOUR_DEVKEY&apikey=k1&stream_service=youtube&stream_key=yk"
				+ "&channel=ych&title=title&description=desc&tag=tag&test_mode=true",
				publishBody(true));
		// Cleared so that the second publishBody waits for a new publishError.
		events.clear();
		pref.saveBroadcastService("cavetube");
		assertEquals("devkey=YOUR_DEVKEY&apikey=k1&title=title&description=desc&tag=tag",
				publishBody(false));
	}

	@Test
	public void broadcastDialogKeepsStreamKeyAndChannelPerService() {
		saveApikey("k1");
		activity.getDialog().showBroadcastDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner service = (Spinner) dialog.findViewById(R.id.serviceSpinner);
		EditText key = (EditText) dialog.findViewById(R.id.StreamKeyEditText);
		EditText channel = (EditText) dialog.findViewById(R.id.ChannelEditText);
		// Selecting an entry saves the service, as the waits show: position 1 is youtube and 2 is
		// twitch.
		service.setSelection(1);
		AppHost.waitUntil(() -> "youtube".equals(activity.getPreference().loadBroadcastService()));
		key.setText("yk");
		channel.setText("ych");
		service.setSelection(2);
		AppHost.waitUntil(() -> "twitch".equals(activity.getPreference().loadBroadcastService()));
		// The fields are saved per service, so twitch starts with an empty key.
		assertEquals("", key.getText().toString());
		key.setText("tk");
		service.setSelection(1);
		AppHost.waitUntil(() -> "youtube".equals(activity.getPreference().loadBroadcastService()));
		assertEquals("yk", key.getText().toString());
		assertEquals("ych", channel.getText().toString());
		// Switching back saved the twitch key that was typed before.
		assertEquals("tk", activity.getPreference().loadBroadcastStreamKey("twitch"));
	}
}
