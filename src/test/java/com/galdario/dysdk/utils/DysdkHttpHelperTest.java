/*
 * Checks how DysdkHttpHelper builds requests and routes replies, using the stub server. The first
 * test puts channel data in preferences, runs init and reads back the form fields the server
 * received, then confirms that the login reply's cookie is sent with the next request. The second
 * posts two requests together and checks that each listener gets its own reply. It then points the
 * helper at a socket that accepts but never answers, checks the call fails with code 2, and checks
 * that a later request is still answered.
 */
package com.galdario.dysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.modle.DysdkHttpBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class DysdkHttpHelperTest {

    @Test
    public void postsThePrefixWithChannelDataAndSendsTheSessionCookieBack() {
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        // Robolectric reads no test assets: what getChannelData keeps from an asset named channel_7_8_9
        activity.getSharedPreferences("GdsdkLoginInfo", 0).edit().putString("my_channel_data_1001", "7_8_9").apply();
        assertEquals(0, SdkStub.initSdk(activity).getCode());

        SdkServer server = SdkStub.server();
        SdkServer.Request init = server.last("init");
        Map<String, String> p = init.params;
        assertEquals("101 1001 7 8 9 1", p.get("game_id") + " " + p.get("tgid") + " " + p.get("channel_id") + " "
                + p.get("tcid") + " " + p.get("aid") + " " + p.get("first"));
        assertEquals(Dy.info.getAndroidId(), p.get("android_id"));
        assertEquals("1", p.get("sdk_type"));
        // Init is sent before any session exists, so it carries no cookie.
        assertNull(init.cookie);

        // the login reply's session cookie goes back with the next request (the activity query)
        assertEquals(0, SdkStub.login(activity, "alice", "pw").getCode());
        SdkStub.await(() -> server.last("activity") != null);
        assertEquals("alice", server.sessions.get(server.last("activity").cookie));
    }

    @Test
    public void eachReplyReachesItsOwnListenerAndAStalledOneTimesOut() throws Exception {
        SdkStub.reset();
        SdkStub.initSdk(SdkStub.activity());
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        DysdkHttpHelper.getInstance().post("get", "&type=none", b -> first.add(b.getReturnData()));
        DysdkHttpHelper.getInstance().post("gamelog", "&type=9", b -> second.add(b.getReturnData()));
        SdkStub.await(() -> first.size() + second.size() == 2);
        assertTrue(first.get(0).contains("参数错误"));
        assertEquals("{\"code\":1,\"result\":\"ok\"}", second.get(0));

        // a server that takes the request and never answers: the reply fails, and the next request is answered
        String port = System.getProperty("sdkstub.port");
        final DysdkHttpBean[] stalled = new DysdkHttpBean[1];
        // Port 0 picks a free loopback port; the socket accepts but never reads or writes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("sdkstub.port", String.valueOf(silent.getLocalPort()));
            DysdkHttpHelper.getInstance().post("get", "&type=none", b -> stalled[0] = b);
            try (Socket taken = silent.accept()) {
                // The port is restored as soon as the connection is taken, so only the stalled
                // request goes to the silent socket.
                System.setProperty("sdkstub.port", port);
                // Polls for up to 30 seconds, idling the main looper so the failure callback can
                // run. The accepted socket stays open meanwhile, so the request stalls instead of
                // failing on close.
                for (long end = System.currentTimeMillis() + 30000; stalled[0] == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
                    ShadowLooper.idleMainLooper();
                }
            }
        } finally {
            System.setProperty("sdkstub.port", port);
        }
        // Code 2 is the failed reply; the fresh post after it must still reach its listener.
        assertEquals(2, stalled[0].getCode());
        second.clear();
        DysdkHttpHelper.getInstance().post("gamelog", "&type=9", b -> second.add(b.getReturnData()));
        SdkStub.await(() -> !second.isEmpty());
    }
}
