package com.zalvavex;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ram2.BattleAlert2;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Starts BattleAlert2 as the app does; stands in for RealInvokeC and traps System.exit. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalvavex.ext", shadows = AppTest.ShadowNative.class)
public abstract class AppTest {
    public static final List<String> nativeEvents = new CopyOnWriteArrayList<>();
    public static volatile boolean exited;
    protected BattleAlert2 activity;

    @Implements(DeviceHelper.class)
    public static class ShadowNative {
        @Implementation
        protected static void RealInvokeC(int nCode, String param) {
            nativeEvents.add(nCode + ":" + param);
        }
    }

    @Before
    public void startApp() {
        nativeEvents.clear();
        exited = false;
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exited = true;
                throw new SecurityException("exit trapped");
            }
        });
        activity = Robolectric.buildActivity(BattleAlert2.class).setup().get();
    }

    @After
    public void releaseExit() {
        System.setSecurityManager(null);
    }
}
