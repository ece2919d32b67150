/*
 * Shows the network_fail toast when a broadcast arrives and no connection is found, but only while
 * BattleAlert2.getInstance() is non-null.
 */
package com.zalvavex.ext.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isConnectedToInternet = isConnectingToInternet(context);
		if (!isConnectedToInternet
				&& BattleAlert2.getInstance() != null) {
			Toast.makeText(context,
					context.getResources().getString(R.string.network_fail),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns false in just one case: there is no active network and the list of networks has
	 * entries, none of them CONNECTED. A missing ConnectivityManager, an active network, or a null
	 * or empty list all count as connected, so no toast is shown for them.
	 */
	private boolean isConnectingToInternet(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
			if (activeNetwork == null) {
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null && info.length > 0) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							Log.d("debug", "is Connected To Internet");
							return true;
						}
					}
					Log.d("debug", "is Not Connected To Internet");
					return false;
				} else {
					Log.d("debug", "(info == null || info.length <= 0)");
					return true;
				}
			} else {
				return true;
			}
		} else {
			Log.d("debug", "(connectivity != null)");
			return true;
		}
	}
}
