/*
 * Records each scheduled notification's message in private shared preferences under its id and
 * sets a one-shot RTC_WAKEUP alarm whose PendingIntent broadcasts the id, ticker, title and
 * message to NotifyBroadcastReceiver. The alarm's PendingIntent is keyed by the id as request
 * code, so sendNotify, cancelNotify and a repeat call with the same id all address the same alarm.
 * refreshParseMsgCached keeps joined push messages under a separate key in the same preferences.
 */
package com.zalvavex.ext.notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * Local notifications: each one is recorded under its id and fired by an alarm that reaches
 * NotifyBroadcastReceiver.
 */
public class NotifyManager {
	private static final String PREFS_NAME = "NotifyManager";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Extras take no part in PendingIntent matching; the receiver class plus request code nId pick
	 * the alarm, and FLAG_UPDATE_CURRENT swaps in the newest extras when one already exists.
	 */
	private static PendingIntent alarmIntent(Context context, int nId, Intent intent) {
		intent.setClass(context, NotifyBroadcastReceiver.class);
		return PendingIntent.getBroadcast(context, nId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Schedules the notification delay seconds ahead.
	 */
	public static void sendNotify(Context context, int nId, String tickerText,
			String title, String message, int delay) {
		Log.d("debug", "sendNotify " + nId + " in " + delay + "s");
		// The key is the decimal id, e.g. 7 becomes "7", which removeData and cancelNotify remove
		// the same way.
		prefs(context).edit().putString(String.valueOf(nId), message).apply();
		Intent intent = new Intent();
		intent.putExtra("id", nId);
		intent.putExtra("tickerText", tickerText);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// The 1000L makes the product long, so a delay in seconds can't overflow int; delay 60
		// puts the trigger 60000 ms past now.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay
				* 1000L, alarmIntent(context, nId, intent));
	}

	/**
	 * Cancels the pending alarm and the shown notification.
	 */
	public static void cancelNotify(Context context, int nId) {
		// An empty Intent is enough to match the scheduled one, since alarmIntent gives it the
		// same receiver class and request code.
		PendingIntent pending = alarmIntent(context, nId, new Intent());
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(pending);
		pending.cancel();
		((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nId);
		removeData(context, nId);
	}

	public static void removeData(Context context, int nId) {
		prefs(context).edit().remove(String.valueOf(nId)).apply();
	}

	/**
	 * Appends message to the cached push messages and returns them all.
	 */
	public static String refreshParseMsgCached(Context context, String message) {
		// With nothing cached, the message is stored alone; with "first" cached and "second"
		// arriving, the result is "first", the separator, then "second".
		String cached = prefs(context).getString(
				ParseCustomReceiver.ParseNotifyCacheKey, "");
		if (!TextUtils.isEmpty(cached))
			message = cached
					+ ParseCustomReceiver.NOTIFICATION_CONTENT_SEPERATOR
					+ message;
		prefs(context).edit()
				.putString(ParseCustomReceiver.ParseNotifyCacheKey, message)
				.apply();
		return message;
	}
}
