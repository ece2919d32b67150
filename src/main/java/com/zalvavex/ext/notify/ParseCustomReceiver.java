/*
 * Turns Parse push broadcasts into one notification under NOTIFICATION_ID. onReceive reads msg
 * from the JSON in the com.parse.Data extra and cancels the current notification. On releases
 * after JELLY_BEAN, notifyParseMsg posts an inbox-style notification listing the cached messages;
 * on older releases NotifyBroadcastReceiver.notifyMsg posts only the new message. Either kind
 * opens BattleAlert2 when tapped.
 */
package com.zalvavex.ext.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import org.json.JSONObject;

public class ParseCustomReceiver extends BroadcastReceiver {
	/**
	 * Separates the messages in the string that refreshParseMsgCached returns; each non-blank
	 * piece becomes one inbox line.
	 */
	public final static String NOTIFICATION_CONTENT_SEPERATOR = "\n";
	public final static int NOTIFICATION_ID = 20141217;
	public final static String ParseNotifyCacheKey = "ParseNotifyCacheKey";// Parse
																			// 通知的内容

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("Parse", "CustomReceiver.onReceive");
		// A missing extra, invalid JSON or no "msg" key throws; the exception goes to
		// DeviceHelper.log and nothing is posted.
		try {
			JSONObject json = new JSONObject(intent.getExtras().getString(
					"com.parse.Data"));
			final String message = json.getString("msg");
			// An empty msg leaves the current notification untouched and posts nothing.
			if (!TextUtils.isEmpty(message)) {
				NotifyManager.cancelNotify(context, NOTIFICATION_ID);
				String title = context.getResources().getString(
						context.getApplicationInfo().labelRes);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					notifyParseMsg(context, message, title, message);
				} else {
					NotifyBroadcastReceiver.notifyMsg(context, NOTIFICATION_ID,
							message, title, message);
				}
			}
		} catch (Exception exp) {
			DeviceHelper.log(exp);
		}
	}

	/**
	 * 通知
	 * 
	 * @param context
	 * @param tickerText
	 * @param title
	 * @param message
	 */
	public static void notifyParseMsg(Context context, String tickerText,
			String title, final String message) {
		int icon = R.drawable.ic_notificationn;
		// 读取已缓存的 Parse 通知
		String contentText = NotifyManager.refreshParseMsgCached(
				context.getApplicationContext(), message);

		// 以下是设置通知栏消息的核心代码
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// split drops trailing empty strings: "a\nb\n" gives two pieces and two lines, while
		// "a\n\nb" gives three pieces, of which only two are added as lines.
		final String[] arrContent = contentText.split(NOTIFICATION_CONTENT_SEPERATOR);
		for (String strMsg : arrContent) {
			if (strMsg.trim().length() > 0) {
				inboxStyle.addLine(strMsg);
			}
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(icon);
		// Uses the piece count, so blank pieces in the middle are counted even though no line was
		// added for them.
		mBuilder.setContentInfo(String.valueOf(arrContent.length));
		mBuilder.setAutoCancel(true);
		mBuilder.setTicker(tickerText);
		mBuilder.setNumber(arrContent.length);
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setStyle(inboxStyle);

		Intent notificationIntent = new Intent()
				.setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setFlags(
						Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
								| Intent.FLAG_ACTIVITY_NEW_TASK)
				.setClass(context.getApplicationContext(), BattleAlert2.class);
		// FLAG_UPDATE_CURRENT keeps the existing PendingIntent for this request code and updates
		// its extras instead of replacing it.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
