/*
 * Exercises MainActivity's UI with the service and activity started before each test: the startup
 * notice and menu state, the settings and about dialogs, double-tap mute, tap autofocus, the
 * brightness seek bar and a recorder that fails to start. The touch helpers build MotionEvents at
 * point (10, 10) on the camera view, and doubleTap idles the main looper so the gesture's effects
 * land before the assertions.
 */
package net.dorlelio.android.cavecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import net.dorlelio.android.cavecast.media.Encoder;
import net.dorlelio.android.cavecast.widget.VerticalSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private AppHost host;
	private MainActivity activity;

	@Before
	public void start() {
		host = new AppHost().startService();
		activity = host.startActivity();
	}

	private static void touch(View view, long down, int action) {
		// Arguments are down time, event time 20 ms later, action, x 10, y 10 and no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, action, 10, 10, 0));
	}

	private void tap(long at) {
		touch(host.cameraView(), at, MotionEvent.ACTION_DOWN);
		touch(host.cameraView(), at, MotionEvent.ACTION_UP);
	}

	private void doubleTap() {
		long t = SystemClock.uptimeMillis();
		tap(t);
		// The second tap comes 100 ms after the first so that the pair counts as one double tap.
		tap(t + 100);
		AppHost.idle();
	}

	@Test
	public void startShowsNoticeAndReadyMenu() {
		ListView list = (ListView) activity.findViewById(R.id.listGroup);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("テスト版です", ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).get("message"));
		// The menu is read from the private field "menu" by reflection; broadcast must be enabled
		// and comment disabled.
		Menu menu = ReflectionHelpers.getField(activity, "menu");
		assertTrue(menu.findItem(R.id.broadcast_item).isEnabled());
		assertFalse(menu.findItem(R.id.comment_item).isEnabled());
	}

	@Test
	public void settingsDialogSavesSpeechAndBluetooth() {
		shadowOf(activity).clickMenuItem(R.id.app_settings);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) dialog.findViewById(R.id.useTtsCheckBox1)).setChecked(true);
		((CheckBox) dialog.findViewById(R.id.useBluetoothCheckBox01)).setChecked(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The saved values are only checked once the dialog has closed.
		AppHost.waitUntil(() -> !dialog.isShowing());
		assertTrue(activity.getPreference().loadUseTts());
		assertFalse(activity.getPreference().loadUseBluetooth());
	}

	@Test
	public void aboutDialogLinksItsFourTexts() {
		shadowOf(activity).clickMenuItem(R.id.about_license);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int id : new int[] { R.id.myCodeTextView6, R.id.javacvCodeTextView4,
				R.id.websocketCodeTextView7, R.id.websocketCodeTextView9 }) {
			assertTrue(((TextView) dialog.findViewById(id)).getUrls().length > 0);
		}
	}

	@Test
	public void doubleTapMutesAndUnmutesTheMicrophone() {
		Encoder encoder = host.service.get().getEncoder();
		View muteIcon = activity.findViewById(R.id.muteImageView);
		doubleTap();
		assertTrue(encoder.isMute());
		assertEquals(View.VISIBLE, muteIcon.getVisibility());
		doubleTap();
		assertFalse(encoder.isMute());
		assertEquals(View.GONE, muteIcon.getVisibility());
	}

	@Test
	public void tapSwitchesAutoFocusAndItsIndicator() {
		tap(SystemClock.uptimeMillis());
		// Moves the main looper clock 500 ms forward so that work scheduled after the tap has run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		assertTrue(host.cameraView().isCameraFocusAuto());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.afTextView).getVisibility());
	}

	@Test
	public void seekBarSetsScreenBrightness() {
		VerticalSeekBar bar = (VerticalSeekBar) activity.findViewById(R.id.lightSeekBar1);
		// Gives the bar a 40 × 200 size; a touch at y 150 is 50 px above the bottom, a quarter of
		// the height, hence progress 25 and window brightness 0.25.
		bar.layout(0, 0, 40, 200);
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 150, 0));
		assertEquals(25, bar.getProgress());
		assertEquals(0.25f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	@Test
	public void recorderThatCannotStartEndsInEncodeError() {
		// The output directory does not exist, so recording cannot start; the test expects the
		// encode error toast, a cleared broadcast state and no recording.
		activity.startEncode("/nonexistent/dir/out.flv", "stream");
		AppHost.waitUntil(() -> activity.getString(R.string.encode_error_msg)
				.equals(ShadowToast.getTextOfLatestToast()));
		AppHost.waitUntil(() -> !activity.getPreference().loadBroadcastState());
		assertFalse(host.service.get().getEncoder().isRecording());
	}
}
