package net.dorlelio.android.cavecast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric, its host here (README: start command). It does only the
 * host's part: the service, the activity through resume with focus and menu, a microphone and a
 * camera that deliver in real time, and the main looper for cavecast.launchSeconds; the app's log
 * goes to the console. Then the activity is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AppHost.realTimeMicrophone();
		AppHost host = new AppHost().startService();
		host.startActivity();
		long end = System.currentTimeMillis() + Long.getLong("cavecast.launchSeconds", 60) * 1000;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			host.cameraFrame(i % 256);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(66));
			Thread.sleep(66);
		}
		host.activity.pause().stop().destroy();
	}
}
