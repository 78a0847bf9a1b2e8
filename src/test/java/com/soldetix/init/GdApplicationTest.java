/*
 * Robolectric creates the app's GdApplication from the test manifest, so its start-up has run
 * before the test starts. By then GdInit's static fields hold the meta-data values, AppLog is
 * configured and CrashCatchHandler is the default uncaught handler. The second half checks that
 * the handler passes a crash on to the handler that was the default when init ran.
 */
package com.soldetix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.applog.AppLog;
import com.soldetix.init.utils.CrashCatchHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GdApplicationTest {

    @Test
    public void startReadsMetaDataSetsCrashHandlerAndStartsReporting() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GdApplication);
        assertEquals(1001, GdInit.topGameId);
        assertEquals(101, GdInit.gameId);
        assertEquals(1, GdInit.channelId);
        assertEquals("gd", GdInit.channelName);
        assertEquals("https://sdk.portal.example/privacy.html", GdInit.privacyPrivacypolicy);
        assertEquals(2, GdInit.showPrivacyList.split("@@@@").length);
        assertEquals("164880", AppLog.config.appId);
        assertEquals("gd_channel", AppLog.config.channel);

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashCatchHandler);
        final Throwable[] seen = new Throwable[1];
        // A recording handler is installed before init, so CrashCatchHandler takes it as the
        // handler to pass crashes to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> seen[0] = e);
        try {
            CrashCatchHandler.getInstance().init(RuntimeEnvironment.getApplication());
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, seen[0]);
        } finally {
            // Restores the handler that was in place before the check.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
