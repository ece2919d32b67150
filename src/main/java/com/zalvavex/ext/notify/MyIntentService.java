package com.zalvavex.ext.notify;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class MyIntentService extends IntentService {

	public MyIntentService() {
		super("MyIntentService");
	}

	/**
	 * A tap on the download notification brings the game, where the download dialog is, to the
	 * front.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null && "downloadAPK".equals(intent.getStringExtra("msg"))) {
			Log.d("debug", "MyIntentService.downloadAPK");
			Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(launch);
		}
	}
}
