/*
 * Drives Dysdk's login flows against the stub SdkServer, with one test for each state init leaves
 * in Dy.status (1, 2 or 3), plus storage permissions, logout and checkGdt. setUp takes the server,
 * resets stub state, builds an activity and counts register callbacks in regs. login() clears res
 * and stores the listener's result in it; because replies arrive asynchronously, tests then wait
 * on res with SdkStub.await. reinit() drains pending replies before clearing Dy.initialized and
 * running init again, so a late reply from the earlier session cannot land in the new one.
 */
package com.galdario.dysdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import sdkserver.SdkServer;
import testsupport.SdkStub;
import unnamed.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class DysdkLoginTest {
    private Activity activity;
    private SdkServer server;
    /**
     * A one-element array lets the lambdas write the result; login() nulls it first so that an
     * await sees only the new reply.
     */
    private final DysdkResBean[] res = new DysdkResBean[1];
    /**
     * Counts register callbacks; it is expected to be exactly 1 after the status-two and
     * status-three logins.
     */
    private int regs;

    @Before
    public void setUp() {
        server = SdkStub.server();
        SdkStub.reset();
        activity = SdkStub.activity();
        Dysdk.getInstance().setRegcallback(() -> regs++);
    }

    private View view(String tag) {
        // Idling the main looper commits pending fragment transactions; without it
        // findFragmentByTag returns null and getView throws.
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private void login() {
        res[0] = null;
        Dysdk.getInstance().login(r -> res[0] = r);
    }

    /** Waits until the replies still queued have reached their listeners. */
    private void drain() {
        final boolean[] done = {false};
        // Posted behind any earlier requests, this one is answered with the error text tested for;
        // |= keeps done true once that reply is seen.
        DysdkHttpHelper.getInstance().post("get", "&type=none", b -> done[0] |= String.valueOf(b.getReturnData()).contains("参数错误"));
        SdkStub.await(() -> done[0]);
    }

    private void reinit() {
        drain();
        // Clearing the flag lets initSdk run again; code 0 is success.
        Dy.initialized = false;
        assertEquals(0, SdkStub.initSdk(activity).getCode());
    }

    @Test
    public void initStoresServerSettingsAndReportsFailure() {
        // needBind and kefuQq from the server must reach Dy.info. With no saved account init ends
        // at status 3, and the issued account is kept in preferences as user, @@@@, password.
        server.needBind = 1;
        server.kefuQq = "123456";
        assertEquals(0, SdkStub.initSdk(activity).getCode());
        assertEquals("123456", Dy.info.getKefuInfo().getQq());
        assertEquals(1, Dy.info.getNeedBind());
        assertEquals(3, Dy.status);
        SdkServer.Account issued = server.accounts.values().iterator().next();
        assertEquals(issued.user + "@@@@" + issued.pwd, Dy.prefs.getString("gdsdk_tmp_user", ""));

        Dy.initialized = false;
        // An init reply whose xzs field is not JSON makes init return code 1 and leaves
        // initialized false.
        server.xzs = "not json";
        assertEquals(1, SdkStub.initSdk(activity).getCode());
        assertFalse(Dy.initialized);
    }

    @Test
    public void statusOneLogsInWithTheSessionCookie() {
        SdkStub.initSdk(activity);
        // Logging in once leaves a server session, so after reinit the status is 1.
        SdkStub.login(activity, "auto01", "secret1");
        reinit();
        assertEquals(1, Dy.status);
        login();
        assertNotNull(view("dysdk_auto_login_fragment"));
        // Advancing the main looper 3 seconds fires the fragment's delayed login. The request sent
        // carries type auto and the cookie that the server maps to auto01.
        ShadowLooper.idleMainLooper(3, SECONDS);
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        SdkServer.Request sent = server.last("login");
        assertEquals("auto", sent.params.get("type"));
        assertEquals("auto01", server.sessions.get(sent.cookie));
    }

    @Test
    public void statusTwoPromptsForTheSavedAccountThenLogsIn() {
        SdkStub.initSdk(activity);
        server.account("saved01", "secret1");
        // A saved account without a session gives status 2; the prompt names the account, and no
        // login is sent until the delay passes.
        Dy.saveAccount(activity, "saved01", "secret1");
        reinit();
        assertEquals(2, Dy.status);
        login();
        TextView tip = view("dysdk_auto_login_new_fragment").findViewById(R.id.dysdk_auto_login_tip);
        assertTrue(tip.getText().toString().contains("saved01"));
        assertNull(server.last("login"));
        ShadowLooper.idleMainLooper(3, SECONDS);
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        assertEquals("saved01", server.last("login").params.get("userAccount"));
        assertEquals(1, regs);
    }

    @Test
    public void savedAccountPromptLogsInWhenTheReplyComesAfterTheGameWentToTheBackground() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        SdkStub.initSdk(activity);
        server.account("saved02", "secret2");
        Dy.saveAccount(activity, "saved02", "secret2");
        reinit();
        login();
        assertNotNull(view("dysdk_auto_login_new_fragment"));
        // The game is paused, saved and stopped before the delayed login fires; the reply must
        // still give code 0 and set the user in Dy.info.
        game.pause().saveInstanceState(new Bundle()).stop();
        ShadowLooper.idleMainLooper(3, SECONDS);
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        assertEquals("saved02", Dy.info.getUserInfo().getUname());
    }

    @Test
    public void storageGrantedAtTheAskKeepsAccountsInTheSharedStore() {
        // With storage denied, initSdk asks for it with request code 85. Granting it and passing
        // the result on lets init finish, and accounts saved afterwards go to the shared
        // AccountStore.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dysdk.getInstance().initData(101, 1001, "example", "gd");
        Dysdk.getInstance().initSdk(activity, r -> res[0] = r);
        assertEquals(85, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dysdk.getInstance().dysdkPermissionsResult(activity, 85,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        SdkStub.await(() -> res[0] != null);
        Dy.saveAccount(activity, "store01", "secret1");
        assertEquals("store01", new AccountStore().queryAll().get(0).getMessage());
    }

    @Test
    public void statusThreeRegistersTheIssuedAccountAndKeepsItsImage() {
        SdkStub.initSdk(activity);
        SdkServer.Account issued = server.accounts.values().iterator().next();
        // With storage denied, the register button asks for it with code 86 and keeps the account
        // image in Dy.accountBitmap in the meantime. The login still succeeds, the status becomes
        // 1 and the issued account heads the list.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        View reg = view("dysdk_reg_fragment");
        assertEquals("账号：" + issued.user, ((TextView) reg.findViewById(R.id.dysdk_reg_user_txt)).getText().toString());
        reg.findViewById(R.id.dysdk_reg_btn).performClick();
        assertEquals(86, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(Dy.accountBitmap);
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        assertEquals(1, regs);
        assertEquals(1, Dy.status);
        assertEquals(issued.user, Dy.accounts.get(0).getMessage());

        // Granting the code 86 request uses up the kept image, leaving accountBitmap null.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dysdk.getInstance().dysdkPermissionsResult(activity, 86,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertNull(Dy.accountBitmap);
    }

    @Test
    public void logoutEndsTheSessionAndGdtLogsIn() {
        SdkStub.initSdk(activity);
        SdkStub.login(activity, "out01", "secret1");
        // Only the name=value part before the first semicolon matches the keys in server.sessions.
        String cookie = Dy.cookie.split(";")[0];
        // Lets replies still pending from the login reach their listeners before res is cleared
        // for logout.
        drain();
        res[0] = null;
        // Logout must remove the server session, set the status to 2 and set skipAutoLogin.
        Dysdk.getInstance().logout(r -> res[0] = r);
        SdkStub.await(() -> res[0] != null);
        assertFalse(server.sessions.containsKey(cookie));
        assertEquals(0, res[0].getCode());
        assertEquals(2, Dy.status);
        assertTrue(Dy.skipAutoLogin);

        res[0] = null;
        // The first call, without an open id, is refused with the message shown. With open1 the
        // login succeeds, and the user name joins the type and the id as gdt2_open1.
        Dysdk.getInstance().checkGdt(activity, 2, "", "token", r -> res[0] = r);
        SdkStub.await(() -> res[0] != null);
        assertEquals("验证失败", res[0].getMsg());
        res[0] = null;
        Dysdk.getInstance().checkGdt(activity, 2, "open1", "token", r -> res[0] = r);
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        assertEquals("gdt2_open1", Dy.info.getUserInfo().getUname());
    }
}
