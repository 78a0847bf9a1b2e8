/*
 * Checks the activity popup that follows login. The stub server answers the activity query with a
 * page address, a 300 by 200 box and one act. The test expects that page in the web view, the act
 * JSON on it, the scaled box width and a float item made from the act. The no-more switch then
 * stores the time, and a later showActivity adds no popup.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.FragmentManager;
import android.os.Looper;
import android.view.View;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.widget.DysdkWebView;
import com.galdario.dysdk.widget.DysdkWebViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    @Test
    public void activityPopupAfterLoginAddsItsActsAndStaysAwayAfterTodayNoMore() {
        SdkServer server = SdkStub.server();
        SdkStub.reset();
        // Set before login, because the activity query made after login reads these fields.
        server.activityUrl = "https://act.games.example/act/index.html";
        server.activityWidth = 300;
        server.activityHeight = 200;
        server.acts = "[{\"act_id\":3,\"url\":\"https://act.games.example/act/3.html\",\"icon\":\"\\ue600\","
                + "\"title\":\"福利\",\"web_width\":320,\"web_height\":240}]";
        FragmentManager fm = DysdkWebViewTest.loggedIn().getFragmentManager();
        WebViewFragment page = (WebViewFragment) fm.findFragmentByTag("dysdk_webview_fragment");
        assertEquals(server.activityUrl, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(server.acts, DysdkWebView.getActivityJson(page.webView));
        // The expected width is the server's 300 passed through dp2px, so it holds at any screen
        // density.
        assertEquals(Dy.dp2px(300), page.getView().findViewById(R.id.dysdk_webview_box).getLayoutParams().width);
        FloatItem act = Dy.floatItems.get(Dy.floatItems.size() - 1);
        assertEquals("福利", act.title);
        assertEquals("https://act.games.example/act/3.html", act.url);
        assertEquals(server.acts, act.acts);

        View noMore = page.getView().findViewById(R.id.dysdk_webview_nosee_switch);
        assertEquals(View.VISIBLE, noMore.getVisibility());
        noMore.performClick();
        // A stored time within ten seconds of now shows the click wrote the current time under
        // isAdShow.
        assertTrue(System.currentTimeMillis() - Dy.prefs.getLong("isAdShow", 0L) < 10000L);
        page.getView().findViewById(R.id.dysdk_webview_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dysdk_webview_fragment"));

        // With that recent time stored, showing the activity again must add no fragment.
        Dy.showActivity(server.acts, server.activityUrl, 300, 200, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dysdk_webview_fragment"));
    }
}
