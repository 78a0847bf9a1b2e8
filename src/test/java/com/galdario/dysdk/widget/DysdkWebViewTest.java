/*
 * Tests DysdkWebView's JavaScript bridge by calling its WebChromeClient's onJsPrompt and onJsAlert
 * directly, as a page would through prompt() and alert(). The static helpers serve other tests
 * too: prompt returns the JsPromptResult so the caller can read the string answer, and loggedIn
 * brings up a logged-in player and waits for the activity query's log line. setUp resets the stub,
 * logs in and builds a fresh web view on that activity. Prompts that start UI or network work
 * answer later, so the tests idle the main looper or await the result.
 */
package com.galdario.dysdk.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JsPromptResult;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;
import testsupport.SdkStub;
import unnamed.WebViewFragment;

@RunWith(RobolectricTestRunner.class)
public class DysdkWebViewTest {
    private SdkServer server;
    private Activity activity;
    private FragmentManager fm;
    private DysdkWebView web;

    /** The page's prompt(message, value). */
    public static JsPromptResult prompt(DysdkWebView web, String message, String value) {
        return prompt(web, "", message, value);
    }

    /** prompt(message, value) from the page at pageUrl. */
    public static JsPromptResult prompt(DysdkWebView web, String pageUrl, String message, String value) {
        // The no-op receiver lets the result object simply record the confirmed value, which the
        // tests read back.
        JsPromptResult result = new JsPromptResult(r -> { });
        shadowOf(web).getWebChromeClient().onJsPrompt(web, pageUrl, message, value, result);
        return result;
    }

    /** After SdkStub.reset: player1 logged in, the activity query answered. */
    public static Activity loggedIn() {
        Activity activity = SdkStub.activity();
        SdkStub.initSdk(activity);
        SdkStub.login(activity, "player1", "pass123");
        // Waiting for the dysdk log line that begins "activity callback" lets the activity query
        // reply be handled before the test continues.
        SdkStub.await(() -> ShadowLog.getLogsForTag("dysdk").stream().anyMatch(l -> l.msg.startsWith("activity callback")));
        return activity;
    }

    @Before
    public void setUp() {
        server = SdkStub.server();
        SdkStub.reset();
        activity = loggedIn();
        fm = activity.getFragmentManager();
        web = new DysdkWebView(activity, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptsAnswerThePageFromTheSdk() {
        // The prompt message names the action and the value is its argument; showToast answers ok
        // and shows the value.
        assertEquals("ok", prompt(web, "showToast", "hello").getStringResult());
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // The id is checked as non-empty first, so the comparison that follows matches a real id.
        assertFalse(Dy.info.getImeiId().isEmpty());
        assertEquals(Dy.info.getImeiId(), prompt(web, "getDid", "").getStringResult());
        assertEquals(Dy.info.getMacAddr(), prompt(web, "getMac", "").getStringResult());

        prompt(web, "showLoading", "");
        idle();
        assertNotNull(fm.findFragmentByTag("dysdk_loading_fragment"));
        prompt(web, "hideLoading", "");
        idle();
        assertNull(fm.findFragmentByTag("dysdk_loading_fragment"));

        // The httpPost value joins the action and the query with @@@; the answer is the server's
        // raw reply, set once the request completes.
        JsPromptResult post = prompt(web, "httpPost", "gamelog@@@type=9");
        SdkStub.await(() -> post.getStringResult() != null);
        assertEquals("{\"code\":1,\"result\":\"ok\"}", post.getStringResult());
        assertEquals("9", server.last("gamelog").params.get("type"));

        String acts = "[{\"act_id\":3,\"url\":\"https://act.games.example/act/3.html\",\"web_width\":320,\"web_height\":240}]";
        // openAct 3 looks up act_id 3 in the stored list and opens the web view fragment on that
        // entry's url; the new web view is given the same JSON.
        web.setActivityJson(null, acts);
        prompt(web, "openAct", "3");
        idle();
        WebViewFragment page = (WebViewFragment) fm.findFragmentByTag("dysdk_webview_fragment");
        assertEquals("https://act.games.example/act/3.html", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(acts, DysdkWebView.getActivityJson(page.webView));
    }

    @Test
    public void alertClosesOnConfirmWhateverItSays() {
        JsPromptResult alert = new JsPromptResult(r -> { });
        // The alert text plays no part: confirming closes the dialog fragment and confirms the
        // result.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", "游戏已升级，请重新进入", alert);
        idle();
        fm.findFragmentByTag("dysdk_dialog_fragment").getView().findViewById(R.id.dy_dialog_btn_confirm).performClick();
        idle();
        assertNull(fm.findFragmentByTag("dysdk_dialog_fragment"));
        assertTrue(alert.getResult());
    }

    @Test
    public void shareAndAutoLoginPrompts() {
        // share starts a chooser that wraps a text intent carrying the prompt value.
        prompt(web, "share", "come and play");
        SdkStub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("come and play", share.getStringExtra(Intent.EXTRA_TEXT));

        int logins = server.accounts.get("player1").logins;
        // autoLogin answers ok at once and logs in again in the background, raising player1's
        // login count by one and showing the toast.
        assertEquals("ok", prompt(web, "autoLogin", "").getStringResult());
        SdkStub.await(() -> "自动登陆成功，请继续操作！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(logins + 1, server.accounts.get("player1").logins);

        // a saved password with form characters, then no saved account at all
        server.account("amp01", "p&w=1+2");
        Dy.saveAccount(activity, "amp01", "p&w=1+2");
        ShadowToast.reset();
        prompt(web, "autoLogin", "");
        SdkStub.await(() -> "自动登陆成功，请继续操作！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("amp01", Dy.info.getUserInfo().getUname());
        // Removing row 0 until the list is empty leaves no saved account, and autoLogin then opens
        // the login fragment instead.
        while (!Dy.accounts.isEmpty()) {
            Dy.removeAccount(activity, 0);
        }
        prompt(web, "autoLogin", "");
        idle();
        assertNotNull(fm.findFragmentByTag("dysdk_login_fragment"));
    }
}
