/*
 * Lets an activity start, stop, bind and unbind BackgroundService, and hands it the bound
 * instance. The ServiceConnection built in the constructor stores the service when the binder
 * arrives and then tells the listener. On disconnection it tells the listener, unbinds and drops
 * the instance. mIsBound records whether an unbindService call is owed, so unbinding is skipped
 * when no bind succeeded.
 */
package net.dorlelio.android.cavecast.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import net.dorlelio.android.cavecast.listener.OnServiceListener;

public class ServiceController {
	static final String LOG_TAG = "CaveCastServiceController";

	private Activity activity = null;

	private boolean mIsBound = false;
	private BackgroundService mBoundService = null;

	private ServiceConnection mConnection = null;

	private OnServiceListener listener = null;

	public ServiceController(Activity activity, final OnServiceListener l) {
		this.activity = activity;
		listener = l;
		mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder service) {
				Log.d(LOG_TAG, "onServiceConnected");
				// The cast expects the local binder returned by BackgroundService.onBind, which a
				// client only receives inside the same process.
				mBoundService = ((BackgroundService.CaveCastBgServiceLocalBinder) service).getService();
				if (listener != null) {
					listener.onServiceConnected();
				}
			}

			public void onServiceDisconnected(ComponentName className) {
				if (listener != null) {
					listener.onServiceDisconnected();
				}
				Log.d(LOG_TAG, "onServiceDisconnected");
				doUnbindService();
				mBoundService = null;
			}
		};
	}

	public void setServiceListener(final OnServiceListener listener) {
		// This has effect only while connected: a call made before onServiceConnected is dropped,
		// and the constructor's listener stays in place.
		if (mBoundService != null) {
			this.listener = listener;
			mBoundService.setServiceListener(listener);
		}
	}

	public void startService() {
		activity.startService(new Intent(activity, BackgroundService.class));
	}

	public void stopService() {
		activity.stopService(new Intent(activity, BackgroundService.class));
	}

	public boolean doBindService() {
		// unbind an existing connection before binding again
		if (mIsBound) {
			activity.unbindService(mConnection);
		}
		boolean bind = activity.bindService(new Intent(activity, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.d(LOG_TAG, "doBindService " + bind);
		if (bind) {
			mIsBound = true;
		}
		return bind;
	}

	public void doUnbindService() {
		if (mIsBound) {
			if (mBoundService != null) {
				// The listener is detached first so the service stops calling back into the
				// departing activity.
				mBoundService.setServiceListener(null);
			}
			activity.unbindService(mConnection);
			mIsBound = false;
		}
		Log.d(LOG_TAG, "doUnbindService");

	}

	public boolean isBind() {
		return mIsBound;
	}

	public BackgroundService getService() {
		return mBoundService;
	}

}
