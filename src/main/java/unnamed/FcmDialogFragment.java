/*
 * Real-name verification dialog: it collects a name and an ID card number and posts them to the
 * "fcm" endpoint. On success it marks the current user as verified and reports code 1 to the
 * static FcmListenerHolder.listener. Closing it by the optional close icon reports code 0. The
 * dialog can't be dismissed by touching outside it or by the back key, so those two paths are the
 * only ways it reports a result. onAttach reads the "close_show" argument before onCreateView uses
 * it.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 防沉迷实名认证
 */
public class FcmDialogFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    /**
     * Filled from the "close_show" argument in onAttach. Without arguments it stays 0 and the
     * close icon is never set up.
     */
    public int closeShow = 0; //1 显示关闭按钮
    public EditText nameEdit;
    public EditText idCardEdit;
    public Button submitButton;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        if (getArguments() != null) {
            closeShow = getArguments().getInt("close_show");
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
        // With no dialog, which is the case when the fragment is embedded rather than shown, no
        // view is built at all.
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns true for the back key on both press and release, so the key is consumed
                // and the dialog stays open.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window == null || inflater == null) {
            return null;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.windowAnimations = R.style.dysdk_dialog_right_animation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive mode with the navigation bar hidden is only set on KitKat and later, where
            // these flags exist.
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        Typeface ttf = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
        // Inflated into the container argument, which the framework passes as null for a shown
        // dialog.
        View view = inflater.inflate(R.layout.dysdk_fcm_view, container);

        // Only when closeShow is 1 does the close icon get a click listener, the icon font and
        // VISIBLE. Any other value leaves the layout's own state.
        if (closeShow == 1) {
            TextView closeTtf = view.findViewById(R.id.dysdk_fcm_close_ttf);
            closeTtf.setOnClickListener(this);
            closeTtf.setTypeface(ttf);
            closeTtf.setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.dysdk_fcm_name_ttf)).setTypeface(ttf);
        ((TextView) view.findViewById(R.id.dysdk_fcm_idcard_ttf)).setTypeface(ttf);
        nameEdit = view.findViewById(R.id.dysdk_fcm_name_edit);
        idCardEdit = view.findViewById(R.id.dysdk_fcm_idcard_edit);
        submitButton = view.findViewById(R.id.dysdk_fcm_btn);
        submitButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_fcm_close_ttf) {
            dismiss();
            // Dismisses first and then reports code 0, so the listener runs after the dialog is
            // gone. FcmListenerHolder.listener must be set before this dialog is shown.
            FcmListenerHolder.listener.onResult(0, "取消认证", "");
        } else if (viewId == R.id.dysdk_fcm_btn) {
            submitFcm();
        }
    }

    //提交实名信息
    public final void submitFcm() {
        // Both fields are trimmed, so input that is only spaces counts as empty and is rejected
        // with a toast.
        String realName = nameEdit.getText().toString().trim();
        String idCard = idCardEdit.getText().toString().trim();
        if (realName.isEmpty() || idCard.isEmpty()) {
            Dy.showToast(context, "姓名和身份证号均不能为空");
            return;
        }
        // The body starts with "&" and holds a type of "fcm" and both fields URL-encoded. For
        // example a name "A B" is sent as realName=A+B.
        String postData = "&type=fcm&realName=" + encodeParam(realName) + "&idCard=" + encodeParam(idCard);
        // The button stays disabled until the HTTP callback runs, which blocks repeat submits
        // while a request is in flight.
        submitButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("fcm", postData, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                submitButton.setEnabled(true);
                // A transport code of 0 means a response arrived. The JSON "code" then decides the
                // outcome: 1 verified, -22 re-initialises the SDK, and anything else shows the
                // "result" text.
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            // Updates the cached user's verification flag before notifying the
                            // listener, so a listener that reads Dy.info sees the new state.
                            Dy.info.getUserInfo().setFcm(1);
                            Dy.showToast(context, "认证成功");
                            dismiss();
                            FcmListenerHolder.listener.onResult(1, "认证成功", "");
                        } else if (code == -22) {
                            Dy.reInit(context);
                        } else {
                            Dy.showToast(context, jsonObject.getString("result"));
                        }
                    } catch (JSONException e) {
                        Dy.showToast(context, "解析数据失败");
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(context, httpBean.getMsg());
                }
            }
        });
    }

    /**
     * URL-encodes as UTF-8 and falls back to the raw value if that charset is unsupported.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
