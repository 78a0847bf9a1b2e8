/*
 * Checks under Robolectric that the floating menu added by creatFloatView, once clicked on its
 * logo, starts the landscape web activity and passes the given URL in the "webUrl" extra.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.activity.DysdkWebLandscapeActivity;
import com.galdario.dysdk.floating.DysdkFloatingMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewKitTest {

    @Test
    public void creatFloatViewIconOpensItsUrlLandscape() {
        SdkStub.server();
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        SdkStub.initSdk(activity);
        Dysdk.getInstance().creatFloatView(activity, "https://game.example/xyx");

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The menu is taken to be the last child added to the activity's content frame, so the
        // cast fails if any view is attached after it.
        DysdkFloatingMenuView icon = (DysdkFloatingMenuView) content.getChildAt(content.getChildCount() - 1);
        icon.logoView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the started activity's class and its "webUrl" extra are checked, and both must
        // match exactly.
        assertEquals(DysdkWebLandscapeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://game.example/xyx", intent.getStringExtra("webUrl"));
    }
}
