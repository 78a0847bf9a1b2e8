/*
 * Dialog that hosts a DysdkWebView. onAttach reads the URL, box size in dp, mask flag, padding
 * flag, close flag, acts string and a "don't show today" switch flag from the arguments.
 * onCreateView sizes the box and loads the URL with a plain WebViewClient, and onStart stretches
 * the window to the full screen. The close view dismisses and then calls the optional logout
 * listener.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.utils.DysdkLogoutListener;
import com.galdario.dysdk.widget.DysdkWebView;

import java.util.Date;

public class WebViewFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    public String webUrl;
    /**
     * Any value above 0 shows the close view.
     */
    public int closeShow = 0;
    /**
     * 0 in either dimension means that side matches the parent.
     */
    public int webWidth = 0;
    public int webHeight = 0;
    /**
     * Only the value 1 is acted on, both here and for noPadding.
     */
    public int isBackgroundColor = 0;
    public int noPadding = 0;
    /**
     * Passed to the web view together with this fragment through setActivityJson.
     */
    public String acts;
    public boolean noSeeSwitchShow = false;
    public DysdkWebView webView;
    public DysdkLogoutListener logoutListener;

    public void setLogoutListener(DysdkLogoutListener listener) {
        this.logoutListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        Bundle args = getArguments();
        if (args != null) {
            webUrl = args.getString("webUrl");
            closeShow = args.getInt("close_show");
            webWidth = args.getInt("webWidth");
            webHeight = args.getInt("webHeight");
            isBackgroundColor = args.getInt("isBackgroundColor");
            noPadding = args.getInt("no_padding");
            acts = args.getString("acts");
            noSeeSwitchShow = args.getBoolean("noSeeSwitchShow");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The back key is consumed, so it neither closes the dialog nor navigates the web
                // view back.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window == null || inflater == null) {
            return null;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        //遮罩背景
        window.setBackgroundDrawable(new ColorDrawable(isBackgroundColor == 1 ? 0x99000000 : 0x00000000));

        View view = inflater.inflate(R.layout.dysdk_webview_view, container);
        RelativeLayout webBox = view.findViewById(R.id.dysdk_webview_box);
        ViewGroup.LayoutParams boxParams = webBox.getLayoutParams();
        // Example: webWidth 300 becomes Dy.dp2px(300) pixels, while 0 falls back to MATCH_PARENT.
        boxParams.width = webWidth > 0 ? Dy.dp2px(webWidth) : ViewGroup.LayoutParams.MATCH_PARENT;
        boxParams.height = webHeight > 0 ? Dy.dp2px(webHeight) : ViewGroup.LayoutParams.MATCH_PARENT;
        webBox.setLayoutParams(boxParams);
        // Unless no_padding is 1, the box gets 10 dp of padding on each side and the framed
        // background drawable.
        if (noPadding != 1) {
            int padding = Dy.dp2px(10f);
            webBox.setPadding(padding, padding, padding, padding);
            webBox.setBackgroundResource(R.drawable.dysdk_webview_box_bg);
        }

        if (closeShow > 0) {
            TextView closeText = view.findViewById(R.id.dysdk_webview_close);
            closeText.setOnClickListener(this);
            closeText.setVisibility(View.VISIBLE);
        }

        if (noSeeSwitchShow) {
            Switch noSeeSwitch = view.findViewById(R.id.dysdk_webview_nosee_switch);
            noSeeSwitch.setVisibility(View.VISIBLE);
            // Checking stores the current time in milliseconds under isAdShow, and unchecking
            // stores 0. The value is a Long, so PrefsHelper.put writes it with putLong, and save
            // applies it asynchronously.
            noSeeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //今日不再提示
                    Dy.prefs.put("isAdShow", Long.valueOf(isChecked ? new Date().getTime() : 0L));
                    Dy.prefs.save();
                }
            });
        }

        webView = view.findViewById(R.id.dysdk_webview_web);
        webView.setActivityJson(this, acts);
        // A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(webUrl);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // Each start stretches the dialog window to the full screen, so the mask covers
            // everything and the sized box is laid out within the whole screen.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dysdk_webview_close) {
            dismiss();
            // The listener is optional and runs only after the dialog has been dismissed.
            if (logoutListener != null) {
                logoutListener.callback();
            }
        }
    }
}
