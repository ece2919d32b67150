/*
 * Tests the notification receivers: an alarm set by NotifyManager either shows a notification
 * titled with the app label or, for an "install" ticker, starts the package installer. Parse push
 * broadcasts collect into one inbox notification, and a connectivity change with no active network
 * shows a toast only while BattleAlert2 has an instance.
 */
package com.zalvavex.ext.notify;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalvavex.AppTest;
import com.zalvavex.ram2.BattleAlert2;
import com.zalvavex.ram2.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class NotifyReceiversTest extends AppTest {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void managers() {
        alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    /**
     * Fires the earliest scheduled alarm, then idles the main looper so the receiver runs.
     */
    private void fireAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idleMain();
    }

    @Test
    public void alarmShowsNotificationTitledWithAppLabel() {
        NotifyManager.sendNotify(activity, 5, "tick", "title", "hello", 30);
        assertTrue(activity.getSharedPreferences("NotifyManager", 0).contains("5"));
        fireAlarm();
        // Firing the alarm removes the stored message for id 5.
        assertFalse(activity.getSharedPreferences("NotifyManager", 0).contains("5"));
        Notification shown = notifications.getNotification(5);
        // The title shown is the app label, not the "title" argument.
        assertEquals("BattleAlert2", shadowOf(shown).getContentTitle());
        assertEquals("hello", shadowOf(shown).getContentText());
        assertEquals(BattleAlert2.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void installAlarmStartsPackageInstallerOnExistingFile() throws Exception {
        File apk = new File(activity.getFilesDir(), "BattleAlert.apk");
        NotifyManager.sendNotify(activity, 1, "install", "apk", apk.toString(), 1);
        fireAlarm();
        // With no file at the path, the install alarm starts nothing.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        assertTrue(apk.createNewFile());
        NotifyManager.sendNotify(activity, 1, "install", "apk", apk.toString(), 1);
        fireAlarm();
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file://" + apk, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(0, notifications.size());
    }

    private void push(String data) {
        // Uses the action and extra key that Parse push delivers.
        activity.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
        idleMain();
    }

    @Test
    public void pushMessagesCollectInInboxNotification() {
        // An empty "msg" and a body that is not JSON both post nothing.
        push("{\"msg\": \"\"}");
        push("not json");
        assertEquals(0, notifications.size());

        push("{\"msg\": \"first\"}");
        push("{\"msg\": \"second\"}");
        Notification inbox = notifications.getNotification(ParseCustomReceiver.NOTIFICATION_ID);
        // number counts the messages, the content text is the latest, and the inbox lines keep
        // arrival order.
        assertEquals(2, inbox.number);
        assertEquals("second", shadowOf(inbox).getContentText());
        assertEquals(Arrays.asList("first", "second"),
                Arrays.asList(inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).stream().map(Object::toString).toList());
    }

    /**
     * Resets toasts, sets the active network and a disconnected mobile network, then broadcasts
     * the change and runs the receiver.
     */
    private void connectivityChange(NetworkInfo active) {
        ShadowToast.reset();
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(active);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMain();
    }

    @Test
    public void lostNetworkShowsToastWhileGameRuns() {
        connectivityChange(null);
        assertEquals(activity.getString(R.string.network_fail), ShadowToast.getTextOfLatestToast());

        connectivityChange(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals(0, ShadowToast.shownToastCount());

        // With BattleAlert2's instance cleared, losing the network shows no toast.
        ReflectionHelpers.setStaticField(BattleAlert2.class, "instance", null);
        connectivityChange(null);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
