/*
 * Walks the GdChannel entry points that the game calls and checks that each reaches Dysdk.
 * activityCreate runs init, after which the test waits for a non-zero status. gameLogin keeps the
 * listener in CallbackHolder, gamePurchase keeps the pay info and opens the pay fragment, and
 * gameLog posts to the server. gameShowFcm opens its fragment and relays a result through
 * FcmListenerHolder, and both logouts end the session. One activity and one server carry through
 * every step in order, because the later steps need the login.
 */
package com.soldetix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.modle.DysdkReportingLogBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.SdkStub;
import unnamed.CallbackHolder;
import unnamed.FcmListenerHolder;

@RunWith(RobolectricTestRunner.class)
public class GdChannelTest {

    @Test
    public void forwardsGameCallsToDysdk() {
        SdkServer server = SdkStub.server();
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        GdChannel.activityCreate(activity);
        SdkStub.await(() -> Dy.status != 0);
        assertEquals("dysdk", Dy.gameName);
        assertEquals(1001, Dy.tgId);

        DysdkCallbackListener login = res -> { };
        GdChannel.gameLogin(activity, login);
        assertSame(login, CallbackHolder.listener);
        SdkStub.login(activity, "player1", "pass123");

        DysdkPayInfoBean pay = new DysdkPayInfoBean();
        pay.SetAmount(600);
        GdChannel.gamePurchase(activity, pay);
        assertSame(pay, Dy.payInfo);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dysdk_pay_fragment"));

        DysdkReportingLogBean log = new DysdkReportingLogBean();
        log.setType(1);
        log.setServerId("s1");
        log.setPlayerId("r1");
        log.setPlayerName("hero");
        log.setData("{\"level\":1}");
        GdChannel.gameLog(activity, log);
        SdkStub.await(() -> !server.gameLogs.isEmpty());
        assertEquals("r1", server.gameLogs.get(0).get("player_id"));

        final int[] fcm = {-1};
        GdChannel.gameShowFcm(activity, code -> fcm[0] = code);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("dysdk_fcm_fragment"));
        // Calling the held listener with code 0 must pass 0 to the game's callback.
        FcmListenerHolder.listener.onResult(0, "", "");
        assertEquals(0, fcm[0]);

        final boolean[] out = {false};
        GdChannel.gameLogout(activity, () -> out[0] = true);
        SdkStub.await(() -> out[0]);
        assertEquals(2, Dy.status);

        // the game's own logout button: the outcome goes to the listener set with setAppLogoutListener
        final boolean[] appOut = {false};
        // For appLogout the outcome goes to this listener, and it is awaited after the session is
        // ended.
        GdChannel.setAppLogoutListener(activity, () -> appOut[0] = true);
        SdkStub.login(activity, "player1", "pass123");
        assertEquals(1, server.sessions.size());
        GdChannel.appLogout(activity);
        SdkStub.await(() -> appOut[0]);
        assertTrue(server.sessions.isEmpty());

        // A denied result for request 85 turns off useAccountStore, so accounts are kept in the
        // database.
        GdChannel.onRequestPermissionsResult(activity, 85,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertFalse(Dy.useAccountStore);
    }
}
