/*
 * Posts one notification per call. The message id serves as both the notification id and the
 * PendingIntent request code. The tap intent carries a MessageInfo holding only the id and type.
 * On API 26 and later the notification uses the "messages" channel; below that it uses a plain
 * builder.
 */
package com.galdarix.internet.conditioner.app.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galdarix.internet.conditioner.R;
import com.galdarix.internet.conditioner.app.bean.MessageInfo;
import com.galdarix.internet.conditioner.app.ui.MessageInfoActivity;

/**
 * Shows a stored message in the status bar. The notification id is the message's row id, so the
 * message screens can cancel it; tapping it opens MessageInfoActivity, which loads the row by id.
 */
public class Notifier {
	/** MESSAGETYPE of business messages. */
	public static final int NOTIFY_TYPE_COMMON = 0;
	/** MESSAGETYPE of unit alarms. */
	public static final int NOTIFY_TYPE_WARN = 1;
	private static final String CHANNEL_ID = "messages";

	private final Context context;
	private final NotificationManager manager;

	public Notifier(Context ctx) {
		context = ctx.getApplicationContext();
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void notify(String title, String content, String time, String id, int type) {
		// id must be a decimal int string; otherwise parseInt throws NumberFormatException and
		// nothing is shown.
		int notifyId = Integer.parseInt(id);
		MessageInfo msg = new MessageInfo();
		msg.setId(id);
		msg.setMsgType(type);
		Intent intent = new Intent(context, MessageInfoActivity.class);
		intent.putExtra("msgInfo", msg);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// Using the message id as the request code keeps the PendingIntents of different messages
		// apart. FLAG_UPDATE_CURRENT refreshes the extras of an earlier intent with the same id.
		PendingIntent pi = PendingIntent.getActivity(context, notifyId, intent, flags);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			// Creating a channel that already exists is allowed, so this runs on every call.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// time is shown only as content info; setWhen stamps the moment of posting.
		builder.setSmallIcon(R.drawable.app_notify_icon).setContentTitle(title)
				.setContentText(content).setContentInfo(time).setTicker(title)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_ALL).setContentIntent(pi);
		// Posting again with the same id replaces the earlier notification.
		manager.notify(notifyId, builder.build());
	}
}
