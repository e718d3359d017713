package net.dorlelio.android.cavecast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import net.dorlelio.android.cavecast.media.CameraView;
import net.dorlelio.android.cavecast.service.BackgroundService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does the host's part, as Android would: starts BackgroundService and hands its binder to the
 * activity's bindService, brings MainActivity through resume with its window focused and its
 * options menu created, and gives the camera view its surface.
 */
public class AppHost {
	public ServiceController<BackgroundService> service;
	public ActivityController<MainActivity> activity;

	public AppHost startService() {
		service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		// As on Android, unbinding does not report the service as disconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.get().onBind(new Intent()));
		return this;
	}

	public MainActivity startActivity() {
		// The activity is fixed to landscape, so the display turns as it would on a device.
		RuntimeEnvironment.setQualifiers("+land");
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		activity.get().invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		activity.windowFocusChanged(true);
		// The speech engine reports that it is ready.
		android.speech.tts.TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
		idle();
		for (SurfaceHolder.Callback callback : surfaceCallbacks()) {
			callback.surfaceCreated(cameraView().getHolder());
		}
		idle();
		return activity.get();
	}

	public CameraView cameraView() {
		ViewGroup layout = (ViewGroup) activity.get().findViewById(R.id.cameraLayout);
		return (CameraView) layout.getChildAt(0);
	}

	private java.util.List<SurfaceHolder.Callback> surfaceCallbacks() {
		ShadowSurfaceView shadow = (ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(cameraView());
		return new java.util.ArrayList<>(shadow.getFakeSurfaceHolder().getCallbacks());
	}

	/**
	 * Makes Robolectric's microphone deliver a quiet tone at the recording rate, as a real one does,
	 * instead of answering at once.
	 */
	public static void realTimeMicrophone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long samples = 0;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts,
					boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++, samples++) {
					audioData[offsetInShorts + i] = (short) (3000 * Math.sin(samples * 0.0627));
				}
				try {
					Thread.sleep(sizeInShorts * 1000L / 44100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInShorts;
			}
		});
	}

	/**
	 * Delivers one preview frame (NV21 at the preview size, a grey of the given level) from the
	 * open camera, as the device does at its frame rate.
	 */
	public void cameraFrame(int level) {
		android.hardware.Camera camera = cameraView().getCamera();
		if (camera != null && shadowOf(camera).isPreviewing()) {
			android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
			byte[] nv21 = new byte[size.width * size.height * 3 / 2];
			java.util.Arrays.fill(nv21, (byte) level);
			shadowOf(camera).invokePreviewCallback(nv21);
		}
	}

	/**
	 * Runs the main looper until the condition holds (10 s at most), while worker threads go on.
	 */
	public static void waitUntil(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
