/*
 * Posts one notification per push from the Bundle's "data.title" and "data.message". The setters
 * only store values in fields until showNotification reads them all at once. A setter that is
 * never called leaves its Java default, 0 or null. createChannel must run before showNotification
 * for the notification to carry a channel.
 */
package com.belnovex.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Posts a push as a notification, titled and worded from the push, with the settings made here.
 */
public class FingerNotification {

	private Context context;
	private int identifier;
	private int icon;
	private Bitmap largeIcon;
	private int color;
	private String channelId;
	private long[] vibrate;
	private int lightArgb;
	private int lightOnMs;
	private int lightOffMs;

	public FingerNotification(Context context) {
		this.context = context;
	}

	public void setNotificationIdentifier(int identifier) {
		this.identifier = identifier;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * The channel is registered with high importance, and its id is remembered for later builders.
	 * NotificationChannel and createNotificationChannel exist only from API 26.
	 */
	public void createChannel(String id, String name) {
		channelId = id;
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH));
	}

	public void setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
	}

	public void setLights(int argb, int onMs, int offMs) {
		this.lightArgb = argb;
		this.lightOnMs = onMs;
		this.lightOffMs = offMs;
	}

	public void showNotification(Bundle data, PendingIntent pi) {
		// The message defaults to "" and is URL-decoded, so "Hi%20there+now" becomes "Hi there
		// now". A malformed escape such as "100%" throws IllegalArgumentException, and the text is
		// then kept as received.
		String message = data.getString("data.message", "");
		try {
			message = URLDecoder.decode(message, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// The channel constructor is used only on API 26 or later and only after createChannel.
		// Otherwise the plain builder is used.
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null)
				? new Notification.Builder(context, channelId) : new Notification.Builder(context);
		builder.setSmallIcon(icon)
				.setLargeIcon(largeIcon)
				.setColor(color)
				.setContentTitle(data.getString("data.title"))
				.setContentText(message)
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setVibrate(vibrate)
				.setLights(lightArgb, lightOnMs, lightOffMs);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with the same identifier replaces the earlier notification, and the default
		// identifier is 0.
		manager.notify(identifier, builder.build());
	}
}
