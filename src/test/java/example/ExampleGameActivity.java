/*
 * Host activity wiring the SDK into a game in the way a real title would. onCreate shows a centred
 * login button, starts the GdSplashActivity privacy and permission flow, and registers with
 * GdChannel. Permission results and the resume, pause and destroy callbacks are forwarded to the
 * SDK. A login tap calls GdChannel.gameLogin, and its callback stores the result in loginResult,
 * which StartGame polls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;

import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.soldetix.init.GdChannel;
import com.soldetix.init.GdSplashActivity;

/** A game's launch activity: the host's part of the SDK and nothing more. */
public class ExampleGameActivity extends Activity {
    /**
     * Tapped and read directly by StartGame and StartGameTest.
     */
    public Button loginButton;
    public DysdkResBean loginResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginButton = new Button(this);
        loginButton.setText("开始游戏");
        FrameLayout root = new FrameLayout(this);
        // -2 by -2 is WRAP_CONTENT on both axes, so the button keeps its own size and sits in the
        // centre of the frame.
        root.addView(loginButton, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        setContentView(root);
        // The privacy and permission flow starts here, before GdChannel is told of the activity.
        GdSplashActivity.onCreate(this, getApplicationContext());
        GdChannel.activityCreate(this);
        GdChannel.setAppLogoutListener(this, () -> System.out.println("[game] logout callback: back to the title screen"));
        loginButton.setOnClickListener(v -> GdChannel.gameLogin(this, new DysdkCallbackListener() {
            @Override
            public void callback(DysdkResBean res) {
                // Set from the login callback; StartGame waits on this becoming non-null.
                loginResult = res;
                System.out.println("[game] login callback: code=" + res.getCode() + " msg=" + res.getMsg());
            }
        }));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed to both handlers, GdSplashActivity first. In StartGame.launch,
        // this path carries the storage grant that lets the SDK's init go out.
        GdSplashActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        GdChannel.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GdChannel.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GdChannel.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GdChannel.onDestroy(this);
    }
}
