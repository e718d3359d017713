/*
 * Runs the app's comment socket against a local node process on port 18082 and checks traffic in
 * both directions. Each test starts the process before and destroys it after, while a reader
 * thread copies its output into serverLog, which tests poll with AppHost.waitUntil to learn what
 * the server received. join fetches an access key over HTTP and stores it in the default
 * preferences before opening the socket, then waits until the viewer count reads "/ 1". Tests
 * drive the server through the http helper and the app through its activity and dialogs.
 */
package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The comment socket against the comment server stand-in (stubs/comments.js) on this machine:
 * the surefire settings point WebSocket at port 18082.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentServerTest {
	/**
	 * Base of every URL sent by http; its port has to match the PORT given to the process in
	 * startServer.
	 */
	private static final String SERVER = "http://127.0.0.1:18082";
	private Process node;
	/**
	 * Copy-on-write because the reader thread appends while the test thread calls isEmpty and
	 * contains.
	 */
	private final List<String> serverLog = new CopyOnWriteArrayList<String>();

	@Before
	public void startServer() throws Exception {
		ProcessBuilder builder = new ProcessBuilder("node", "stubs/comments.js");
		builder.environment().put("PORT", "18082");
		// Error output is merged into standard output, so the one reader thread logs both.
		node = builder.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(node.getInputStream(),
				StandardCharsets.UTF_8));
		// The loop ends when readLine returns null, i.e. once the process output closes; a read
		// exception just ends the thread.
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					serverLog.add(line);
				}
			} catch (Exception e) {
			}
		}).start();
		// The first printed line is taken as the sign that the server is up, so a server that
		// prints nothing keeps setup waiting.
		AppHost.waitUntil(() -> !serverLog.isEmpty());
	}

	@After
	public void stopServer() {
		node.destroy();
	}

	/**
	 * Sends one request and returns the whole response body; when form is non-null it is written
	 * as the UTF-8 request body.
	 */
	private static String http(String method, String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The "\\A" delimiter matches only at the start of input, so next() returns the entire
		// body; getInputStream throws on an error status and Scanner.next throws on an empty body,
		// so either fails the test.
		try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}

	/**
	 * Starts the activity and its comment socket in the room, and waits until it is counted.
	 */
	private static MainActivity join(AppHost host, String room) throws Exception {
		MainActivity activity = host.startActivity();
		// The key is saved under "accesskey" before startWebsocket is called.
		String key = new JSONObject(http("GET", "/accesskey", null)).getString("accessKey");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("accesskey", key)
				.commit();
		activity.startWebsocket(room);
		TextView viewers = (TextView) activity.findViewById(R.id.websocketCodeTextView9);
		// "/ 1" means the server counts exactly this one connection in the room.
		AppHost.waitUntil(() -> "/ 1".equals(viewers.getText().toString()));
		return activity;
	}

	@Test
	public void viewerCommentsPostsAndBansGoThroughTheRoom() throws Exception {
		AppHost host = new AppHost().startService();
		MainActivity activity = join(host, "room1");

		ListView list = (ListView) activity.findViewById(R.id.listGroup);
		// A post made outside the app must reach the top row of the list.
		http("POST", "/post", "roomId=room1&name=viewer&message=hi");
		AppHost.waitUntil(() -> "hi".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("message")));

		activity.getDialog().showPostDialog();
		AlertDialog post = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) post.findViewById(R.id.postEditText);
		field.setText("hello");
		// Confirming the dialog sends "hello"; it is the room's second comment after the viewer's
		// "hi", hence num "2".
		post.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitUntil(() -> "hello".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get(
				"message")));
		assertEquals("2", ((Map<?, ?>) list.getAdapter().getItem(0)).get("num"));
		// The field is emptied only once the post result has come back.
		AppHost.waitUntil(() -> field.getText().length() == 0);

		// Comment 1 is the viewer's "hi", now at row 1 because "hello" sits above it.
		activity.banComment("1");
		AppHost.waitUntil(() -> serverLog.contains("ban #1 in room1"));
		assertEquals("true", ((Map<?, ?>) list.getAdapter().getItem(1)).get("ban"));
		activity.unbanComment("1");
		AppHost.waitUntil(() -> serverLog.contains("unban #1 in room1"));

		// An admin message must surface as an alert dialog.
		http("POST", "/admin_yell", "message=attention");
		AppHost.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()
				.toString().contains("attention"));

		// Stopping the encode has to make the socket leave the room.
		activity.stopEncode();
		AppHost.waitUntil(() -> serverLog.contains("leave room1"));
	}

	@Test
	public void destroyedServiceClosesItsSocket() throws Exception {
		AppHost host = new AppHost().startService();
		join(host, "room2");
		// Destroying the service must close the socket, which the server logs as a disconnect.
		host.service.destroy();
		AppHost.waitUntil(() -> serverLog.contains("socket disconnected"));
	}
}
