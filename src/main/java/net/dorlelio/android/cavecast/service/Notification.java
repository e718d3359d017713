/*
 * Manages the service's foreground notification. show builds the notification once, refreshes its
 * text and tap target from resources, and makes the service foreground under the given id. hide
 * leaves the foreground state and removes the notification.
 */
package net.dorlelio.android.cavecast.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import net.dorlelio.android.cavecast.MainActivity;
import net.dorlelio.android.cavecast.R;

public class Notification {
	private Service service;
	private android.app.Notification notification;

	public Notification(Service service) {
		this.service = service;
	}

	void show(int id) {

		String ticker = getResourcesString(service, R.string.notification_ticker);
		String title = getResourcesString(service, R.string.notification_title);
		String message = getResourcesString(service, R.string.notification_msg);
		int icon = android.R.drawable.stat_sys_upload;
		long when = System.currentTimeMillis();

		Intent intent = new Intent(service, MainActivity.class);

		// Created once and reused, so repeated show calls update the same object.
		if (notification == null) {
			notification = new android.app.Notification(icon, ticker, when);
		}

		PendingIntent pintent = PendingIntent.getActivity(service, 0, intent, 0);
		notification.setLatestEventInfo(service, title, message, pintent);
		// Assigning the field replaces any other flags, and the ongoing flag keeps the user from
		// dismissing the notification.
		notification.flags = android.app.Notification.FLAG_ONGOING_EVENT;

		service.startForeground(id, notification);

	}

	void hide() {
		service.stopForeground(true);
	}

	String getResourcesString(Context context, int id) {
		return context.getResources().getString(id);
	}
}
