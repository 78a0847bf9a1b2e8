/*
 * Checks the two payment paths that end in a web pay page. setUp starts from a logged-in activity
 * and creates the float icon, whose Dy.floatItems carry the badge that is checked later. pay shows
 * the pay dialog; its button creates an order on SdkServer and loads the pay page with that
 * orderid. Closing the page sends a "get" query for the order and shows a success or failure
 * toast. The sign-page test reaches the ptb recharge fragment through a JS prompt and checks its
 * amount limits before a "ptb" order is made.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.webkit.JsPromptResult;
import android.widget.EditText;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.widget.DysdkWebViewTest;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class PayDialogFragmentTest {
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = SdkStub.server();
        SdkStub.reset();
        activity = DysdkWebViewTest.loggedIn();
        Dysdk.getInstance().creatIcon(activity);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(String tag) {
        SdkStub.await(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private SdkServer.Order lastOrder() {
        // The last value is taken as the newest order. This holds only if server.orders iterates
        // in insertion order.
        return new ArrayList<>(server.orders.values()).get(server.orders.size() - 1);
    }

    @Test
    public void payOpensThePayPageAndQueriesTheOrderWhenItCloses() {
        DysdkPayInfoBean payInfo = new DysdkPayInfoBean();
        payInfo.setPayName("60元宝");
        payInfo.SetAmount(6);
        payInfo.setCallback("https://game.example/cb?a=1&b=2");
        // The same payInfo runs the whole flow twice, first unpaid and then paid.
        for (boolean paid : new boolean[]{false, true}) {
            Dysdk.getInstance().pay(payInfo);
            View view = this.<PayDialogFragment>shown("dysdk_pay_fragment").getView();
            assertEquals("商品：60元宝", ((TextView) view.findViewById(R.id.dysdk_pay_name)).getText().toString());
            assertEquals("金额：6 元", ((TextView) view.findViewById(R.id.dysdk_pay_amount)).getText().toString());
            view.findViewById(R.id.dysdk_pay_btn).performClick();
            WebViewFragment page = shown("dysdk_webview_fragment");
            SdkServer.Order order = lastOrder();
            assertEquals("order", order.type);
            assertEquals(6, order.amount);
            // A callback URL containing ? and & must arrive unchanged among the order's params.
            assertEquals("https://game.example/cb?a=1&b=2", order.params.get("callback"));
            assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("orderid=" + order.orderid));
            // Setting paid before closing decides what the order query reports back.
            order.paid = paid;
            page.getView().findViewById(R.id.dysdk_webview_close).performClick();
            // The pay dialog closing marks the end of the query, so the toast and badge can be
            // checked after it.
            SdkStub.await(() -> activity.getFragmentManager().findFragmentByTag("dysdk_pay_fragment") == null);
            assertEquals(order.orderid, server.last("get").params.get("orderid"));
            assertEquals(paid ? "支付成功" : "支付失败，有可能为网络延迟", ShadowToast.getTextOfLatestToast());
            // The first float item's badge becomes "1" after a paid order and "0" after an unpaid
            // one.
            assertEquals(paid ? "1" : "0", Dy.floatItems.get(0).badge);
        }
    }

    @Test
    public void ptbRechargeFromTheSignPageChecksTheAmountAndOpensItsPayPage() {
        Dy.openSignPage();
        WebViewFragment sign = shown("dysdk_webview_fragment");
        // The "signin" prompt with this payload must answer "ok" and open the ptb pay fragment.
        JsPromptResult result = DysdkWebViewTest.prompt(sign.webView, "signin", "pay@@@@8@@@@10");
        assertEquals("ok", result.getStringResult());
        View view = this.<PtbPayFragment>shown("dysdk_ptb_pay_fragment").getView();
        EditText amount = view.findViewById(R.id.dysdk_ptb_pay_amount_edit);
        view.findViewById(R.id.dysdk_ptb_pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty amount and then 9 are both rejected with a toast, and no pay request reaches
        // the server. 10 is accepted below.
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        amount.setText("9");
        view.findViewById(R.id.dysdk_ptb_pay_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("充值金额不能低于10元", ShadowToast.getTextOfLatestToast());
        assertNull(server.last("pay"));

        // the pay page opens over the sign page, which holds the same tag
        amount.setText("10");
        view.findViewById(R.id.dysdk_ptb_pay_btn).performClick();
        // Both pages share one tag, so the wait is for a different fragment instance; shown()
        // alone would return the sign page at once.
        SdkStub.await(() -> activity.getFragmentManager().findFragmentByTag("dysdk_webview_fragment") != sign);
        WebViewFragment page = shown("dysdk_webview_fragment");
        SdkServer.Order order = lastOrder();
        assertEquals("ptb", order.type);
        assertEquals(10, order.amount);
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains("orderid=" + order.orderid));
        page.getView().findViewById(R.id.dysdk_webview_close).performClick();
        // Closing without paying shows the failure toast. The query is a "get" with type "payinfo"
        // and the ptb order's orderid.
        SdkStub.await(() -> "支付失败，有可能为网络延迟".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("payinfo", server.last("get").params.get("type"));
        assertEquals(order.orderid, server.last("get").params.get("orderid"));
    }
}
