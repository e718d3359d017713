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
import org.robolectric.shadows.ShadowSurfaceView;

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
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundService.class), service.get().onBind(new Intent()));
		return this;
	}

	public MainActivity startActivity() {
		activity = Robolectric.buildActivity(MainActivity.class).setup();
		activity.get().invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		activity.windowFocusChanged(true);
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

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
