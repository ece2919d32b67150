/*
 * Cocos2dx game activity that, in onCreate, publishes itself and a main-looper Handler through
 * static fields. The handler rebuilds an argument array from a Bundle holding "count" and keys
 * "msg1" to "msgN", then shows an alert dialog for five strings or starts an APK update for one.
 * Both statics stay null until onCreate runs.
 */
package com.zalvavex.ram2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ext.UpdateHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BattleAlert2 extends Cocos2dxActivity {
    /** DeviceHelper.invoke(code, title, msg, ok, cancel, dlgCode) shows an alert dialog. */
    public static final int MSG_SHOW_ALERT_DIALOG = 1;
    /** DeviceHelper.invoke(code, apkUrl) downloads and installs the new APK. */
    public static final int MSG_UPDATE_APK = 2;

    public static Handler theMsgHandler = null;
    private static BattleAlert2 instance = null;

    public static BattleAlert2 getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        theMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A missing or non-Bundle obj becomes an empty Bundle, whose "count" reads as 0,
                // so nothing is dispatched.
                Bundle data = msg.obj instanceof Bundle ? (Bundle) msg.obj : new Bundle();
                String[] strs = new String[data.getInt("count")];
                for (int i = 0; i < strs.length; i++)
                    strs[i] = data.getString("msg" + (i + 1));
                Log.d("debug", "theMsgHandler " + msg.what + ", count " + strs.length);
                // Each code needs its exact argument count; any other count is only logged.
                if (msg.what == MSG_SHOW_ALERT_DIALOG && strs.length == 5)
                    DeviceHelper.showAlertDialog(strs[0], strs[1], strs[2], strs[3], strs[4]);
                else if (msg.what == MSG_UPDATE_APK && strs.length == 1)
                    new UpdateHelper(BattleAlert2.this, strs[0]).Update();
            }
        };
    }

    public String getAppName() {
        return getString(R.string.app_name);
    }

    public int getAppIcon() {
        return R.drawable.ic_launcher;
    }
}
