/*
 * Tests that the activity from AppTest is what BattleAlert2.getInstance returns, with a message
 * handler and GL view in place, and that an alert-dialog message sent through DeviceHelper ends
 * with a dialog showing.
 */
package com.zalvavex.ram2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.zalvavex.AppTest;
import com.zalvavex.ext.DeviceHelper;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BattleAlert2Test extends AppTest {
    @Test
    public void startsWithHandlerAndGlView() {
        assertSame(activity, BattleAlert2.getInstance());
        assertNotNull(BattleAlert2.theMsgHandler);
        assertNotNull(Cocos2dxGLSurfaceView.getInstance());
        assertEquals("BattleAlert2", activity.getAppName());
    }

    @Test
    public void alertCodeShowsDialog() {
        DeviceHelper.invoke(BattleAlert2.MSG_SHOW_ALERT_DIALOG, "T", "M", "OK", "", "BUY");
        // The check below expects the latest dialog to carry "M" from the previous call, so this
        // one-argument call must not replace it.
        DeviceHelper.invoke(BattleAlert2.MSG_SHOW_ALERT_DIALOG, "only one");
        idleMain();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dlg.isShowing());
        assertEquals("M", shadowOf(dlg).getMessage().toString());
    }
}
