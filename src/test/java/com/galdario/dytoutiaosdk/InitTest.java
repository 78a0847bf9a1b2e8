/*
 * Tests the Init channel's event reporting through AppLog, whose EVENTS list records each event as
 * a string; count tallies the entries that start with a prefix. A purchase is reported only after
 * a register event, and only within a day of the registration time kept in preferences. A second
 * onRegister call reports nothing new.
 */
package com.galdario.dytoutiaosdk;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.bytedance.applog.AppLog;
import com.soldetix.init.GdChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    private static int count(String prefix) {
        int n = 0;
        for (String e : AppLog.EVENTS) {
            n += e.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void registerOncePerGameAndPurchaseWithinADayOfIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLog.EVENTS.clear();
        GdChannel.onPurchase(activity, 6);
        assertEquals(0, count("purchase"));

        // The channel class is loaded by name, and its onRegister is called by reflection.
        Object channel = Class.forName("com.soldetix.init.gd.Init").newInstance();
        channel.getClass().getMethod("onRegister").invoke(channel);
        channel.getClass().getMethod("onRegister").invoke(channel);
        assertEquals(1, count("register"));
        GdChannel.onPurchase(activity, 6);
        assertEquals(1, count("purchase"));
        // The last event is the purchase line with its fixed fields, ending in amount=6 from the
        // call.
        assertEquals("purchase type=gift name=flower id=008 count=1 channel=wechat currency=¥ success=true amount=6",
                AppLog.EVENTS.get(AppLog.EVENTS.size() - 1));

        // Two days ago in seconds; writing this to user_reg_time puts the registration outside the
        // one-day window, so the next purchase is not reported.
        long twoDaysAgo = System.currentTimeMillis() / 1000 - 2 * 24 * 60 * 60;
        activity.getSharedPreferences("DYSDK_TIAOTOU_INFO", Context.MODE_PRIVATE).edit()
                .putLong("user_reg_time", twoDaysAgo).commit();
        GdChannel.onPurchase(activity, 6);
        assertEquals(1, count("purchase"));
    }
}
