/*
 * Downloads an APK from a URL on a background thread and shows its progress in a dialog and in an
 * ongoing notification, then hands the file to an install notification and exits the app. Update
 * builds the dialog and the notification, then starts downloadApkThread. The thread writes into
 * the shared progress and infoStr fields and posts DOWNLOAD messages to mHandler, which copies
 * those values into the dialog and notification views. The static cancelUpdate flag stops the
 * thread; cancelUpdateProcess sets it, while the constructor and Update reset it. If storage is
 * not mounted, the response can't be used, or an error can't be retried, the notification is
 * removed and the URL is opened with DeviceHelper.openUrl instead.
 */
package com.zalvavex.ext;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zalvavex.ext.notify.MyIntentService;
import com.zalvavex.ext.notify.NotifyManager;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateHelper {
	/**
	 * Id of the progress notification; it is also the PendingIntent request code, and
	 * cancelUpdateProcess uses it to remove the notification.
	 */
	public static final int NOTIFICATION_ID = 20141218;
	private static final int DOWNLOAD = 1;
	/**
	 * Static so that the static cancelUpdateProcess can stop a download thread; both the thread
	 * and mHandler read it before touching progress or views.
	 */
	private static boolean cancelUpdate = false;
	/**
	 * Whole percentage from 0 to 100, written by the download thread and read by mHandler.
	 */
	private int progress = 0;
	private Context mContext = null;
	private String url = "";
	private ProgressBar mProgress = null;
	private TextView mDownloadInfo = null;
	private Dialog mDownloadDialog = null;
	/**
	 * Progress text such as "25%, 1.00 MB / 4.00 MB", built by the thread and shown by mHandler.
	 */
	private String infoStr;
	private NotificationManager mNotificationManager = null;
	private Notification mNotification = null;
	private RemoteViews mRemoteViews = null;
	/**
	 * Resource ids are zero until Update fills them in, so views and notifications can only be
	 * built after that.
	 */
	private int id_app_download_notification = 0;
	private int id_softupdate_progress = 0;
	private int id_update_progress = 0;
	private int id_downloadInfoContent = 0;
	private int id_update_notification_progresstext = 0;
	private int id_update_notification_progressbar = 0;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				if (cancelUpdate == false) {
					try {
						// mRemoteViews stays null until Update runs, and any error is swallowed so
						// that a failed notification update still lets the dialog update below
						// run.
						if (mRemoteViews != null) {
							mRemoteViews.setTextViewText(
									id_update_notification_progresstext,
									"更新进度: " + progress + "%");
							mRemoteViews.setProgressBar(
									id_update_notification_progressbar, 100,
									progress, false);
							mNotificationManager.notify(NOTIFICATION_ID,
									mNotification);
						}
					} catch (Exception exp) {
					}
					// In its own try because mProgress and mDownloadInfo are null before Update.
					try {
						mProgress.setProgress(progress);
						mDownloadInfo.setText(infoStr);
					} catch (Exception exp) {
					}
				}
				break;
			default:
				break;
			}
		};
	};

	public UpdateHelper(Context _context, String _url) {
		mContext = _context;
		url = _url;
		// Resets the shared flag so that an earlier cancel does not stop a new download at once.
		cancelUpdate = false;
	}

	/**
	 * 取消更新
	 */
	public static void cancelUpdateProcess() {
		try {
			cancelUpdate = true;
			// The method is static, so it takes the notification service from
			// BattleAlert2.getInstance(); any exception, such as a null instance, is caught and
			// logged.
			NotificationManager notificationManager = (NotificationManager) BattleAlert2
					.getInstance().getSystemService(
							Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(NOTIFICATION_ID);
		} catch (Exception exp) {
			Log.e("debug", exp.getMessage());
		}
	}

	public void Update() {
		cancelUpdate = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// If a resource lookup fails, the error is logged and the app exits before any dialog or
		// notification is built.
		try {
			id_softupdate_progress = R.layout.softupdate_progress;
			id_app_download_notification = R.layout.app_download_notification;
			id_update_progress = R.id.update_progress;
			id_downloadInfoContent = R.id.downloadInfoContent;
			id_update_notification_progresstext = R.id.update_notification_progresstext;
			id_update_notification_progressbar = R.id.update_notification_progressbar;

		} catch (Exception exp) {
			Log.e("debug", "Error:" + exp.getMessage());
			DeviceHelper.exitApp();
			return;
		}
		View v = inflater.inflate(id_softupdate_progress, null);
		mProgress = v.findViewById(id_update_progress);
		mDownloadInfo = v.findViewById(id_downloadInfoContent);
		builder.setView(v);
		// The background option only dismisses the dialog; the thread keeps running and the
		// notification keeps showing progress.
		builder.setPositiveButton("后台更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Sets the shared cancel flag, which stops the thread, and then exits the app.
		builder.setNegativeButton("取消更新",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelUpdateProcess();
						DeviceHelper.exitApp();
					}
				});
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = mContext.getApplicationInfo().icon;
		long when = System.currentTimeMillis();
		// Ongoing and no-clear, so the user can't dismiss it; only the explicit cancel calls in
		// this class remove it.
		mNotification = new Notification(icon, null, when);
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT
				| Notification.FLAG_NO_CLEAR;
		mNotification.number = 0;
		// Tapping the notification starts MyIntentService with msg "downloadAPK";
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent that has this request code.
		Intent intent = new Intent();
		intent.putExtra("msg", "downloadAPK");
		intent.setClassName(mContext, MyIntentService.class.getName());
		PendingIntent mPendingIntent = PendingIntent.getService(mContext,
				NOTIFICATION_ID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNotification.contentIntent = mPendingIntent;
		mRemoteViews = new RemoteViews(mContext.getPackageName(),
				id_app_download_notification);
		// Shows 1% until the first handler update arrives.
		mRemoteViews.setTextViewText(id_update_notification_progresstext,
				"更新进度: 1%");
		mRemoteViews.setProgressBar(id_update_notification_progressbar, 100, 1,
				false);
		mNotification.contentView = mRemoteViews;
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);

		// Started last because the thread and mHandler use mNotificationManager, mNotification and
		// mDownloadDialog, which must exist first.
		new downloadApkThread().start();
	}

	private class downloadApkThread extends Thread {
		@Override
		public void run() {
			int nErrorCount = 0;
			// Repeats only after an error that can be retried; every other path breaks out or
			// returns.
			for (;;) {
				Log.d("debug", "try.Download.Thread");
				InputStream is = null;
				FileOutputStream fos = null;
				HttpURLConnection conn = null;
				try {
					String sdStatus = Environment.getExternalStorageState();
					// Without mounted external storage there is nowhere to write, so the URL is
					// opened instead.
					if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
						mNotificationManager.cancel(NOTIFICATION_ID);
						DeviceHelper.openUrl(url);
						break;
					}
					URL apkUrl = new URL(url);
					conn = (HttpURLConnection) apkUrl
							.openConnection();
					if (conn == null) {
						mNotificationManager.cancel(NOTIFICATION_ID);
						DeviceHelper.openUrl(url);
						break;
					}
					HttpURLConnection.setFollowRedirects(true);
					conn.setReadTimeout(60000);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.setInstanceFollowRedirects(true);
					conn.connect();
					int length = conn.getContentLength();
					// Needs status 200 and a positive length, because the length is the divisor
					// for the progress; an unknown length (-1) goes to the else branch.
					if (conn.getResponseCode() == 200 && length > 0) {
						is = conn.getInputStream();
						File rootDir = Environment
								.getExternalStorageDirectory();
						File destDir = new File(rootDir, "download");
						if (!destDir.exists()) {
							destDir.mkdir();
						}
						File apkFile = new File(destDir, "BattleAlert.apk");
						if (apkFile.exists()) {
							apkFile.deleteOnExit();
						}
						fos = new FileOutputStream(apkFile);
						int count = 0;
						byte[] buf = new byte[1024 * 4];
						int nLastProgress = 0;
						// The cancel flag is checked before each read of up to 4096 bytes.
						while (cancelUpdate == false) {
							int numread = is.read(buf);
							count += numread;
							// read returns -1 at the end of the stream, which also lowers count by
							// one; count is not used after that.
							if (numread <= 0) {
								// 下载完成
								fos.close();
								is.close();
								Log.d("debug", "Download.finish");
								mDownloadDialog.dismiss();
								// Posts tickerText "install", title "apk" and the file path as
								// message, the values NotifyBroadcastReceiver checks before
								// launching the package installer.
								NotifyManager.sendNotify(BattleAlert2.getInstance(),
										1, "install", "apk", apkFile.toString(), 1);
								conn.disconnect();
								mNotificationManager.cancel(NOTIFICATION_ID);
								DeviceHelper.exitApp();
								return;
							} else {
								if (cancelUpdate == false) {
									fos.write(buf, 0, numread);
									// 更新进度
									progress = (int) (((float) count / length) * 100);
									double totalMB = length
											/ Math.pow(2, 20);
									double currentMB = count
											/ Math.pow(2, 20);
									String totalMBStr = String.format(
											Locale.ENGLISH, "%.2f ", totalMB);
									String currentMBStr = String.format(
											Locale.ENGLISH, "%.2f ", currentMB);
									infoStr = progress + "%, " + currentMBStr
											+ "MB / " + totalMBStr + "MB";
									if (cancelUpdate == false) {
										// Posts only when the whole percentage rises, so about 100
										// messages at most, whatever the file size.
										if (progress > nLastProgress) {
											Log.d("debug", infoStr);
											nLastProgress = progress;
											mHandler.sendEmptyMessage(DOWNLOAD);
										}
									}
								}
								if (cancelUpdate) {
									break;
								}
							}
						}
						// Reached only when cancelUpdate ends the loop; the streams close and the
						// notification is removed without any install.
						fos.close();
						is.close();
						conn.disconnect();
						// 取消通知
						mNotificationManager.cancel(NOTIFICATION_ID);
						break;
					} else {
						// A non-200 response or an unknown length opens the URL instead of
						// downloading.
						mNotificationManager.cancel(NOTIFICATION_ID);
						DeviceHelper.openUrl(url);
					}
					conn.disconnect();
					break;
				} catch (Exception e) {
					// Closes whatever was opened before the failure; errors while closing are
					// ignored.
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
						if (conn != null) {
							conn.disconnect();
						}
					} catch (Exception e1) {
					}
					String strMsg = e.getMessage();
					// timeouts, unresolved hosts and errors without a message are retried three times, other errors fall back to the browser
					if (nErrorCount >= 3
							|| (strMsg != null
							&& strMsg.indexOf("Connection timed out") < 0
							&& strMsg.indexOf("No address associated with hostname") < 0)) {
						mNotificationManager.cancel(NOTIFICATION_ID);
						Log.d("debug", "Error:" + e.getMessage());
						DeviceHelper.openUrl(url);
						break;
					} else {
						if (cancelUpdate) {
							Log.d("debug", "DownloadDialog.dismiss");
							mDownloadDialog.dismiss();
						} else {
							// Errors one to three each add one; at the fourth error nErrorCount is
							// 3, which sends the download to the browser. After a cancel the count
							// does not grow, and the loop ends below.
							nErrorCount++;
						}
					}
					if (cancelUpdate) {
						break;
					}
				}
			}
		}
	}
}
