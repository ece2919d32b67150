/*
 * Static bridge between the Cocos2d-x native game layer and the Android host activity. invokeC
 * queues a callback into native code on the GL thread, while the invoke overloads post messages to
 * the activity's handler; each message carries a Bundle with a "count" and up to five strings
 * under "msg1".."msg5". The other methods read device, locale, network and package facts, show
 * dialogs and notifications, restart or end the process, and clear the cache. Most of them reach
 * the activity through BattleAlert2.getInstance(), so they assume it already exists. The shared
 * state is a cached manifest metaData bundle and three build.prop lines that checkSys fills in.
 */
package com.zalvavex.ext;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import com.zalvavex.ext.notify.NotifyManager;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class DeviceHelper {
    
    /**
     * Loaded from the manifest on the first getMetaData call and reused by later calls for the
     * life of the process.
     */
    private static Bundle metaData = null;

    /**
     * Called only from the Runnable in invokeC, so native code always receives these calls on the
     * GL render thread.
     */
    private static native void RealInvokeC(int nCode, String param);

    /**
     * These hold whole build.prop lines such as "ro.product.model=X", not just the values. They
     * stay null until checkSys finds the key, and are reset to null if checkSys fails.
     */
    public static String sysMODEL = null;
    public static String sysPRODUCT = null;
    public static String sysFINGERPRINT = null; 

    public static void invokeC(final int code) {
        invokeC(code, "");
    }

    /**
     * queueEvent runs the Runnable on the GL thread that owns the native context. If no surface
     * view instance exists yet, the call is dropped without notice. Both a null and an empty
     * strMsg reach native code as "".
     */
    public static void invokeC(final int code, final String strMsg) {
        Cocos2dxGLSurfaceView obj = Cocos2dxGLSurfaceView.getInstance();
        if (obj != null) obj.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(strMsg))
                    RealInvokeC(code, "");
                else
                    RealInvokeC(code, strMsg);
            }
        });
    }

    /**
     * Message.obtain takes a pooled message already targeted at the handler. When the handler is
     * null nothing is sent and no error is raised.
     */
    public static void sendMessage(int what, Object obj) {
        if (BattleAlert2.theMsgHandler != null) {
            Message msg = Message.obtain(BattleAlert2.theMsgHandler, what, obj);
            BattleAlert2.theMsgHandler.sendMessage(msg);
        }
    }

    public static void invoke(int nCode) {
        if (BattleAlert2.theMsgHandler != null)
            BattleAlert2.theMsgHandler.sendEmptyMessage(nCode);
    }

    /**
     * "count" tells the handler how many msgN keys to read. This overload produces count=1 with
     * only msg1.
     */
    public static void invoke(int nCode, String strMsg1) {
        Bundle data = new Bundle();
        data.putInt("count", 1);
        data.putString("msg1", strMsg1);
        sendMessage(nCode, data);
    }

    public static void invoke(int nCode, String strMsg1, String strMsg2) {
        Bundle data = new Bundle();
        data.putInt("count", 2);
        data.putString("msg1", strMsg1);
        data.putString("msg2", strMsg2);
        sendMessage(nCode, data);
    }

    public static void invoke(int nCode, String strMsg1, String strMsg2, String strMsg3) {
        Bundle data = new Bundle();
        data.putInt("count", 3);
        data.putString("msg1", strMsg1);
        data.putString("msg2", strMsg2);
        data.putString("msg3", strMsg3);
        sendMessage(nCode, data);
    }
    
    public static void invoke(int nCode, String strMsg1, String strMsg2, String strMsg3, String strMsg4) {
        Bundle data = new Bundle();
        data.putInt("count", 4);
        data.putString("msg1", strMsg1);
        data.putString("msg2", strMsg2);
        data.putString("msg3", strMsg3);
        data.putString("msg4", strMsg4);
        sendMessage(nCode, data);
    }
    
    /**
     * This overload uses the same layout with five strings, so the handler must read msg1 through
     * msg5 when it sees count=5.
     */
    public static void invoke(int nCode, String strMsg1, String strMsg2, String strMsg3, String strMsg4, String strMsg5) {
        Bundle data = new Bundle();
        data.putInt("count", 5);
        data.putString("msg1", strMsg1);
        data.putString("msg2", strMsg2);
        data.putString("msg3", strMsg3);
        data.putString("msg4", strMsg4);
        data.putString("msg5", strMsg5);
        sendMessage(nCode, data);
    }

    /**
     * Reads the framework's private mActivities map by reflection and finishes every activity
     * whose record is paused or stopped, leaving the resumed one alone. Any reflection failure,
     * such as a renamed field, ends the whole loop quietly, so some activities may stay open.
     */
    @SuppressWarnings("unchecked")
    private static void closeActivities() {
        try {
            Log.d("debug", "closeActivities");

            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread", new Class[0]);
            Object currentActivityThread = currentActivityThreadMethod.invoke(activityThreadClass, new Object[0]);
            // mActivities is a private field of the framework class, so setAccessible must be
            // called before it can be read.
            Field theActivities = activityThreadClass.getDeclaredField("mActivities");
            theActivities.setAccessible(true);
            HashMap<?, ?> activityRecords = (HashMap<?, ?>) theActivities.get(currentActivityThread);
            Iterator<?> entries = activityRecords.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<Object, Object> theEntry = (Map.Entry<Object, Object>) entries.next();
                Object theEntryValue = theEntry.getValue();

                Class<?> recordClass = null;
                // The record class has different simple names on different platform versions, so
                // both names are accepted. The lookup is repeated for every map entry.
                Class<?>[] declaredClasses = activityThreadClass.getDeclaredClasses();
                for (Class<?> declaredClass : declaredClasses) {
                    if (declaredClass.getSimpleName().equals("ActivityRecord") ||
                        declaredClass.getSimpleName().equals("ActivityClientRecord")) {
                        recordClass = declaredClass;
                        break;
                    }
                }
                Field paused = recordClass.getDeclaredField("paused");
                paused.setAccessible(true);
                boolean isPaused = (Boolean) paused.get(theEntryValue);

                Field stoppedField = recordClass.getDeclaredField("stopped");
                stoppedField.setAccessible(true);
                boolean isStopped = (Boolean) stoppedField.get(theEntryValue);
                
                // Only background records are finished here; the foreground activity is left for
                // restart or exitApp to deal with.
                if (isPaused || isStopped) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity theActivity = (Activity) activityField.get(theEntryValue);
                    Log.d("debug", "finish:" + theActivity.toString());
                    theActivity.finish();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Finishes the background activities, then relaunches this package's launcher intent as a
     * fresh task and kills the current process. Before HONEYCOMB it asks ActivityManager to
     * restart the package instead. If the activity instance is null, only closeActivities runs.
     */
    public static void restart() {
        Log.d("debug", "restart");
        
        closeActivities();
        
        Context theContext = BattleAlert2.getInstance();
        if (theContext != null) {
            Intent theIntent = theContext.getPackageManager().getLaunchIntentForPackage(theContext.getPackageName());
            // Defaults to HONEYCOMB, so if reading SDK_INT throws, the task-clearing path is used.
            int nVersion = Build.VERSION_CODES.HONEYCOMB;
            try {
                nVersion = Build.VERSION.SDK_INT;
            } catch (Exception ne) {
            }
            if (nVersion >= Build.VERSION_CODES.HONEYCOMB) {
                // CLEAR_TASK is honored only together with NEW_TASK, and it empties the old task
                // so the relaunch starts clean. The process is killed right after startActivity,
                // so the new launch runs in a new process.
                theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                theContext.startActivity(theIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                ActivityManager am = (ActivityManager) theContext.getSystemService(Context.ACTIVITY_SERVICE);
                am.restartPackage(theContext.getPackageName());
            }
            Log.d("debug", "----------------reload-----------------");
        }
    }

    /**
     * Finishes the background activities and then the main activity, so nothing is left on the
     * back stack. Then it kills the process.
     */
    public static void exitApp() {
        try {
            Log.d("debug", "exitApp");

            closeActivities();

            if (BattleAlert2.getInstance() != null)
                BattleAlert2.getInstance().finish();
        } catch (Exception e) {
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        // Runs only if killProcess returns.
        System.exit(0);
    }

    /**
     * Returns "" when decoding throws, for example on a malformed escape such as "%G1" or on null
     * input.
     */
    public static String URLDecode(String str) {
        String s = "";
        try {
            s = URLDecoder.decode(str, "utf-8");
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Uses form encoding, so "a b&c" becomes "a+b%26c". Returns "" on failure.
     */
    public static String URLEncode(String str) {
        String s = "";
        try {
            s = URLEncoder.encode(str, "utf-8");
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Cancels any existing notification with the same id first, so a reschedule replaces it
     * instead of adding a second one.
     */
    public static void sendNotify(int nId, String tickerText, String title, String message, int delay) {
        NotifyManager.cancelNotify(BattleAlert2.getInstance(), nId);
        NotifyManager.sendNotify(BattleAlert2.getInstance(), nId, tickerText, title, message, delay);
    }

    public static void cancelNotify(int nId) {
        NotifyManager.cancelNotify(BattleAlert2.getInstance(), nId);
    }

    public static void openUrl(String strUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
        // NO_HISTORY keeps the opened viewer off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        BattleAlert2.getInstance().startActivity(intent);
    }

    public static String getCountry() {
        String strCountry = Locale.getDefault().getCountry();
        log("Country is " + strCountry);
        return strCountry;
    }

    /**
     * Chinese is folded into two codes: zh with region CN gives "zh-CN", and any other zh region,
     * including none, gives "zh-TW". Other languages return the bare code, such as "en".
     */
    public static String getLanguage() {
        String strLang = Locale.getDefault().getLanguage();
        if (strLang.equals("zh")) {
            strLang = strLang + "-" + Locale.getDefault().getCountry();
            if (!strLang.equals("zh-CN"))
                strLang = "zh-TW";
        }
        log("Language is " + strLang);
        return strLang;
    }

    /**
     * Returns "" rather than null when the service gives nothing or the call throws, for example a
     * SecurityException when the permission is missing.
     */
    public static String getIMEI() {
        BattleAlert2 theActivity = BattleAlert2.getInstance();
        String ret = null;
        try {
            TelephonyManager tm = (TelephonyManager) theActivity.getSystemService(Context.TELEPHONY_SERVICE);
            ret = tm.getDeviceId();
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(ret))
            ret = "";
        return ret;
    }

    public static String getAndroidId() {
        BattleAlert2 theActivity = BattleAlert2.getInstance();
        String ret = null;
        try {
            ret = Settings.Secure.getString(theActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(ret))
            ret = "";
        return ret;
    }

    /**
     * Like the other identifier getters, it turns a missing service, missing connection info or an
     * exception into "".
     */
    public static String getMacAddress() {
        BattleAlert2 theActivity = BattleAlert2.getInstance();
        String ret = null;
        try {
            WifiManager wifiMgr = (WifiManager) theActivity.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                WifiInfo info = wifiMgr.getConnectionInfo();
                if (info != null) {
                    ret = info.getMacAddress();
                }
            }
        } catch (Exception e) {}
        if (TextUtils.isEmpty(ret))
            ret = "";
        return ret;
    }

    public static String getDeviceName() {
        String ret = Build.MODEL;
        log("DeviceName is " + ret);
        return ret;
    }

    public static String getDeviceVersion() {
        String ret = Build.VERSION.RELEASE;
        log("DeviceVersion is " + ret);
        return ret;
    }

    /**
     * Tries the value as a string first. Numeric manifest values are stored as ints, so getString
     * returns null and getInt is tried; android:value="12345" comes back as "12345". An int of 0
     * cannot be told apart from an absent key, and both yield null. Any exception, such as a
     * missing activity, yields "".
     */
    public static String getMetaData(String metaKey) {
        String value = "";
        try {
            log(metaKey);
            if (metaData == null) {
                BattleAlert2 theActivity = BattleAlert2.getInstance();
                ApplicationInfo appInfo = theActivity.getPackageManager().getApplicationInfo(theActivity.getPackageName(), PackageManager.GET_META_DATA);
                metaData = appInfo.metaData;
            }
            value = metaData.getString(metaKey);
            if (value == null) {
                int nValue = metaData.getInt(metaKey, 0);
                if (nValue != 0)
                    value = String.valueOf(nValue);
            }
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * Builds the launcher install-shortcut broadcast for the activity's own class with MAIN and
     * LAUNCHER. The "duplicate" extra set to false asks the launcher not to add a second icon.
     * Failures are swallowed.
     */
    public static void createShortCut() {
        BattleAlert2 theActivity = BattleAlert2.getInstance();
        try {
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, BattleAlert2.getInstance().getAppName());
            shortcut.putExtra("duplicate", false);
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
            shortcutIntent.setClassName(theActivity, theActivity.getClass().getName());
            shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(theActivity, BattleAlert2.getInstance().getAppIcon());
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            theActivity.sendBroadcast(shortcut);
        } catch (Exception e) {}
    }

    /**
     * Walks the running processes and asks the system to kill the background processes of each
     * non-system app. Lower importance values mean more important, so the ">=
     * IMPORTANCE_FOREGROUND" test admits every non-system process. The process name is used as the
     * package name, so a name like "pkg:remote" fails getApplicationInfo and is skipped through
     * the catch.
     */
    public static void killOtherApp() {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        Context context = BattleAlert2.getInstance();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        int nSize = processes.size();
        for (int i = 0; i < nSize; ++i) {
            try {
                String pkgName = processes.get(i).processName;
                int importance = processes.get(i).importance;
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS);
                if (importance >= RunningAppProcessInfo.IMPORTANCE_FOREGROUND && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    // 小于8没权限，不调用
                    if (sdkVersion >= Build.VERSION_CODES.FROYO) {
                        // Substring match on the process name; for example "com.foo.input.ime" is
                        // skipped.
                        if (pkgName.contains(".alipay") || pkgName.contains(".bvi") || pkgName.contains(".biv") || pkgName.contains(".elex") || pkgName.contains(".input"))
                            continue;
                        am.killBackgroundProcesses(pkgName);
                        log("kill : " + pkgName + " , " + importance);
                    }
                }
            } catch(Exception ex) {
            }
        }
    }

    /**
     * Writes to the system-wide Settings.System table. If the write is refused, the error is only
     * logged and the value is not stored.
     */
    public static void setValue(String key, String value) {
        try {
            Settings.System.putString(BattleAlert2.getInstance().getContentResolver(), key, value);
            log("[setValue] " + key + "=" + value);
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Returns null when the key is absent or the read throws.
     */
    public static String getValue(String key) {
        String value = null;
        try {
            value = Settings.System.getString(BattleAlert2.getInstance().getContentResolver(), key);
            log("[getValue] " + key + "=" + value);
        } catch (Exception e) {
            log(e);
        }
        return value;
    }

    public static boolean isWifiEnabled() {
        try {
            WifiManager wm = (WifiManager) BattleAlert2.getInstance().getSystemService(Context.WIFI_SERVICE);
            if (wm != null)
                return wm.isWifiEnabled();
        } catch (Exception e) {
            log(e);
        }
        return false;
    }

    /**
     * Returns true as soon as an active network exists; whether it is actually connected is not
     * checked.
     */
    public static boolean isConnectedToNetwork() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) BattleAlert2.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
                if (activeInfo != null)
                    return true;
            }
        } catch (Exception e) {
            log(e);
        }
        return false;
    }

    /**
     * The operator code is MCC plus MNC, so "46000" gives "SIM_46000". A null code gives
     * "SIM_TYPE_NOCARD", while an empty code gives just "SIM_".
     */
    public static String getSimType() {
        TelephonyManager phoneManager = (TelephonyManager) BattleAlert2.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            String simCode = phoneManager.getSimOperator();
            if (simCode != null)
                return "SIM_" + simCode;
        }
        return "SIM_TYPE_NOCARD";
    }

    /**
     * Returns the SSID in the form the platform reports it, or "" when there is no service or
     * connection info.
     */
    public static String getWifiApnName() {
        WifiManager wifiMgr = (WifiManager) BattleAlert2.getInstance().getSystemService(Context.WIFI_SERVICE);
        String s = "";
        if (wifiMgr != null) {
            WifiInfo info = wifiMgr.getConnectionInfo();
            if (info != null)
                s = info.getSSID();
        }
        return s;
    }

    /**
     * Returns "" if the package lookup throws.
     */
    public static String getVersionName() {
        String versionName = "";
        try {
            String pName = BattleAlert2.getInstance().getPackageName();
            PackageInfo pinfo = BattleAlert2.getInstance().getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
            versionName = pinfo.versionName;
            log("VersionName:" + versionName);
        } catch (Exception e) {
            log(e);
        }
        return versionName;
    }

    /**
     * Returns 0 if the package lookup throws.
     */
    public static int getVersionCode() {
        int versionCode = 0;
        try {
            String pName = BattleAlert2.getInstance().getPackageName();
            PackageInfo pinfo = BattleAlert2.getInstance().getPackageManager().getPackageInfo(pName, PackageManager.GET_CONFIGURATIONS);
            versionCode = pinfo.versionCode;
            log("VersionCode:" + versionCode);
        } catch (Exception e) {
            log(e);
        }
        return versionCode;
    }

    /**
     * The title falls back to the app name, and each button is added only when its label is
     * non-empty. A click reports "<code>_POSITIVE" or "<code>_NEGATIVE" to native code with code
     * 3; for example "SAVE" becomes "SAVE_POSITIVE". The exception is the positive button of
     * "APP_EXIT", which ends the app instead.
     */
    public static void showAlertDialog(String strTitle, String strMsg, String btnOK, String btnCancel, final String strDlgCode) {
        try {
            AlertDialog dlg = new AlertDialog.Builder(BattleAlert2.getInstance()).create();
            if (!TextUtils.isEmpty(strTitle))
                dlg.setTitle(strTitle);
            else
                dlg.setTitle(BattleAlert2.getInstance().getAppName());
            dlg.setIcon(R.drawable.ic_alert_tip);
            dlg.setMessage(strMsg);

            if (btnOK != null && btnOK.length() > 0) {
                dlg.setButton(DialogInterface.BUTTON_POSITIVE, btnOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ("APP_EXIT".equals(strDlgCode))
                            exitApp();
                        else if (!TextUtils.isEmpty(strDlgCode))
                            invokeC(3, strDlgCode + "_POSITIVE");
                    }
                });
            }
            if (btnCancel != null && btnCancel.length() > 0) {
                dlg.setButton(DialogInterface.BUTTON_NEGATIVE, btnCancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!TextUtils.isEmpty(strDlgCode))
                            invokeC(3, strDlgCode + "_NEGATIVE");
                    }
                });
            }
            dlg.show();
        } catch (Exception ex) {
            log("showAlertDialog is fail, " + ex.getMessage());
        }
    }

    /**
     * Passes the line number through as the service returns it, which may be null or empty.
     */
    public static String getPhoneNumber() {
        TelephonyManager telManager = (TelephonyManager) BattleAlert2.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        return telManager.getLine1Number();
    }

    public static String getMailAddress() {
        StringBuilder sb = new StringBuilder();
        Account[] accounts = AccountManager.get(BattleAlert2.getInstance()).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                sb.append(account.name);
                sb.append(";");
                Log.d("debug", "name:" + account.name + ", type:" + account.type);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a public static int field from a generated resource class; the argument to get is
     * ignored for static fields. Throws if the field is missing.
     */
    public static int getResId(Class<?> resClass, String strField) throws Exception {
        Field field = resClass.getField(strField);
        return (Integer) field.get(resClass);
    }

    public static int getResId(String strPackageName, String strType, String strField) throws Exception {
        // "$" is the binary-name separator for nested classes, so ("com.app", "drawable", "icon")
        // loads com.app.R$drawable.
        Class<?> typeRes = Class.forName(strPackageName + ".R$" + strType);
        Field field = typeRes.getField(strField);
        return (Integer) field.get(typeRes);
    }

    public static void log(String msg) {
        if (msg != null)
            Log.d("debug", msg);
    }

    public static void log(Exception e) {
        if (e != null)
            Log.e("debug", e.getMessage());
    }

    /**
     * Uses the "EU_App_Version" settings entry as a marker so a shortcut is created once per
     * version name. If "1.2" is stored and the app is "1.3", it stores "1.3" and creates the
     * shortcut. A null stored value also differs, so the first run creates one too.
     */
    public static void tryCreateShortcut() {
        try {
            String strOldVersion = getValue("EU_App_Version");
            String strAppVersion = getVersionName();
            if (!strAppVersion.equals(strOldVersion)) {
                setValue("EU_App_Version", strAppVersion);
                createShortCut();
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Matches only a process whose name equals the package name and whose importance is exactly
     * FOREGROUND.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        if (appProcesses != null) {
            for (RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    Log.d("debug", "is App In Foreground," + packageName);
                    return true;
                }
            }
        }
        Log.d("debug", "is App Not In Foreground," + packageName);
        return false;
    }

    @SuppressWarnings("unused")
    public static void downloadFile(Activity activity, String url, String userAgent, String contentDisposition, boolean privateBrowsing) {
        String fileName = URLUtil.guessFileName(
                url, null, null);
        Log.d("debug", "Downloading" + fileName);
    }

    /**
     * cc is always wrapped in a one-element array, even when it is null. The message/rfc822 type
     * narrows the chooser to mail apps.
     */
    public static Intent newEmailIntent(Context context, String address,
    String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
        intent.setType("message/rfc822");
        return intent;
    }

    public static int convertToDensityPixels(int densityPixels) {
        float scale = BattleAlert2.getInstance().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5
        // + 0.5 = 5.
        return (int) (densityPixels * scale + 0.5f);
    }

    public static String getDomainName(String url) {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return url;
        }
        String domain = uri.getHost();
        if (domain != null) {
            if (domain.startsWith("www.")) {
                domain = domain.substring(4);
            }
            return domain;
        }
        return url;
    }

    /**
     * Deletes the cache directory itself as well as its contents. Failures are swallowed.
     */
    public static void trimCache() {
        try {
            File dir = BattleAlert2.getInstance().getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    public static boolean deleteDir(String dirPath) {
        return deleteDir(new File(dirPath));
    }

    /**
     * Deletes depth first and stops at the first failure, which can leave a partly deleted tree. A
     * plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String child : children) {
                boolean success = deleteDir(new File(dir, child));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir != null && dir.delete();
    }
    
    /**
     * Scans build.prop line by line and keeps whole matching lines. The indexOf > 0 test requires
     * a prefix before the key, as in "ro.product.model=". A later matching line overwrites an
     * earlier one, and any exception resets all three fields to null.
     */
    public static void checkSys() {
        String encoding = "ASCII";
        File file = new File("/system/build.prop");
        try {
            if (file.isFile() && file.exists()) {
                InputStreamReader reader = new InputStreamReader(new FileInputStream(file), encoding);
                BufferedReader bufferedReader = new BufferedReader(reader);
                String lineTxt = null;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    if (lineTxt.indexOf(".product.model=") > 0)
                        sysMODEL = lineTxt;
                    else if (lineTxt.indexOf(".build.fingerprint=") > 0)
                        sysFINGERPRINT = lineTxt;
                    else if (lineTxt.indexOf(".product.name=") > 0)
                        sysPRODUCT = lineTxt;
                }
                bufferedReader.close();
            }
        } catch (Exception e) {
            sysMODEL = null;
            sysPRODUCT = null;
            sysFINGERPRINT = null;
        }
    }

}
