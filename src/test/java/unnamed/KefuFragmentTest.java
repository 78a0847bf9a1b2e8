/*
 * Drives the kefu fragment opened by Dy.showKefu, using Robolectric's shadow application to deny
 * or grant permissions. The copy button must fill the clipboard at once. The call and image-save
 * buttons must first request a permission and act only after dysdkPermissionsResult receives a
 * granted result for the matching request code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class KefuFragmentTest {

    @Test
    public void copiesQqCallsAfterAskingAndSavesImages() {
        SdkStub.server();
        SdkStub.reset();
        Activity activity = SdkStub.activity();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowActivity shadow = shadowOf(activity);
        SdkStub.initSdk(activity);
        Dy.showKefu();
        // The main looper is idled so that the fragment transaction has run before the fragment is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getFragmentManager().findFragmentByTag("dysdk_kefu_fragment").getView();

        view.findViewById(R.id.dysdk_kefu_qq_copy).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("800100200", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        view.findViewById(R.id.dysdk_kefu_tel_call).performClick();
        // The call click must request a permission under code 87 and start only the
        // permission-request activity; the null second activity shows that no call intent is
        // queued yet.
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        assertEquals(87, asked.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity());
        // The permission is granted in the shadow application first, then code 87 with a result of
        // 0 (PERMISSION_GRANTED) is passed in, which releases the pending tel: call.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        Dysdk.getInstance().dysdkPermissionsResult(activity, 87, asked.requestedPermissions, new int[]{0});
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());

        // Files are counted before and after each step, so files already in DCIM/Soldetix do not
        // affect the result.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Soldetix");
        int saved = count(dir);
        // With write access denied, the save click must ask under code 88 and write no file.
        app.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.findViewById(R.id.dysdk_kefu_gzh_save).performClick();
        asked = shadow.getLastRequestedPermission();
        assertEquals(88, asked.requestCode);
        assertEquals(saved, count(dir));
        app.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dysdk.getInstance().dysdkPermissionsResult(activity, 88, asked.requestedPermissions, new int[]{0});
        assertEquals(saved + 1, count(dir));
        assertEquals("公众号已保存到相册，可在微信中搜索关注", ShadowToast.getTextOfLatestToast());

        // the registration image kept for permission 86
        Dy.accountBitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // Result code 86 must write the bitmap set in Dy.accountBitmap as a second file and then
        // clear that field to null.
        Dysdk.getInstance().dysdkPermissionsResult(activity, 86, asked.requestedPermissions, new int[]{0});
        assertEquals(saved + 2, count(dir));
        assertNull(Dy.accountBitmap);
    }

    /**
     * File.list returns null when the directory is missing, which is counted as zero files.
     */
    private static int count(File dir) {
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }
}
