/*
 * Exercises the floating menu that Dysdk.creatIcon adds to the activity's content view once init
 * and login are done. It checks the opened row's items and their order, badges, docking on the
 * right after a drag, replacement by a second creatIcon, and removal on quit. It also follows each
 * item to the fragment or activity it opens. setUp sets the server's isSign and xzs list before
 * any request, so the login and init replies carry them. The helpers open the row by tapping the
 * logo, tap an item, and read then dismiss the dialog under a tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;
import com.galdario.dysdk.activity.DysdkTowerDetailActivity;
import com.galdario.dysdk.activity.DysdkWebLandscapeActivity;
import com.galdario.dysdk.floating.DysdkFloatingMenuView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() {
        server = SdkStub.server();
        SdkStub.reset();
        server.isSign = 1;
        // The three xzs entries become items after the fixed ones; only 试炼 and 分享 carry a url.
        server.xzs = "[{\"title\":\"盒子\",\"icon\":\"a\"},{\"title\":\"试炼\",\"icon\":\"b\",\"url\":\"https://trial.example/t\"},"
                + "{\"title\":\"分享\",\"icon\":\"c\",\"url\":\"https://share.example/e\"}]";
        activity = SdkStub.activity();
    }

    private void loginAndShowMenu() {
        SdkStub.initSdk(activity);
        SdkStub.login(activity, "player1", "pass123");
        Dysdk.getInstance().creatIcon(activity);
    }

    /**
     * Every menu view directly under the content view, so a duplicate or a leftover after quit
     * shows in the count.
     */
    private List<DysdkFloatingMenuView> menus() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<DysdkFloatingMenuView> menus = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof DysdkFloatingMenuView) {
                menus.add((DysdkFloatingMenuView) content.getChildAt(i));
            }
        }
        return menus;
    }

    /** Taps the logo (down and up) and gives the opened row's item views by title. */
    private Map<String, View> open() {
        View logo = menus().get(0).logoView;
        // Down and up at the same point 10 ms apart make a tap, not a drag, which opens the row.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        ViewGroup row = menus().get(0).menuRow;
        assertEquals(View.VISIBLE, row.getVisibility());
        Map<String, View> items = new LinkedHashMap<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            View item = row.getChildAt(i);
            // Items are keyed by title in row order, since LinkedHashMap keeps insertion order for
            // the order check.
            items.put(((TextView) item.findViewById(R.id.dysdk_float_item_title)).getText().toString(), item);
        }
        return items;
    }

    private String badge(View item) {
        TextView badge = item.findViewById(R.id.dysdk_float_item_badge);
        // A hidden badge reads as the empty string.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private View tap(String title) {
        View item = open().get(title);
        item.performClick();
        // Each item tap must also close the row.
        assertEquals(View.GONE, menus().get(0).menuRow.getVisibility());
        return item;
    }

    /** The dialog shown under tag, dismissed so the next one can show. */
    private DialogFragment shown(String tag) {
        // Idles first so queued shows have run. After the dismiss, pending transactions are
        // executed so the same tag, such as dysdk_webview_fragment, can be shown again.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        fragment.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        return fragment;
    }

    private Intent started(Class<?> cls) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void creatIconShowsItemsAndBadgeReplacesAndQuitRemoves() {
        loginAndShowMenu();
        Map<String, View> items = open();
        // The fixed items come first, then the xzs entries in server order.
        assertEquals(Arrays.asList("账号", "客服", "签到", "盒子", "试炼", "分享"), new ArrayList<>(items.keySet()));
        // isSign 1 from setUp puts badge 1 on 签到.
        assertEquals("1", badge(items.get("签到")));
        assertEquals("", badge(items.get("账号")));

        // dragged to the right half it docks on the right edge, closed
        DysdkFloatingMenuView menu = menus().get(0);
        View logo = menu.logoView;
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Moving to x = 2000 takes the logo into the right half; only the right-edge gravity bits
        // are checked, so vertical gravity may be anything.
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 2000, 300, 0));
        logo.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 2000, 300, 0));
        assertEquals(View.GONE, menu.menuRow.getVisibility());
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) menu.getLayoutParams()).gravity & Gravity.RIGHT);

        // A second creatIcon swaps in a new menu view instead of adding another.
        Dysdk.getInstance().creatIcon(activity);
        assertEquals(1, menus().size());
        assertNotSame(menu, menus().get(0));
        Dysdk.getInstance().quit();
        assertEquals(0, menus().size());
    }

    @Test
    public void eachItemReachesItsScreen() throws Exception {
        // This event's URL matches 分享's url, so 分享 opens a web dialog sized by the event (width
        // 300).
        server.events = "[{\"event_url\":\"https://share.example/e\",\"web_width\":300,\"web_height\":200}]";
        loginAndShowMenu();
        // the activity pop-up after login adds its acts as items
        Dy.showActivity("[{\"url\":\"https://act.example/x\",\"icon\":\"d\",\"title\":\"活动\",\"web_width\":310,\"web_height\":220}]",
                "https://act.example/a", 320, 240, true);
        shown("dysdk_webview_fragment");
        Dy.floatItems.add(new FloatItem("红包", 0x99000000, 0x99000000, "\ue600", "0"));
        // Gives the added 红包 item badge 1, which is read when it is tapped.
        Dy.floatingMenu.report("红包", "1");

        tap("账号");
        assertTrue(shown("dysdk_user_fragment") instanceof UserFragment);
        tap("客服");
        assertTrue(shown("dysdk_kefu_fragment") instanceof KefuFragment);
        tap("签到");
        // 签到 opens the sign page in the web dialog.
        assertEquals("https://sdk.portal.example/sdk/sign/index.html", shown("dysdk_webview_fragment").getArguments().getString("webUrl"));
        tap("盒子");
        // 盒子 has no url and shows an install prompt.
        shadowOf(Looper.getMainLooper()).idle();
        // its install prompt closes on cancel
        activity.getFragmentManager().findFragmentByTag("dysdk_dialog_fragment").getView()
                .findViewById(R.id.dy_dialog_btn_cancel).performClick();
        activity.getFragmentManager().executePendingTransactions();
        assertNull(activity.getFragmentManager().findFragmentByTag("dysdk_dialog_fragment"));
        tap("试炼");
        // An item with its own url, such as 试炼, opens the landscape web activity with that URL.
        assertEquals("https://trial.example/t", started(DysdkWebLandscapeActivity.class).getStringExtra("webUrl"));
        tap("分享");
        Bundle share = shown("dysdk_webview_fragment").getArguments();
        assertEquals("https://share.example/e", share.getString("webUrl"));
        assertEquals(300, share.getInt("webWidth"));
        assertEquals("1", badge(tap("红包")));
        // 红包 starts the tower detail activity.
        started(DysdkTowerDetailActivity.class);
        tap("活动");
        Bundle act = shown("dysdk_webview_fragment").getArguments();
        assertEquals("https://act.example/x", act.getString("webUrl"));
        assertEquals(310, act.getInt("webWidth"));
        assertEquals(220, act.getInt("webHeight"));
        // The act's own size and the whole acts list are passed to the web dialog.
        assertEquals("活动", new JSONArray(act.getString("acts")).getJSONObject(0).getString("title"));

        // is_sign 2 offers 充值 instead of 签到
        Dy.floatItems.clear();
        Dy.info.setIs_sign(2);
        // creatIcon builds a new menu, so the changed is_sign takes effect without logging in
        // again.
        Dysdk.getInstance().creatIcon(activity);
        tap("充值");
        assertTrue(shown("dysdk_ptb_pay_fragment") instanceof PtbPayFragment);
    }
}
