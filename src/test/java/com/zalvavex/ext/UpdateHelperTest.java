/*
 * Tests the APK update flow from DeviceHelper.invoke(MSG_UPDATE_APK, url) through BattleAlert2's
 * handler to the UpdateHelper dialog. A local HttpServer serves /game.apk in two halves and holds
 * the second half on a latch, so progress can be checked at exactly 50%; every other path gets
 * 404. The tests then check the dialog, the ongoing notification, the saved file, the install
 * alarm and the exit, plus the fallbacks that open the browser.
 */
package com.zalvavex.ext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalvavex.AppTest;
import com.zalvavex.ext.notify.MyIntentService;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;

public class UpdateHelperTest extends AppTest {
    /**
     * 40000 bytes, sent as two halves of 20000, show as 0.02 MB / 0.04 MB at two decimals.
     */
    private static final int SIZE = 40000;
    /**
     * Holds back the second half of the body until a test counts it down.
     */
    private final CountDownLatch half = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ShadowNotificationManager notifications;

    @Before
    public void serveApk() throws Exception {
        // Port 0 takes any free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/game.apk")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // Declaring the full length lets the client work out percent progress before all bytes
            // arrive.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                half.await();
                out.write(new byte[SIZE / 2]);
            } catch (InterruptedException e) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stopServer() throws InterruptedException {
        // The latch is released first so a server handler still waiting can finish. Download
        // threads, matched by class name, are joined for up to 5 seconds each so they don't run
        // into the next test.
        half.countDown();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().endsWith("downloadApkThread"))
                thread.join(5000);
        server.stop(0);
    }

    /**
     * The dialog appears only after the handler's message runs on the main looper, hence the wait.
     */
    private AlertDialog startUpdate(String url) throws Exception {
        DeviceHelper.invoke(BattleAlert2.MSG_UPDATE_APK, url);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * A failed update must open the URL in a browser view and leave no update notification behind.
     */
    private void awaitBrowser(String url) throws Exception {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
        assertNull(notifications.getNotification(UpdateHelper.NOTIFICATION_ID));
    }

    @Test
    public void downloadsShowsProgressSchedulesInstallAndExits() throws Exception {
        AlertDialog dlg = startUpdate(base + "game.apk");
        ProgressBar bar = dlg.findViewById(R.id.update_progress);
        // After the first 20000 of 40000 bytes, progress must stop at exactly 50.
        await(() -> bar.getProgress() == 50);
        assertEquals("50%, 0.02 MB / 0.04 MB", ((TextView) dlg.findViewById(R.id.downloadInfoContent)).getText());
        Notification ongoing = notifications.getNotification(UpdateHelper.NOTIFICATION_ID);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        TextView text = ongoing.contentView.apply(activity, null).findViewById(R.id.update_notification_progresstext);
        assertEquals("更新进度: 50%", text.getText().toString());

        half.countDown();
        // Once the rest arrives, the update ends by exiting, which the AppTest security manager
        // traps.
        await(() -> exited);
        File apk = new File(Environment.getExternalStorageDirectory(), "download/BattleAlert.apk");
        assertEquals(SIZE, apk.length());
        assertEquals(100, bar.getProgress());
        assertFalse(dlg.isShowing());
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        // The install alarm must fire about one second ahead, within 500 ms either way.
        assertEquals(1000, alarm.triggerAtTime - ShadowSystem.currentTimeMillis(), 500);
        Intent install = shadowOf(alarm.operation).getSavedIntent();
        // The "install" ticker, with the APK path as message, is what makes the alarm receiver
        // start the installer.
        assertEquals("install", install.getStringExtra("tickerText"));
        assertEquals(apk.toString(), install.getStringExtra("message"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void failedAnswerOrMissingStorageOpensBrowser() throws Exception {
        // A 404 answer falls back to the browser, and so does removed external storage.
        startUpdate(base + "missing.apk");
        awaitBrowser(base + "missing.apk");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        startUpdate(base + "game.apk");
        awaitBrowser(base + "game.apk");
    }

    @Test
    public void failingConnectionIsRetriedThreeTimesThenOpensBrowser() throws Exception {
        // A connection that fails with no message, as a dropped network does, on every try.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("failing") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new HttpURLConnection(url) {
                    @Override
                    public void connect() throws IOException {
                        // ConnectException with no message stands in for a dropped network on
                        // every attempt.
                        throw new ConnectException();
                    }

                    @Override
                    public void disconnect() {
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }
                };
            }
        });
        startUpdate("failing://127.0.0.1/game.apk");
        awaitBrowser("failing://127.0.0.1/game.apk");
        // Four attempt lines mean the first try plus three retries before giving up.
        assertEquals(4, ShadowLog.getLogsForTag("debug").stream().filter(log -> log.msg.equals("try.Download.Thread")).count());
    }

    @Test
    public void notificationTapBringsGameBackAndCancelButtonExits() throws Exception {
        AlertDialog dlg = startUpdate(base + "game.apk");
        await(() -> notifications.getNotification(UpdateHelper.NOTIFICATION_ID) != null);
        // Tapping the notification sends MyIntentService an intent that brings the game's launch
        // activity to the front in a new task.
        Intent tap = shadowOf(notifications.getNotification(UpdateHelper.NOTIFICATION_ID).contentIntent).getSavedIntent();
        Robolectric.buildIntentService(MyIntentService.class, tap).create().handleIntent();
        Intent front = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(BattleAlert2.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The dialog's cancel button must exit and remove the update notification.
        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertTrue(exited);
        assertNull(notifications.getNotification(UpdateHelper.NOTIFICATION_ID));
    }
}
