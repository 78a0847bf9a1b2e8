/*
 * Checks that an event listed in the init reply can be opened by its URL. The stub server's events
 * JSON is returned by init, and showEvent then adds the web view fragment with that entry's URL,
 * width and height as arguments.
 */
package com.galdario.dysdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class DyEventsTest {

    @Test
    public void theShareItemOpensTheEventTheInitReplyListed() {
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        SdkStub.server().events = "[{\"event_url\":\"https://act.games.example/share\",\"web_width\":320,\"web_height\":240}]";
        assertEquals(0, SdkStub.initSdk(activity).getCode());

        Dy.showEvent("https://act.games.example/share");
        activity.getFragmentManager().executePendingTransactions();
        Bundle args = activity.getFragmentManager().findFragmentByTag("dysdk_webview_fragment").getArguments();
        assertEquals("https://act.games.example/share 320 240",
                args.getString("webUrl") + " " + args.getInt("webWidth") + " " + args.getInt("webHeight"));
    }
}
