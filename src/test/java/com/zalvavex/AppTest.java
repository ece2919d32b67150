package com.zalvavex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalvavex.ext.DeviceHelper;
import com.zalvavex.ram2.BattleAlert2;

import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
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
            nativeEvents.add(Thread.currentThread().getName() + " " + nCode + ":" + param);
        }
    }

    @Before
    public void startApp() {
        nativeEvents.clear();
        exited = false;
        // Kept for the whole run: the download thread may exit after its test has ended.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement caller : new Throwable().getStackTrace())
                    if (caller.getClassName().equals(DeviceHelper.class.getName())) {
                        exited = true;
                        throw new SecurityException("exit trapped");
                    }
            }
        });
        activity = Robolectric.buildActivity(BattleAlert2.class).setup().get();
    }

    /** Runs what the main looper holds; an exit that it traps ends the run. */
    public static void idleMain() {
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException trapped) {
        }
    }

    /** Waits until the GL thread has run every event queued so far. */
    public static void drainGl() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** Runs the main looper until cond holds, for ten seconds at most. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            idleMain();
        }
        assertTrue(cond.getAsBoolean());
    }
}
