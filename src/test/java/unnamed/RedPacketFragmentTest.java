/*
 * Follows the tower red-packet event of game 75 from login through game logs. The server's tower
 * map gives role 5001 a record with floor 3. After initData(75, ...) and login, the SDK asks for
 * the tower state with an empty role id and shows the red-packet fragment. report() sends a
 * DysdkReportingLogBean for player 5001 through gameLog and idles the looper. The steps that
 * follow check the role state, the float item, the signed game log, the detail activity, level
 * reports and the floors kept in Dy.prefs.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Looper;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;
import com.galdario.dysdk.activity.DysdkTowerDetailActivity;
import com.galdario.dysdk.modle.DysdkReportingLogBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class RedPacketFragmentTest {
    private Activity activity;

    /**
     * Every report is for player 5001 on server s7, so tower state and floors are keyed by "5001".
     */
    private void report(int type, String data) {
        DysdkReportingLogBean log = new DysdkReportingLogBean();
        log.setType(type);
        log.setPlayerId("5001");
        log.setPlayerName("hero");
        log.setServerId("s7");
        log.setData(data);
        Dysdk.getInstance().gameLog(activity, log);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void towerEventOfGame75StartsFromLoginAndAGameLog() {
        SdkServer server = SdkStub.server();
        SdkStub.reset();
        Map<String, String> role = new HashMap<>();
        role.put("role_name", "hero");
        role.put("start_at", "1700000000");
        role.put("end_at", "1900000000");
        role.put("server_id", "7");
        role.put("floor", "3");
        server.tower.put("5001", role);
        activity = SdkStub.activity();
        SdkStub.initSdk(activity);
        Dysdk.getInstance().initData(75, 1001, "example", "gd");
        SdkStub.login(activity, "player1", "pass123");
        FragmentManager fm = activity.getFragmentManager();
        // login asks the state for no role: the event is open, the role not yet known; its home page shows
        SdkStub.await(() -> Dy.needTowerState);
        // The first tower request carries an empty role_id, and no state bean is stored yet.
        assertEquals("", server.last("tower").params.get("role_id"));
        assertNull(Dy.info.getTowerStateBean());
        SdkStub.await(() -> fm.findFragmentByTag("dysdk_redpacket_fragment") != null);
        fm.findFragmentByTag("dysdk_redpacket_fragment").getView().findViewById(R.id.dysdk_redpacket_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dysdk_redpacket_fragment"));
        Dysdk.getInstance().creatIcon(activity);

        // a game log of a role at level 5 or more asks that role's state
        report(2, "{\"level\":\"12\",\"serverName\":\"s7\"}");
        SdkStub.await(() -> fm.findFragmentByTag("dysdk_redpacket_fragment") != null);
        // The level-12 log asks for role 5001's state, clears needTowerState and stores the level
        // in the state bean.
        assertEquals("5001", server.last("tower").params.get("role_id"));
        assertFalse(Dy.needTowerState);
        assertEquals("hero", Dy.info.getTowerStateBean().getRoleName());
        assertEquals(12, Dy.info.getTowerStateBean().getRoleLevel());
        // The last float item becomes the red-packet entry, with badge "1".
        FloatItem item = Dy.floatItems.get(Dy.floatItems.size() - 1);
        assertEquals("红包", item.title);
        assertEquals("1", item.badge);
        SdkStub.await(() -> !server.gameLogs.isEmpty());
        Map<String, String> posted = server.gameLogs.get(0);
        assertEquals("2", posted.get("type"));
        // The sign is the md5 of the uid, "s7", the posted time and the salt string, joined in
        // that order.
        assertEquals(Dy.md5(Dy.info.getUserInfo().getUid() + "s7" + posted.get("time") + "YOUR_SIGN_SALT"), posted.get("sign"));
        RedPacketFragment packet = (RedPacketFragment) fm.findFragmentByTag("dysdk_redpacket_fragment");
        // The image must be loaded before the click. The click starts DysdkTowerDetailActivity and
        // closes the fragment.
        SdkStub.await(() -> packet.imageView.getDrawable() != null);
        packet.imageView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DysdkTowerDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(fm.findFragmentByTag("dysdk_redpacket_fragment"));

        // level reports: the 1st keeps the floor, the 2nd shows the event, no later one
        report(6, "{\"level\":9}");
        // The first level report stores 8 under "5001" in Dy.prefs and shows nothing.
        assertEquals(8, Dy.prefs.getInt("5001", 0));
        assertNull(fm.findFragmentByTag("dysdk_redpacket_fragment"));
        report(6, "{\"level\":9}");
        RedPacketFragment again = (RedPacketFragment) fm.findFragmentByTag("dysdk_redpacket_fragment");
        assertNotNull(again);
        // Tapping nosee and then close sets isTowerHomeShow to false. After that, neither a third
        // report nor showTowerHome(false) shows the fragment.
        again.getView().findViewById(R.id.dysdk_redpacket_nosee).performClick();
        again.getView().findViewById(R.id.dysdk_redpacket_close).performClick();
        report(6, "{\"level\":9}");
        assertNull(fm.findFragmentByTag("dysdk_redpacket_fragment"));
        assertFalse(Dy.loginPrefs.getBoolean("isTowerHomeShow", true));
        Dy.showTowerHome(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fm.findFragmentByTag("dysdk_redpacket_fragment"));

        final boolean[] floorDone = {false};
        // The floor query for 5001 reads the server's floor 3 into the floor bean and overwrites
        // the stored 8 under "5001" with 3.
        Dy.queryTowerFloor(5001, res -> floorDone[0] = true);
        SdkStub.await(() -> floorDone[0]);
        assertEquals(3, Dy.info.getTowerFloorBean().getFloor());
        assertEquals(3, Dy.prefs.getInt("5001", 0));
    }
}
