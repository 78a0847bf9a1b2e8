/*
 * Tests the first-run privacy and permission flow that GdSplashActivity.onCreate starts on a plain
 * activity, judged by the requests the local SdkServer records. The first test agrees to the terms
 * and grants storage, then expects exactly one init request carrying first=1 plus a stored device
 * id. The second test disagrees and expects a quit prompt with no init. It then clears the
 * first-run flag, grants storage, relaunches, and expects init without any privacy fragment. setUp
 * runs SdkStub.reset before each test, so static SDK state and requests from earlier tests are not
 * carried over.
 */
package com.soldetix.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.soldetix.init.fragment.PrivacyViewDailogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class GdSplashActivityTest {
    private SdkServer server;

    @Before
    public void setUp() {
        server = SdkStub.server();
        // Clears the requests recorded so far, so inits() counts only what this test causes.
        SdkStub.reset();
    }

    private PrivacyViewDailogFragment launch(Activity activity) {
        GdSplashActivity.onCreate(activity, activity);
        // Advances the paused main looper by 500 ms so the work onCreate queued has run before the
        // tag lookup; a launch that shows no privacy fragment yields null here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return (PrivacyViewDailogFragment) activity.getFragmentManager().findFragmentByTag("dysdk_privacy_fragment");
    }

    private int inits() {
        int n = 0;
        // Counts over an array snapshot of the recorded list rather than walking the list itself.
        for (SdkServer.Request r : server.requests.toArray(new SdkServer.Request[0])) {
            n += "init".equals(r.path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void firstRunAgreeAsksPermissionsThenInitsOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyViewDailogFragment privacy = launch(activity);
        assertNotNull(privacy);
        assertEquals(2, ((ViewGroup) privacy.getView().findViewById(R.id.dysdk_privacy_list)).getChildCount());
        privacy.getView().findViewById(R.id.dysdk_privacy_agree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isAdded());
        // Agreeing removes the fragment and asks for permissions with request code 235, but init
        // waits for the result, so no init request has been made yet.
        assertEquals(235, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(0, inits());

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Robolectric records a permission request but delivers no result, so the grant is handed
        // to GdSplashActivity by hand with the same request code.
        GdSplashActivity.onRequestPermissionsResult(activity, 235, perms, granted);
        SdkStub.await(() -> GdSplashActivity.isInitHttpOut2);
        // first=1 marks the first run. The device id saved under my_imei_data must be non-empty,
        // match Dy.info.getImeiId(), and appear as device_id in the post data. isFrist must be
        // false afterwards.
        assertEquals("1", server.last("init").params.get("first"));
        String did = GdInit.sharedPreferences.getString("my_imei_data", "");
        assertFalse(did.isEmpty());
        assertEquals(did, Dy.info.getImeiId());
        assertTrue(Dy.info.getPostData().contains("device_id=" + did));
        assertFalse(GdInit.sharedPreferences.getBoolean("isFrist", true));

        // A repeated grant must not start a second init; the 300 ms sleep gives any extra request
        // time to reach the server before counting.
        GdSplashActivity.onRequestPermissionsResult(activity, 235, perms, granted);
        Thread.sleep(300);
        assertEquals(1, inits());
    }

    @Test
    public void disagreeShowsQuitPromptAndLaterRunsSkipPrivacy() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyViewDailogFragment privacy = launch(activity);
        privacy.getView().findViewById(R.id.dysdk_privacy_disagree).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The quit prompt is an AlertDialog shown over the privacy dialog, which stays open
        // underneath.
        assertTrue(prompt.isShowing());
        assertTrue(privacy.getDialog().isShowing());
        Thread.sleep(300);
        assertEquals(0, inits());

        // With the first run marked done and storage already granted, the next launch shows no
        // privacy fragment and goes straight to init.
        GdInit.sharedPreferences.edit().putBoolean("isFrist", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity later = Robolectric.buildActivity(Activity.class).setup().get();
        assertNull(launch(later));
        SdkStub.await(() -> GdSplashActivity.isInitHttpOut2);
        // A later run sends no first parameter. The count is 1 because the disagreeing launch made
        // no init request.
        assertNull(server.last("init").params.get("first"));
        assertEquals(1, inits());
    }
}
