/*
 * Shows a full-screen page with no title bar that loads the URL from the launching intent's
 * "webUrl" extra into the layout's web view.
 */
package com.galdario.dysdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import com.galdario.dysdk.R;
import com.galdario.dysdk.widget.DysdkWebView;

public class DysdkTowerDetailActivity extends Activity {

    public DysdkWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dysdk_web_activity_view);
        webView = findViewById(R.id.dysdk_web_activity_web);
        // A plain WebViewClient keeps followed links inside this web view rather than handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("webUrl"));
    }
}
