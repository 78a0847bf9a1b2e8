/*
 * Covers the two ways an APK reaches the install screen: Dy.checkUpgrade comparing ver.json in the
 * assets with the server's version, and a web page's downLoad prompt passed to the system
 * DownloadManager. Both end in an ACTION_VIEW intent with the package-archive MIME type and a
 * content URI. setUp clears FileProvider's cached roots and resets SDK state. It then initialises
 * the SDK on an activity with permissions granted and marks external storage as mounted.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.widget.DysdkWebView;
import com.galdario.dysdk.widget.DysdkWebViewTest;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import sdkserver.SdkServer;
import testsupport.SdkStub;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {
    private static final String APK = "application/vnd.android.package-archive";
    private SdkServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the first roots; each test has its own storage
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = SdkStub.server();
        SdkStub.reset();
        activity = SdkStub.activity();
        SdkStub.initSdk(activity);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The activity with assets holding ver.json {"version": version}. */
    private Context withVersionAsset(int version) throws Exception {
        // A zip laid out like an APK, which AssetManager reads files under assets/ from.
        File zip = new File(activity.getCacheDir(), "ver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/ver.json"));
            out.write(("{\"version\":" + version + "}").getBytes("UTF-8"));
        }
        // The AssetManager constructor and addAssetPath are hidden API, hence the reflective
        // calls.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        // Only getAssets differs; every other call reaches the activity.
        return new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    @Test
    public void checkUpgradeDownloadsTheNewerPackageAndAsksToInstallIt() throws Exception {
        server.upgradeVersion = 2;
        // The asset says version 1 while the server offers 2, so an upgrade is found. The get
        // request must carry version=1.
        Dy.checkUpgrade(withVersionAsset(1));
        SdkStub.await(() -> activity.getFragmentManager().findFragmentByTag("dysdk_dialog_fragment") != null);
        assertEquals("1", server.last("get").params.get("version"));
        ConfirmDialogFragment dialog = (ConfirmDialogFragment) activity.getFragmentManager().findFragmentByTag("dysdk_dialog_fragment");
        dialog.getView().findViewById(R.id.dy_dialog_btn_confirm).performClick();
        // Confirming downloads the package before the install intent starts, so the test waits for
        // it.
        SdkStub.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The content URI maps to files/game_2, and the saved file holds exactly the body the
        // server returned for download/game_2.apk.
        assertEquals("content://com.galdario.dysdk/dysdk_files/game_2", install.getData().toString());
        File apk = new File(activity.getFilesDir(), "game_2");
        assertEquals("stand-in package download/game_2.apk", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
    }

    @Test
    public void pageDownloadIsInstalledWhenTheDownloadManagerCompletes() throws Exception {
        String url = "https://sdk.portal.example/download/game_2.apk";
        DysdkWebView web = new DysdkWebView(activity, null);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The argument is the URL and the file name joined by @@@. Neither this page's host nor
        // the plain-http portal page leads to a download request.
        DysdkWebViewTest.prompt(web, "https://ads.example/page.html", "downLoad", url + "@@@game.apk");
        DysdkWebViewTest.prompt(web, "http://sdk.portal.example/box.html", "downLoad", url + "@@@game.apk");
        assertEquals(0, shadowOf(manager).getRequestCount());
        // Only the https page on sdk.portal.example is accepted, giving one request for the given
        // URL.
        DysdkWebViewTest.prompt(web, "https://sdk.portal.example/box.html", "downLoad", url + "@@@game.apk");
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(shadowOf(manager).getRequest(0)).getUri());
        File apk = new File(Dy.getDownloadPath());
        // Robolectric's DownloadManager writes nothing, so a one-byte file is put where
        // Dy.getDownloadPath points before completion is signalled.
        Files.write(apk.toPath(), new byte[]{1});

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Idling runs the completion receiver, which starts the install of game.apk through the
        // dysdk_download root.
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        assertEquals("content://com.galdario.dysdk/dysdk_download/game.apk", install.getData().toString());
    }
}
