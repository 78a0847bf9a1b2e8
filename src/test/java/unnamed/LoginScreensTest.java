/*
 * Runs the login-family fragments against SdkServer: account login, the saved-account drop-down,
 * phone-code login with its countdown and image code, password reset, phone binding and the fcm
 * form. setUp gives each test a fresh server state, an initialised SDK and a listener that stores
 * the latest login result in res[0]. Tests click views, wait through SdkStub.await for a server
 * record, toast or fragment to appear, and then check Dy's static fields. fragment() idles the
 * main looper before every lookup, so assertions about a fragment being shown or gone see
 * committed transactions.
 */
package unnamed;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkResBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private Activity activity;
    private SdkServer server;
    /**
     * A one-slot array lets lambdas store the latest result. Tests set it to null before an action
     * and wait for it to become non-null again.
     */
    private final DysdkResBean[] res = new DysdkResBean[1];

    @Before
    public void setUp() {
        server = SdkStub.server();
        SdkStub.reset();
        activity = SdkStub.activity();
        // A no-op registration callback is installed before init; the phone test replaces it with
        // a counter.
        Dysdk.getInstance().setRegcallback(() -> { });
        SdkStub.initSdk(activity);
        // Results passed to CallbackHolder.listener are stored here, and later waits poll for
        // them.
        CallbackHolder.listener = r -> res[0] = r;
    }

    /**
     * Pending fragment adds and removals are applied before the lookup. Returns null when no
     * fragment holds the tag.
     */
    private Fragment fragment(String tag) {
        ShadowLooper.idleMainLooper();
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void awaitToast(String text) {
        SdkStub.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Asks an SMS code through the screen and returns it. */
    private String sms(View root, int phoneEdit, int codeLink, String phone) {
        type(root, phoneEdit, phone);
        root.findViewById(codeLink).performClick();
        // The server records every code it sends under its phone number, so the wait ends when the
        // request has reached it.
        SdkStub.await(() -> server.smsCodes.containsKey(phone));
        return server.smsCodes.get(phone);
    }

    /**
     * Clears res[0] after logging in, so that later waits react only to new results.
     */
    private void login(String user) {
        SdkStub.login(activity, user, "secret1");
        res[0] = null;
    }

    @Test
    public void accountLoginChecksFieldsAndPassword() {
        // The password contains &, = and +, which have meaning in URL-encoded forms. A successful
        // login therefore shows they reach the server unchanged.
        server.account("acct01", "se&cr=et+1");
        Dy.showLogin(0);
        View v = fragment("dysdk_login_fragment").getView();
        type(v, R.id.dysdk_login_user_edit, "acct01");
        // With the password empty, the click only shows a toast and no login request reaches the
        // server.
        v.findViewById(R.id.dysdk_login_btn).performClick();
        assertEquals("账号密码均不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("login"));

        type(v, R.id.dysdk_login_pwd_edit, "wrong1");
        v.findViewById(R.id.dysdk_login_btn).performClick();
        // A wrong password comes back through the listener as code 1 with its message.
        SdkStub.await(() -> res[0] != null);
        assertEquals(1, res[0].getCode());
        assertEquals("账号或密码错误", res[0].getMsg());

        res[0] = null;
        type(v, R.id.dysdk_login_pwd_edit, "se&cr=et+1");
        v.findViewById(R.id.dysdk_login_btn).performClick();
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        // A successful login puts the account at the front of Dy.accounts and closes the login
        // fragment.
        assertEquals("acct01", Dy.accounts.get(0).getMessage());
        assertNull(fragment("dysdk_login_fragment"));
    }

    @Test
    public void dropDownChoosesAndDeletesSavedAccounts() {
        Dy.saveAccount(activity, "first01", "pwd111");
        Dy.saveAccount(activity, "second01", "pwd222");
        Dy.showLogin(0);
        View v = fragment("dysdk_login_fragment").getView();
        // The user field starts with the most recently saved account.
        assertEquals("second01", text(v, R.id.dysdk_login_user_edit));
        v.findViewById(R.id.dysdk_login_down_ttf).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.dysdk_login_down_box).getVisibility());
        ListView list = v.findViewById(R.id.dysdk_login_down_list);
        // Row 1 holds first01: choosing it fills both fields and hides the drop-down box. Row 0 is
        // therefore second01.
        list.getAdapter().getView(1, null, list).findViewById(R.id.dysdk_down_item_name).performClick();
        assertEquals("first01", text(v, R.id.dysdk_login_user_edit));
        assertEquals("pwd111", text(v, R.id.dysdk_login_pwd_edit));
        assertEquals(View.GONE, v.findViewById(R.id.dysdk_login_down_box).getVisibility());

        list.getAdapter().getView(0, null, list).findViewById(R.id.dysdk_down_item_delete).performClick();
        // Deleting asks for confirmation in a dialog fragment. Confirming removes second01 from
        // Dy.userNames and from the AccountStore, and the user field keeps first01.
        fragment("dysdk_dialog_fragment").getView().findViewById(R.id.dy_dialog_btn_confirm).performClick();
        assertEquals(Collections.singletonList("first01"), Dy.userNames);
        assertEquals(1, new AccountStore().queryAll().size());
        assertEquals("first01", text(v, R.id.dysdk_login_user_edit));
    }

    @Test
    public void phoneLoginCountsDownNeedsTheAgreementAndReportsNewPlayers() {
        final int[] regs = {0};
        Dysdk.getInstance().setRegcallback(() -> regs[0]++);
        Dy.showPhoneRegNew(0);
        View v = fragment("dysdk_phone_reg_new_fragment").getView();
        String code = sms(v, R.id.dysdk_phone_reg_phone_edit, R.id.dysdk_phone_reg_getphonecode_txt, "13800000003");
        TextView link = v.findViewById(R.id.dysdk_phone_reg_getphonecode_txt);
        // While counting down, the link text ends in "s" and the link is disabled. Moving the
        // clock on 60 seconds restores it and its original text.
        SdkStub.await(() -> link.getText().toString().endsWith("s"));
        assertFalse(link.isEnabled());
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertTrue(link.isEnabled());
        assertEquals("获取验证码", link.getText().toString());

        type(v, R.id.dysdk_phone_reg_phonecode_edit, code);
        v.findViewById(R.id.dysdk_phone_reg_btn).performClick();
        // Without the agreement box checked, the button only shows a toast and sends no login.
        assertEquals("请同意并勾选下方的用户协议及隐私政策!", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("login"));
        ((CheckBox) v.findViewById(R.id.dysdk_phone_reg_checkbox)).setChecked(true);
        v.findViewById(R.id.dysdk_phone_reg_btn).performClick();
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        // Phone logins are stored under the number with an "m" prefix. The registration callback
        // fires once for this first login.
        assertEquals("m13800000003", Dy.accounts.get(0).getMessage());
        assertEquals(1, regs[0]);

        // the same phone again: a known player, no registration report
        server.smsSentAt.clear();
        res[0] = null;
        Dy.showPhoneRegNew(0);
        View again = fragment("dysdk_phone_reg_new_fragment").getView();
        type(again, R.id.dysdk_phone_reg_phonecode_edit, sms(again, R.id.dysdk_phone_reg_phone_edit, R.id.dysdk_phone_reg_getphonecode_txt, "13800000003"));
        ((CheckBox) again.findViewById(R.id.dysdk_phone_reg_checkbox)).setChecked(true);
        again.findViewById(R.id.dysdk_phone_reg_btn).performClick();
        SdkStub.await(() -> res[0] != null);
        assertEquals(0, res[0].getCode());
        // A second login with the same phone must not fire the registration callback again.
        assertEquals(1, regs[0]);
    }

    @Test
    public void codeAskedTooOftenNeedsTheImageCodeAndStaleInitReinits() {
        // With smsAsks at 3, the code request opens the image-code fragment instead of sending a
        // code, and the link stays enabled.
        server.smsAsks = 3;
        Dy.showPhoneRegNew(0);
        View v = fragment("dysdk_phone_reg_new_fragment").getView();
        type(v, R.id.dysdk_phone_reg_phone_edit, "13800000004");
        v.findViewById(R.id.dysdk_phone_reg_getphonecode_txt).performClick();
        SdkStub.await(() -> fragment("dysdk_verigication_code_fragment") != null);
        assertTrue(v.findViewById(R.id.dysdk_phone_reg_getphonecode_txt).isEnabled());
        View captcha = fragment("dysdk_verigication_code_fragment").getView();
        ImageView image = captcha.findViewById(R.id.dysdk_verification_code_img);
        SdkStub.await(() -> image.getDrawable() != null);
        // Entering server.captcha and confirming sends the SMS code and closes the image-code
        // fragment.
        type(captcha, R.id.dysdk_verification_code_edit, server.captcha);
        captcha.findViewById(R.id.dysdk_verification_code_btn).performClick();
        SdkStub.await(() -> server.smsCodes.containsKey("13800000004"));
        assertNull(fragment("dysdk_verigication_code_fragment"));

        // With server.devices empty, the next code request leads to a re-init that shows its
        // success toast and leaves no loading fragment behind.
        server.devices.clear();
        v.findViewById(R.id.dysdk_phone_reg_getphonecode_txt).performClick();
        awaitToast("重新初始化成功，请继续操作");
        assertNull(fragment("dysdk_loading_fragment"));

        // a re-init while a loading dialog already shows
        LoadingDialogFragment shown = new LoadingDialogFragment();
        shown.show(activity.getFragmentManager(), "dysdk_loading_fragment");
        // The toast is reset so that awaitToast waits for a new toast, not the earlier one.
        ShadowToast.reset();
        // The return value is ignored; the call only idles the looper so that the show is applied
        // before re-init.
        fragment("dysdk_loading_fragment");
        Dy.reInit(activity);
        awaitToast("重新初始化成功，请继续操作");
        // Re-init must leave a loading dialog it did not open still added.
        assertTrue(shown.isAdded());
    }

    @Test
    public void codeRepliesThatComeAfterTheDialogClosedAreLeftAlone() {
        CountDownLatch hold = new CountDownLatch(1);
        // A task waiting on hold is submitted to SdkStub.requests(), so both code requests are
        // made while it waits. countDown releases it after both dialogs are closed.
        SdkStub.requests().submit(() -> hold.await(10, SECONDS));
        Dy.showPhoneRegNew(1);
        View phone = fragment("dysdk_phone_reg_new_fragment").getView();
        type(phone, R.id.dysdk_phone_reg_phone_edit, "13800000007");
        phone.findViewById(R.id.dysdk_phone_reg_getphonecode_txt).performClick();
        // Each dialog is closed right after its code request, before any reply arrives.
        phone.findViewById(R.id.dysdk_phone_reg_close_ttf).performClick();

        Dy.showLogin(0);
        fragment("dysdk_login_fragment").getView().findViewById(R.id.dysdk_login_getpwd_ttf).performClick();
        View reset = fragment("dysdk_getpwd_fragment").getView();
        type(reset, R.id.dysdk_get_pwd_phone_edit, "13800000008");
        reset.findViewById(R.id.dysdk_get_pwd_getphonecode_ttf).performClick();
        reset.findViewById(R.id.dysdk_get_pwd_close_ttf).performClick();
        ShadowLooper.idleMainLooper();

        hold.countDown();
        SdkStub.await(() -> server.smsCodes.containsKey("13800000008"));
        // The 60-second advance runs any countdown or late reply work. Neither closed fragment may
        // come back.
        ShadowLooper.idleMainLooper(60, SECONDS);
        assertNull(fragment("dysdk_phone_reg_new_fragment"));
        assertNull(fragment("dysdk_getpwd_fragment"));
    }

    @Test
    public void passwordResetFindsThePhoneAccountsAndSavesTheNewPassword() {
        // The account reset01 is tied to the phone used below, so the reset flow can find it.
        server.account("reset01", "oldpwd1").phone = "13800000005";
        Dy.showLogin(0);
        fragment("dysdk_login_fragment").getView().findViewById(R.id.dysdk_login_getpwd_ttf).performClick();
        View v = fragment("dysdk_getpwd_fragment").getView();
        String code = sms(v, R.id.dysdk_get_pwd_phone_edit, R.id.dysdk_get_pwd_getphonecode_ttf, "13800000005");
        type(v, R.id.dysdk_get_pwd_phonecode_edit, code);
        v.findViewById(R.id.dysdk_get_pwd_btn).performClick();
        // A correct code reveals the second layout, whose spinner lists the accounts on that
        // phone.
        SdkStub.await(() -> v.findViewById(R.id.dysdk_get_pwd_layout_2).getVisibility() == View.VISIBLE);
        assertEquals("reset01", ((Spinner) v.findViewById(R.id.dysdk_get_pwd_userName)).getSelectedItem());

        type(v, R.id.dysdk_get_pwd_password_edit, "new&pwd=1");
        v.findViewById(R.id.dysdk_get_pwd_btn_2).performClick();
        // The new password, which contains & and =, must be saved on the server and filled into
        // the login fragment that opens again. It is stored at the front of Dy.accounts with
        // getData holding the password.
        awaitToast("修改成功");
        View login = fragment("dysdk_login_fragment").getView();
        assertEquals("reset01", text(login, R.id.dysdk_login_user_edit));
        assertEquals("new&pwd=1", text(login, R.id.dysdk_login_pwd_edit));
        assertEquals("new&pwd=1", server.accounts.get("reset01").pwd);
        assertEquals("reset01", Dy.accounts.get(0).getMessage());
        assertEquals("new&pwd=1", Dy.accounts.get(0).getData());
    }

    @Test
    public void loginAsksToBindAPhoneWhenNeeded() {
        // needBind set to 1 makes login open the bind-phone fragment.
        Dy.info.setNeedBind(1);
        login("bind01");
        View v = fragment("dysdk_bind_phone_fragment").getView();
        String code = sms(v, R.id.dysdk_bind_phone_phone_edit, R.id.dysdk_bind_phone_getcode_txt, "13800000006");
        type(v, R.id.dysdk_bind_phone_code_edit, code);
        v.findViewById(R.id.dysdk_bind_phone_btn).performClick();
        // Binding sets the phone in Dy.info and in the server's account, then closes the fragment.
        SdkStub.await(() -> "13800000006".equals(Dy.info.getUserInfo().getBindPhone()));
        assertEquals("13800000006", server.accounts.get("bind01").phone);
        assertNull(fragment("dysdk_bind_phone_fragment"));
    }

    @Test
    public void realNameIsAskedBeforeLoginEndsAndByShowFcm() {
        Dy.info.setNeedFcm(1);
        // With needFcm set, checkGdt shows the fcm fragment before calling back, so res[0] stays
        // null until that fragment is closed.
        Dysdk.getInstance().checkGdt(activity, 1, "fcm01", "token", r -> res[0] = r);
        SdkStub.await(() -> fragment("dysdk_fcm_fragment") != null);
        assertNull(res[0]);
        fragment("dysdk_fcm_fragment").getView().findViewById(R.id.dysdk_fcm_close_ttf).performClick();
        // Closing the form still ends the login with code 0, and fcm stays 0.
        assertEquals(0, res[0].getCode());
        assertEquals(0, Dy.info.getUserInfo().getFcm());
        assertNull(fragment("dysdk_fcm_fragment"));

        Dysdk.getInstance().showFcm(activity);
        View v = fragment("dysdk_fcm_fragment").getView();
        type(v, R.id.dysdk_fcm_name_edit, "张三");
        type(v, R.id.dysdk_fcm_idcard_edit, "110101199003074470");
        v.findViewById(R.id.dysdk_fcm_btn).performClick();
        awaitToast("姓名或身份证号有误");
        // The two ID numbers differ only in their last digit: the first is rejected with an error
        // toast and the second is accepted.
        type(v, R.id.dysdk_fcm_idcard_edit, "110101199003074477");
        v.findViewById(R.id.dysdk_fcm_btn).performClick();
        SdkStub.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(1, Dy.info.getUserInfo().getFcm());
        // The server account name is built from checkGdt's arguments: "gdt" + 1 + "_" + "fcm01"
        // gives "gdt1_fcm01".
        assertEquals(1, server.accounts.get("gdt1_fcm01").fcm);
        assertNotNull(res[0]);
    }
}
