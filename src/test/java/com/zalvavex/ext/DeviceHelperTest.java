/*
 * Robolectric tests of DeviceHelper's static helpers, run against the BattleAlert2 that AppTest
 * starts. Native callbacks are observed through AppTest.nativeEvents, where each entry is the
 * calling thread's name then "code:param", and exits through the trapped System.exit flag. The
 * other tests check intents, dialogs, preferences, resources and files through Robolectric shadows
 * of system services.
 */
package com.zalvavex.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.zalvavex.AppTest;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class DeviceHelperTest extends AppTest {
    @Test
    public void invokeCRunsNativeOnGlThreadAndDropsWithoutView() throws Exception {
        // A null or absent param must reach native code as "", not "null", and every call must run
        // on the GL thread.
        DeviceHelper.invokeC(5, null);
        DeviceHelper.invokeC(6, "x");
        DeviceHelper.invokeC(7);
        // invokeC only queues work, so the GL thread has to be drained before the list is read.
        drainGl();
        assertEquals(Arrays.asList("GLThread 5:", "GLThread 6:x", "GLThread 7:"), nativeEvents);

        Cocos2dxGLSurfaceView view = Cocos2dxGLSurfaceView.getInstance();
        // With no view instance, invokeC must drop the call; the view is put back before draining,
        // so the drain itself still works and the count stays at 3.
        ReflectionHelpers.setStaticField(Cocos2dxGLSurfaceView.class, "instance", null);
        DeviceHelper.invokeC(8, "dropped");
        ReflectionHelpers.setStaticField(Cocos2dxGLSurfaceView.class, "instance", view);
        drainGl();
        assertEquals(3, nativeEvents.size());
    }

    @Test
    public void invokeSendsCountedBundleToHandler() {
        List<String> got = new ArrayList<>();
        // The recording handler rebuilds the "count" and "msg1".."msgN" layout, so each expected
        // string shows how many arguments invoke packed, from zero up to five.
        BattleAlert2.theMsgHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                Bundle data = (Bundle) msg.obj;
                String text = msg.what + ":";
                for (int i = 1; data != null && i <= data.getInt("count"); i++)
                    text += data.getString("msg" + i);
                got.add(text);
            }
        };
        DeviceHelper.invoke(9);
        DeviceHelper.invoke(9, "a");
        DeviceHelper.invoke(9, "a", "b");
        DeviceHelper.invoke(9, "a", "b", "c");
        DeviceHelper.invoke(9, "a", "b", "c", "d");
        DeviceHelper.invoke(9, "a", "b", "c", "d", "e");
        // invoke posts to the main looper, so nothing is recorded until it is idled.
        idleMain();
        assertEquals(Arrays.asList("9:", "9:a", "9:ab", "9:abc", "9:abcd", "9:abcde"), got);

        // With no handler set, invoke must not throw; nothing else is checked.
        BattleAlert2.theMsgHandler = null;
        DeviceHelper.invoke(9, "dropped");
        DeviceHelper.invoke(9);
    }

    /**
     * The looper is idled after the click because the button's work is posted; an exit trapped
     * there is swallowed by idleMain and shows only in the exited flag.
     */
    private AlertDialog click(String title, String ok, String cancel, String code, int button) {
        DeviceHelper.showAlertDialog(title, "msg", ok, cancel, code);
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(button).performClick();
        idleMain();
        return dlg;
    }

    @Test
    public void alertDialogButtonsSendCodesToNative() throws Exception {
        // An empty title falls back to the app label, and an empty cancel label hides the negative
        // button.
        AlertDialog dlg = click("", "OK", "", "BUY", DialogInterface.BUTTON_POSITIVE);
        assertEquals("BattleAlert2", shadowOf(dlg).getTitle().toString());
        assertEquals(View.GONE, dlg.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dlg = click("Title", "OK", "No", "BUY", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Title", shadowOf(dlg).getTitle().toString());
        assertFalse(dlg.isShowing());
        // An empty code sends nothing to native, so only the two BUY clicks appear, as code 3 with
        // "_POSITIVE" or "_NEGATIVE" appended.
        click("", "OK", "No", "", DialogInterface.BUTTON_POSITIVE);
        click("", "OK", "No", "", DialogInterface.BUTTON_NEGATIVE);
        drainGl();
        assertEquals(Arrays.asList("GLThread 3:BUY_POSITIVE", "GLThread 3:BUY_NEGATIVE"), nativeEvents);
        assertFalse(exited);

        // The APP_EXIT code makes the positive button call System.exit, which the AppTest security
        // manager traps.
        click("", "Quit", "", "APP_EXIT", DialogInterface.BUTTON_POSITIVE);
        assertTrue(exited);
    }

    @Test
    public void restartLaunchesNewTaskAndExitFinishes() {
        // Restart must start BattleAlert2 with exactly NEW_TASK and CLEAR_TASK set and then kill
        // its own process.
        DeviceHelper.restart();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(BattleAlert2.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, launch.getFlags());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Called directly rather than through the looper, the trapped exit surfaces here as a
        // SecurityException.
        try {
            DeviceHelper.exitApp();
        } catch (SecurityException trapped) {
        }
        assertTrue(exited);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void urlTextAndDomain() {
        // The encoding is form style, with a space as "+", and uses UTF-8 for the non-ASCII
        // character; a malformed escape decodes to "", and null encodes to "".
        assertEquals("a+b%26%E4%B8%AD", DeviceHelper.URLEncode("a b&中"));
        assertEquals("a b&中", DeviceHelper.URLDecode("a+b%26%E4%B8%AD"));
        assertEquals("", DeviceHelper.URLDecode("%zz"));
        assertEquals("", DeviceHelper.URLEncode(null));
        assertEquals("example.com", DeviceHelper.getDomainName("http://www.example.com/a"));
        assertEquals("cdn.example.com", DeviceHelper.getDomainName("https://cdn.example.com"));
        assertEquals("/no/host", DeviceHelper.getDomainName("/no/host"));
        assertEquals("bad url", DeviceHelper.getDomainName("bad url"));
    }

    @Test
    public void sendNotifyReplacesAndCancelRemoves() {
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        // Two sends with id 7 must leave one alarm, carrying the second message, because both map
        // to one PendingIntent.
        DeviceHelper.sendNotify(7, "tick", "title", "first", 60);
        DeviceHelper.sendNotify(7, "tick", "title", "second", 60);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Intent fire = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("second", fire.getStringExtra("message"));
        assertEquals(7, fire.getIntExtra("id", 0));
        DeviceHelper.cancelNotify(7);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void outsideAppIntents() {
        DeviceHelper.openUrl("http://127.0.0.1/x");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/x", view.getDataString());
        // The browser intent is started with NO_HISTORY set.
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        Intent mail = DeviceHelper.newEmailIntent(activity, "a@b.c", "subj", "body", "cc@b.c");
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "a@b.c" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] { "cc@b.c" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void languageSplitsChineseByRegion() {
        // Chinese is split by region: CN gives zh-CN and HK gives zh-TW, while other languages
        // give only the language code. The default locale is left as set.
        Locale.setDefault(Locale.CHINA);
        assertEquals("zh-CN", DeviceHelper.getLanguage());
        assertEquals("CN", DeviceHelper.getCountry());
        Locale.setDefault(new Locale("zh", "HK"));
        assertEquals("zh-TW", DeviceHelper.getLanguage());
        Locale.setDefault(Locale.FRANCE);
        assertEquals("fr", DeviceHelper.getLanguage());
    }

    @Test
    public void deviceIdentity() {
        TelephonyManager phone = activity.getSystemService(TelephonyManager.class);
        // Without a device id the IMEI reads as "", not null.
        assertEquals("", DeviceHelper.getIMEI());
        shadowOf(phone).setDeviceId("355000");
        shadowOf(phone).setLine1Number("5551234");
        shadowOf(phone).setSimOperator("46000");
        assertEquals("355000", DeviceHelper.getIMEI());
        assertEquals("5551234", DeviceHelper.getPhoneNumber());
        // The SIM operator code is returned with "SIM_" in front.
        assertEquals("SIM_46000", DeviceHelper.getSimType());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", DeviceHelper.getAndroidId());

        WifiManager wifi = activity.getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("00:11:22:33:44:55");
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("00:11:22:33:44:55", DeviceHelper.getMacAddress());
        // The SSID comes back with the quotes that WifiInfo puts around it.
        assertEquals("\"home\"", DeviceHelper.getWifiApnName());
        // A null MAC address is turned into "".
        shadowOf(info).setMacAddress(null);
        assertEquals("", DeviceHelper.getMacAddress());

        ShadowBuild.setModel("Phone X");
        ShadowBuild.setVersionRelease("4.4");
        assertEquals("Phone X", DeviceHelper.getDeviceName());
        assertEquals("4.4", DeviceHelper.getDeviceVersion());

        AccountManager accounts = AccountManager.get(activity);
        shadowOf(accounts).addAccount(new Account("me@example.com", "mail"));
        shadowOf(accounts).addAccount(new Account("nickname", "game"));
        shadowOf(accounts).addAccount(new Account("you@example.org", "mail"));
        // Only the two address-shaped accounts are joined, each followed by ";", in the order they
        // were added; the "game" account is left out.
        assertEquals("me@example.com;you@example.org;", DeviceHelper.getMailAddress());
    }

    @Test
    public void networkState() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        assertTrue(DeviceHelper.isWifiEnabled());
        wifi.setWifiEnabled(false);
        assertFalse(DeviceHelper.isWifiEnabled());

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        // Any active network counts as connected, even one marked DISCONNECTED; only a null active
        // network gives false.
        assertTrue(DeviceHelper.isConnectedToNetwork());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DeviceHelper.isConnectedToNetwork());
    }

    @Test
    public void manifestValues() {
        // These values come from the test manifest's meta-data and version fields.
        assertEquals("uc", DeviceHelper.getMetaData("channel"));
        assertNull(DeviceHelper.getMetaData("missing"));
        assertEquals("1.0", DeviceHelper.getVersionName());
        assertEquals(1, DeviceHelper.getVersionCode());
    }

    @Test
    public void settingsAndShortcutOncePerVersion() {
        DeviceHelper.setValue("key", "value");
        assertEquals("value", DeviceHelper.getValue("key"));
        assertNull(DeviceHelper.getValue("absent"));

        // The second call sends nothing, because the first stores the current version name under
        // "EU_App_Version" and a shortcut is made only once per version.
        DeviceHelper.tryCreateShortcut();
        DeviceHelper.tryCreateShortcut();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("BattleAlert2", sent.get(0).getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("1.0", DeviceHelper.getValue("EU_App_Version"));
    }

    /**
     * Builds a process entry with the given name and importance.
     */
    private static RunningAppProcessInfo process(String name, int importance) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(name, 1, null);
        info.importance = importance;
        return info;
    }

    /**
     * Registers a package with the given application flags so it can be found as installed, system
     * or not.
     */
    private void install(String name, int flags) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        pkg.applicationInfo.flags = flags;
        shadowOf(activity.getPackageManager()).installPackage(pkg);
    }

    @Test
    public void runningProcesses() {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        install("com.other.game", 0);
        install("com.vendor.input", 0);
        install("com.android.phone", ApplicationInfo.FLAG_SYSTEM);
        shadowOf(am).setProcesses(Arrays.asList(
                process("not.installed", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.other.game", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.vendor.input", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.android.phone", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.zalvavex.ram2:push", RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        // getBackgroundPackage reports only the last package killed, so com.other.game means none
        // of the later entries was passed on: the input package, the system app and the app's own
        // ":push" process.
        DeviceHelper.killOtherApp();
        assertEquals("com.other.game", shadowOf(am).getBackgroundPackage());
        // The foreground entry is "com.zalvavex.ram2:push", which is not the app's own package
        // name, so it does not count.
        assertFalse(DeviceHelper.isAppInForeground(activity));

        shadowOf(am).setProcesses(Arrays.asList(process("com.zalvavex.ram2", RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        assertTrue(DeviceHelper.isAppInForeground(activity));
    }

    @Test
    public void resourceIdsByNameAgreeWithUcBuild() throws Exception {
        assertEquals(R.drawable.ic_launcher, DeviceHelper.getResId(R.drawable.class, "ic_launcher"));
        // Every field of every R inner class must resolve to the same id when looked up under the
        // "com.zalvavex.ram2.uc" package name.
        for (Class<?> type : R.class.getClasses())
            for (Field field : type.getFields())
                assertEquals(field.getInt(null), DeviceHelper.getResId("com.zalvavex.ram2.uc", type.getSimpleName(), field.getName()));
        // A missing field or class raises the reflection exception rather than returning a
        // default.
        assertThrows(NoSuchFieldException.class, () -> DeviceHelper.getResId(R.string.class, "nothing"));
        assertThrows(ClassNotFoundException.class, () -> DeviceHelper.getResId("com.zalvavex.ram2", "nothing", "x"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void densityPixelsRoundToNearest() {
        // At hdpi, density 1.5 turns 3 into 4.5, which must round up to 5, not be truncated to 4.
        assertEquals(5, DeviceHelper.convertToDensityPixels(3));
    }

    @Test
    public void filesAreDeleted() throws Exception {
        File cache = activity.getCacheDir();
        new File(cache, "sub").mkdirs();
        assertTrue(new File(cache, "sub/f").createNewFile());
        // trimCache deletes the cache directory itself, with its subfolders and files.
        DeviceHelper.trimCache();
        assertFalse(cache.exists());

        File dir = new File(activity.getFilesDir(), "dir");
        File kept = new File(dir, "kept");
        kept.mkdirs();
        // The overridden list reports a child, "gone", that does not exist, so deleting it fails.
        File listed = new File(dir.getPath()) {
            @Override
            public String[] list() {
                return new String[] { "gone", "kept" };
            }
        };
        // Deletion must stop at that first failed child: false comes back and the empty "kept"
        // directory is never removed.
        assertFalse(DeviceHelper.deleteDir(listed));
        assertTrue(kept.exists());
        File plain = new File(activity.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        // Given a path to a plain file, deleteDir deletes the file and returns true.
        assertTrue(DeviceHelper.deleteDir(plain.getPath()));
        assertFalse(plain.exists());
    }

    @Test
    public void downloadFileAndLogWriteDebugLog() {
        // downloadFile's last debug line is "Downloading" joined to the file name with no space.
        DeviceHelper.downloadFile(activity, "http://127.0.0.1/files/game.apk", null, null, false);
        int logged = ShadowLog.getLogsForTag("debug").size();
        // log(null) must write nothing; only "note" adds a line.
        DeviceHelper.log((String) null);
        DeviceHelper.log("note");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("debug");
        assertEquals("Downloadinggame.apk", logs.get(logged - 1).msg);
        assertEquals(logged + 1, logs.size());
        assertEquals("note", logs.get(logged).msg);
    }
}
