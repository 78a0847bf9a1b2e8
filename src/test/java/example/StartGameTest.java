/*
 * Reuses StartGame's launch and look with printing off, after setting the server to return support
 * QQ 5550001 and needBind 1. It checks that the SDK took both values and that Dy.status equals 3.
 * It then taps login and checks that the registration dialog shows an account whose password
 * matches the one the server stored for that user.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class StartGameTest {

    @Test
    public void launchAgreeAndTapLoginShowsTheIssuedAccount() {
        StartGame start = new StartGame();
        start.print = false;
        SdkStub.reset();
        SdkServer server = SdkStub.server();
        // Set after reset and before launch, so the init reply carries these values.
        server.kefuQq = "5550001";
        server.needBind = 1;
        ExampleGameActivity game = start.launch();
        assertEquals("5550001", Dy.info.getKefuInfo().getQq());
        assertEquals(1, Dy.info.getNeedBind());
        assertEquals(3, Dy.status);

        game.loginButton.performClick();
        start.look(100);
        DialogFragment reg = (DialogFragment) game.getFragmentManager().findFragmentByTag("dysdk_reg_fragment");
        assertTrue(reg.getDialog().isShowing());
        // Both labels put a three-character prefix ahead of the value, which substring(3) drops.
        String user = ((TextView) reg.getDialog().findViewById(R.id.dysdk_reg_user_txt)).getText().toString().substring(3);
        String pwd = ((TextView) reg.getDialog().findViewById(R.id.dysdk_reg_pwd_txt)).getText().toString().substring(3);
        assertEquals(server.accounts.get(user).pwd, pwd);
    }
}
