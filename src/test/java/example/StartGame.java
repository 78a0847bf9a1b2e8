/*
 * Plays the example game's first screens under Robolectric as a player would, and prints a running
 * account. The steps are launch, agree to the privacy terms, grant the permissions asked for, and
 * wait for the init reply. The player then taps login and, if a registration dialog offers its
 * button, taps that and waits for the login callback. After each step, look advances the main
 * looper and prints dialogs and toasts not printed before. The run ends by listing the server's
 * recorded requests and saving a PNG of the window with its showing dialogs drawn on top.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.soldetix.init.GdSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import testsupport.SdkStub;

/** The start: the example game under Robolectric against the SDK server stand-in, played through its first screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    /**
     * Dialogs already printed; Set.add returning false keeps a dialog from being printed twice
     * across look calls.
     */
    private final Set<Dialog> seen = new HashSet<>();
    /**
     * How many toasts have been printed so far; look advances it up to
     * ShadowToast.shownToastCount().
     */
    private int toasts;
    private ExampleGameActivity game;

    /** Set false by StartGameTest, which plays the same start silently. */
    boolean print = true;

    @Test
    public void start() throws Exception {
        SdkStub.reset();
        launch();
        say("[player] taps " + game.loginButton.getText());
        game.loginButton.performClick();
        look(500);
        // The buildDir system property picks the output directory, with target as the default.
        File png = new File(System.getProperty("buildDir", "target"), "start-game.png");
        screenshot(png);
        View enter = ShadowDialog.getLatestDialog().findViewById(R.id.dysdk_reg_btn);
        // findViewById gives null when the latest dialog has no dysdk_reg_btn, and then the
        // registration step is skipped.
        if (enter != null) {
            say("[player] taps " + ((TextView) enter).getText());
            enter.performClick();
            SdkStub.await(() -> game.loginResult != null);
            look(500);
        }
        say("[start] requests to the SDK server: " + SdkStub.server().requests.size());
        for (Object r : SdkStub.server().requests) {
            say("  " + r);
        }
        say("[start] screen saved to " + png.getAbsolutePath());
    }

    /** From the game's launch to the SDK's init reply: privacy agreed, storage granted; returns the game. */
    ExampleGameActivity launch() {
        say("[start] launching the example game");
        game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        // Any permission request made while the activity was set up is kept aside here. It is
        // granted only after init has replied, whereas the request made on agreeing is granted
        // first.
        ShadowActivity.PermissionsRequest sdkAsk = shadowOf(game).getLastRequestedPermission();
        look(600);
        say("[player] agrees to the privacy terms");
        ShadowDialog.getLatestDialog().findViewById(R.id.dysdk_privacy_agree).performClick();
        grant(shadowOf(game).getLastRequestedPermission());
        SdkStub.await(() -> GdSplashActivity.isInitHttpOut2);
        grant(sdkAsk);
        // Waits for the customer-service info the next lines dereference, which arrives after both
        // grants.
        SdkStub.await(() -> Dy.info.getKefuInfo() != null);
        look(100);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only log lines with this prefix are echoed, as the SDK's init callback output.
            if (item.msg.startsWith("initSdk code:")) {
                say("[sdk] init callback: " + item.msg);
            }
        }
        say("[sdk] init: status=" + Dy.status + " kefu qq=" + Dy.info.getKefuInfo().getQq()
                + " tel=" + Dy.info.getKefuInfo().getTel() + " gzh=" + Dy.info.getKefuInfo().getGzh());
        return game;
    }

    private void say(String line) {
        if (print) {
            System.out.println(line);
        }
    }

    /** The player grants what the game asked for, as the system dialog would report it. */
    private void grant(ShadowActivity.PermissionsRequest asked) {
        // A null request, meaning nothing was asked, is skipped. Otherwise the shadow application
        // is granted the permissions so later checks agree. A fresh int array is all zeros, which
        // equals PERMISSION_GRANTED, so every permission reads as granted.
        if (asked != null) {
            say("[player] grants " + String.join(", ", asked.requestedPermissions) + " (request " + asked.requestCode + ")");
            shadowOf(game.getApplication()).grantPermissions(asked.requestedPermissions);
            game.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
    }

    /** Lets ms of main-thread time pass, then prints dialogs and toasts that appeared. */
    void look(long ms) {
        // Moves the paused looper's clock forward by ms, running every message due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && seen.add(d)) {
                StringBuilder texts = new StringBuilder();
                texts(d.getWindow().getDecorView(), texts);
                say("[dialog] " + texts);
            }
        }
        // Catches up one toast per count step, so each look reports only toasts shown since the
        // previous look.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            say("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Depth-first walk collecting the text of visible TextViews, buttons included, each preceded
     * by " | ". A view that is not VISIBLE is skipped along with its whole subtree.
     */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" | ").append(((TextView) v).getText());
        }
        // The instanceof test in the condition guards the cast, so a leaf view ends the loop at
        // once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The activity's window with the dialogs that show drawn centred over it. */
    private void screenshot(File file) throws Exception {
        View root = game.getWindow().getDecorView();
        // Needs a laid-out decor view, because Bitmap.createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs) {
            View v = d.getWindow().getDecorView();
            // Dialogs never laid out (zero width) are left out of the picture.
            if (d.isShowing() && v.getWidth() > 0) {
                canvas.save();
                // Centres the dialog on the window: for example, a 600-wide dialog over a
                // 1080-wide window is drawn from x = 240.
                canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
                v.draw(canvas);
                canvas.restore();
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
