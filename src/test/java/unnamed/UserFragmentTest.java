/*
 * Drives the user-center fragment through Robolectric against the stub SDK server. After init and
 * a password login, it checks the shown name and UID. It then follows the bind-phone and kefu
 * buttons to their fragments, and ends with the switch button, which must reach the logout
 * callback and the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    /**
     * Runs queued main-looper tasks so the fragment commit finishes before the lookup by tag; it
     * returns the view of whichever user fragment is present then.
     */
    private static View showUserCenter(FragmentManager fm) {
        Dy.showUserCenter();
        shadowOf(Looper.getMainLooper()).idle();
        return fm.findFragmentByTag("dysdk_user_fragment").getView();
    }

    @Test
    public void bindsPhoneOpensKefuAndSwitchesAccount() {
        SdkServer server = SdkStub.server();
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        FragmentManager fm = activity.getFragmentManager();
        SdkStub.initSdk(activity);
        SdkStub.login(activity, "player1", "pass123");
        // A one-element array lets the lambda set a flag, since captured locals must be
        // effectively final.
        final boolean[] loggedOut = {false};
        Dysdk.getInstance().setLogoutcallback(() -> loggedOut[0] = true);

        View view = showUserCenter(fm);
        assertEquals("账号：player1", ((TextView) view.findViewById(R.id.dysdk_user_uname)).getText().toString());
        // The UID is the one the server gave player1's account when SdkStub created it.
        assertEquals("UID：" + server.accounts.get("player1").uid,
                ((TextView) view.findViewById(R.id.dysdk_user_uid)).getText().toString());
        view.findViewById(R.id.dysdk_user_bind_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Bind-phone replaces the user center, so only the bind fragment remains.
        assertNull(fm.findFragmentByTag("dysdk_user_fragment"));
        assertNotNull(fm.findFragmentByTag("dysdk_bind_phone_fragment"));

        // with a phone bound there is nothing to bind
        Dy.info.getUserInfo().setBindPhone("13800000000");
        // Opened again after the phone is set, so a fresh view reflects the change.
        view = showUserCenter(fm);
        assertEquals(View.GONE, view.findViewById(R.id.dysdk_user_bind_phone).getVisibility());
        view.findViewById(R.id.dysdk_user_kefu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fm.findFragmentByTag("dysdk_kefu_fragment"));

        view.findViewById(R.id.dysdk_user_switch).performClick();
        // The switch completes asynchronously, so the test waits for the callback before checking
        // the server's logout request.
        SdkStub.await(() -> loggedOut[0]);
        assertNotNull(server.last("logout"));
        assertEquals(2, Dy.status);
    }
}
