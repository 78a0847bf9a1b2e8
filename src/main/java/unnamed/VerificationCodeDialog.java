/*
 * Captcha dialog. onCreateView loads an image through a "get" request of type captcha, tapping the
 * image reloads it, and confirm sends the typed code as checkcaptcha. In both responses the inner
 * JSON code decides: 1 is success, -22 calls Dy.reInit, and anything else toasts its result text.
 * A passed check sends a code-0 DysdkResBean to the listener set through setCallbackListener and
 * dismisses; a failed one clears the input and loads a new image.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 图形验证码：短信验证码请求返回-100时弹出，校验通过后回调code 0
 */
public class VerificationCodeDialog extends DialogFragment implements View.OnClickListener {

    public Context context;
    /**
     * Must be set before a check can succeed, since checkCaptcha calls it with no null check.
     */
    public DysdkCallbackListener callbackListener;
    public ImageView codeImage;
    public EditText codeEdit;
    public Button confirmButton;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    public void setCallbackListener(DysdkCallbackListener listener) {
        this.callbackListener = listener;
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
                // Consuming the back key leaves the close glyph as the only way to cancel.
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
        // The close control is an icon-font glyph, and it needs this typeface.
        Typeface ttf = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
        View view = inflater.inflate(R.layout.dysdk_verification_code_view, container);
        TextView closeTtf = view.findViewById(R.id.dysdk_verification_code_close_ttf);
        closeTtf.setTypeface(ttf);
        closeTtf.setOnClickListener(this);
        codeImage = view.findViewById(R.id.dysdk_verification_code_img);
        codeImage.setOnClickListener(this);
        codeEdit = view.findViewById(R.id.dysdk_verification_code_edit);
        confirmButton = view.findViewById(R.id.dysdk_verification_code_btn);
        confirmButton.setOnClickListener(this);
        loadCaptcha();
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_verification_code_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_verification_code_img) {
            loadCaptcha();
        } else if (viewId == R.id.dysdk_verification_code_btn) {
            checkCaptcha();
        }
    }

    //获取图形验证码
    public final void loadCaptcha() {
        DysdkHttpHelper.getInstance().post("get", "&type=captcha", new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                // There are two layers: httpBean code 0 means the request itself worked, and the
                // code inside the returned JSON then picks the branch.
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            // The result field holds Base64 image bytes. decodeByteArray returns
                            // null for undecodable bytes, and passing null clears the image.
                            byte[] bytes = Base64.decode(jsonObject.getString("result"), Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            codeImage.setImageBitmap(bitmap);
                        } else if (code == -22) {
                            // Code -22 calls Dy.reInit(context) instead of showing a message.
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

    //校验图形验证码
    public final void checkCaptcha() {
        String code = codeEdit.getText().toString().trim();
        // The input is trimmed first, so a whitespace-only entry also counts as empty.
        if (code.isEmpty()) {
            Dy.showToast(context, "验证码不能为空");
            return;
        }
        // Disabled until the response arrives and re-enabled in every branch, so one tap sends one
        // check.
        confirmButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("get", "&type=checkcaptcha&code=" + Dy.encodeParam(code), new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                confirmButton.setEnabled(true);
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        if (code == 1) {
                            DysdkResBean resBean = new DysdkResBean();
                            resBean.setCode(0);
                            resBean.setMsg("验证成功");
                            // The listener is notified before dismiss, while the dialog is still
                            // attached.
                            callbackListener.callback(resBean);
                            dismiss();
                        } else if (code == -22) {
                            Dy.reInit(context);
                        } else {
                            Dy.showToast(context, jsonObject.getString("result"));
                            // After a wrong code the field is cleared and a new image requested,
                            // so the next answer applies to the new captcha.
                            codeEdit.setText("");
                            loadCaptcha();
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
}
