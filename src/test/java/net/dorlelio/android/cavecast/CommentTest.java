/*
 * Feeds comment JSON to BackgroundService.onMessage and checks what MainActivity shows for it.
 * Setup starts the service and activity through AppHost and keeps the service and the comment
 * ListView; comment() delivers one message and then idles the main looper so the UI work it posts
 * runs before any assertion. The tests cover list order and the 50-row cap, error rows, adds from
 * another thread, clearing the post field, text-to-speech, ban and unban fading, and icon download
 * with its fallback.
 */
package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Map;

import net.dorlelio.android.cavecast.comment.CommentList;
import net.dorlelio.android.cavecast.comment.MessageData;
import net.dorlelio.android.cavecast.service.BackgroundService;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Comments from the service's queue to the list, the speech and the post dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private AppHost host;
	private MainActivity activity;
	private BackgroundService service;
	private ListView list;

	@Before
	public void start() {
		host = new AppHost().startService();
		activity = host.startActivity();
		service = host.service.get();
		list = (ListView) activity.findViewById(R.id.listGroup);
	}

	/**
	 * Adapter items are maps keyed by names such as "message", "num" and "ban".
	 */
	private Map<?, ?> row(int position) {
		return (Map<?, ?>) list.getAdapter().getItem(position);
	}

	private void comment(String json) {
		service.onMessage(json);
		// Without idling, the rows posted to the main looper would not yet exist.
		AppHost.idle();
	}

	@Test
	public void postsShowNewestFirstAndFiftyAreKept() {
		// 55 posts with the list capped at 50, newest first: row 0 is m55 and row 49 is m6, so m1
		// to m5 were dropped.
		for (int i = 1; i <= 55; i++) {
			comment("{\"mode\":\"post\",\"comment_num\":" + i + ",\"name\":\"n\",\"message\":\"m" + i
					+ "\"}");
		}
		assertEquals(50, list.getAdapter().getCount());
		assertEquals("m55", row(0).get("message"));
		assertEquals("m6", row(49).get("message"));

		// An "error" mode and text that is not JSON both add the comment_server_error_msg row on
		// top.
		comment("{\"mode\":\"error\"}");
		assertEquals(activity.getString(R.string.comment_server_error_msg), row(0).get("message"));
		comment("not json");
		assertEquals(activity.getString(R.string.comment_server_error_msg), row(0).get("message"));
	}

	@Test
	public void commentAddedOffTheUiThreadReachesTheListOnIt() throws Exception {
		// The private field "adapter" is read by reflection so addMessage can be called directly
		// from a worker thread.
		CommentList comments = ReflectionHelpers.getField(activity, "adapter");
		Thread worker = new Thread(() -> comments.addMessage(new MessageData(
				"{\"mode\":\"post\",\"comment_num\":\"5\",\"message\":\"late\"}")));
		worker.start();
		worker.join();
		// The count already shows the add once the worker has joined, while the row's message is
		// only checked after idling the main looper.
		assertEquals(1, list.getAdapter().getCount());
		AppHost.idle();
		assertEquals("late", row(0).get("message"));
	}

	@Test
	public void postResultClearsThePostFieldOnlyWhileItsDialogIsClosed() {
		activity.getDialog().showPostDialog();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText field = (EditText) dialog.findViewById(R.id.postEditText);
		field.setText("hello");
		// A post result while the dialog is open leaves the typed text; after dismiss, the next
		// result clears it.
		comment("{\"mode\":\"post_result\"}");
		assertEquals("hello", field.getText().toString());
		dialog.dismiss();
		comment("{\"mode\":\"post_result\"}");
		assertEquals("", field.getText().toString());
	}

	@Test
	public void commentsAreSpokenWithTheirNumberWhenSpeechIsOn() {
		// The activity is started again after saving, so the new instance starts with speech
		// turned on.
		activity.getPreference().saveUseTts(true);
		activity = host.startActivity();
		comment("{\"mode\":\"post\",\"comment_num\":\"7\",\"message\":\"hello\"}");
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Spoken text is the number, "番、、、", then the message.
		assertEquals("7番、、、hello", tts.getLastSpokenText());

		StringBuilder longMessage = new StringBuilder();
		// 12 × 10 characters gives a 120-character message; with the 5-character "8番、、、" prefix
		// that is 125, cut to the first 100 plus " 以下略".
		for (int i = 0; i < 12; i++) {
			longMessage.append("0123456789");
		}
		comment("{\"mode\":\"post\",\"comment_num\":\"8\",\"message\":\"" + longMessage + "\"}");
		assertEquals(("8番、、、" + longMessage).substring(0, 100) + " 以下略", tts.getLastSpokenText());
	}

	@Test
	public void banAndUnbanFadeTheRow() {
		comment("{\"mode\":\"post\",\"comment_num\":\"3\",\"message\":\"spam\"}");
		// A long press on row 0 opens a confirm dialog; accepting bans comment 3, whose row fades
		// to alpha 0.1.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(0.1f, list.getAdapter().getView(0, null, list).getAlpha(), 0.001f);

		// A second long press on the banned row offers unban, with ${num} in the message replaced
		// by 3.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		String unbanMessage = activity.getString(R.string.comment_unban_msg).replace("${num}", "3");
		assertEquals(unbanMessage, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(1.0f, list.getAdapter().getView(0, null, list).getAlpha(), 0.001f);
	}

	@Test
	public void iconIsDownloadedOrTheDefaultShows() throws Exception {
		// The bytes of white48 are served for /a.png, and every other path gets 404.
		final Buffer png = new Buffer();
		try (InputStream in = activity.getResources().openRawResource(R.drawable.white48)) {
			png.readFrom(in);
		}
		MockWebServer server = new MockWebServer();
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				if (request.getPath().equals("/a.png")) {
					// Each response gets a clone because reading an okio Buffer consumes it.
					return new MockResponse().setBody(png.clone());
				}
				return new MockResponse().setResponseCode(404);
			}
		});
		server.start();
		comment("{\"mode\":\"post\",\"comment_num\":\"1\",\"user_icon\":\"" + server.url("/a.png")
				+ "\"}");
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(
				R.id.iconImageView);
		AppHost.waitUntil(() -> icon.getDrawable() != null);
		// Width 48 shows that the downloaded PNG was decoded into the view.
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// /b.png gets a 404, so the row falls back to the alpaca36 resource.
		comment("{\"mode\":\"post\",\"comment_num\":\"2\",\"user_icon\":\"" + server.url("/b.png")
				+ "\"}");
		ImageView missing = (ImageView) list.getAdapter().getView(0, null, list).findViewById(
				R.id.iconImageView);
		AppHost.waitUntil(() -> missing.getDrawable() != null);
		assertEquals(R.drawable.alpaca36, shadowOf(missing.getDrawable()).getCreatedFromResId());
		server.shutdown();
	}
}
