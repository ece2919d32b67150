/*
 * Handles notification broadcasts whose extras carry id, tickerText, title and message. It first
 * removes the stored data for the id with NotifyManager.removeData. A tickerText of "install" with
 * title "apk" makes it open the package installer for the file path in message; any other pair is
 * posted as a status notification by notifyMsg, which opens BattleAlert2 when tapped.
 */
package com.zalvavex.ext.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.File;

public class NotifyBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("debug", "NotifyBroadcastReceiver.onReceive start");
		// The intent must carry extras; a missing id reads as 0.
		Bundle bundle = intent.getExtras();
		int nId = bundle.getInt("id");
		String tickerText = bundle.getString("tickerText");
		String title = bundle.getString("title");
		String message = bundle.getString("message");
		NotifyManager.removeData(context, nId);
		if (title != null && tickerText != null
				&& tickerText.equals("install")
				&& title.equals("apk")) {
			File apkFile = new File(message);
			if (apkFile != null && apkFile.exists()) {
				Log.d("debug", "install apk start");
				Intent localIntent = new Intent(Intent.ACTION_VIEW);
				localIntent.setDataAndType(Uri.parse("file://" + message),
						"application/vnd.android.package-archive");
				localIntent.setFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(localIntent);
			}
		} else {
			// Uses the app label as the title, and the bundle title only when the label is empty.
			title = context.getResources().getString(
					context.getApplicationInfo().labelRes);
			if (TextUtils.isEmpty(title)) {
				title = bundle.getString("title");
			}
			notifyMsg(context.getApplicationContext(), nId, tickerText, title,
					message);
		}
	}

	/**
	 * 通知
	 * 
	 * @param context
	 * @param nId
	 *            通知Id
	 * @param tickerText
	 * @param title
	 * @param message
	 */
	public static void notifyMsg(Context context, int nId, String tickerText,
			String title, String message) {
		int icon = R.drawable.ic_notificationn;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Auto-cancel with sound and vibration. Using nId both as the notification id and as the
		// request code under FLAG_CANCEL_CURRENT means posting the same id again replaces both the
		// notification and its tap intent.
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.number = 0;
		Intent notificationIntent = new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
								| Intent.FLAG_ACTIVITY_NEW_TASK)
				.setClass(context.getApplicationContext(), BattleAlert2.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, nId,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		notificationManager.notify(nId, notification);
	}
}
