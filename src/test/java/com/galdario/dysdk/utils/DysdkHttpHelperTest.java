package com.galdario.dysdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.galdario.dysdk.Dy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertNull(init.cookie);

        // the login reply's session cookie goes back with the next request (the activity query)
        assertEquals(0, SdkStub.login(activity, "alice", "pw").getCode());
        SdkStub.await(() -> server.last("activity") != null);
        assertEquals("alice", server.sessions.get(server.last("activity").cookie));
    }
}
