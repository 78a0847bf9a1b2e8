/*
 * Runs a phone-binding dialog: the user enters a number, requests an SMS code, then submits both
 * to bind the number to the current account. On success or code -44, the code request locks the
 * code button for the number of seconds the server returns, using a CountDownTimer. Code -100
 * opens VerificationCodeDialog and retries once it reports 0, and -22 calls Dy.reInit. A bind with
 * code 1 stores the number in Dy.info's user info and dismisses. The back key and outside touches
 * are swallowed; a close icon appears only when the "close_show" argument is 1.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 绑定手机
 */
public class BindPhoneFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    /**
     * A value of 1 shows the close icon; the default 0, also used when there are no arguments,
     * leaves the dialog without a close control.
     */
    public int closeShow = 0;
    public EditText phoneEdit;
    public EditText codeEdit;
    public TextView codeButton;
    public Button bindButton;
    /**
     * Stays null until the first successful code request; onDismiss cancels it so it stops
     * updating the button.
     */
    public CountDownTimer countDownTimer = null;

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept as the context for toasts and for reInit inside the HTTP callbacks.
        context = activity;
        if (getArguments() != null) {
            closeShow = getArguments().getInt("close_show");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run before the dialog is created, which is why it sits in onCreate.
        setStyle(STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() == null) {
            // Without a dialog, for example when the fragment is added as a plain fragment, no
            // view is built at all.
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming only the back key keeps the dialog open while other keys pass through.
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
        // The immersive flags, available from KitKat, keep the navigation bar hidden while the
        // dialog shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        Typeface ttf = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
        View view = inflater.inflate(R.layout.dysdk_bind_phone_view, container);

        if (closeShow == 1) {
            TextView closeTtf = view.findViewById(R.id.dysdk_bind_phone_close_ttf);
            closeTtf.setOnClickListener(this);
            closeTtf.setTypeface(ttf);
            closeTtf.setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.dysdk_bind_phone_phone_ttf)).setTypeface(ttf);
        ((TextView) view.findViewById(R.id.dysdk_bind_phone_code_ttf)).setTypeface(ttf);
        phoneEdit = view.findViewById(R.id.dysdk_bind_phone_phone_edit);
        codeEdit = view.findViewById(R.id.dysdk_bind_phone_code_edit);
        codeButton = view.findViewById(R.id.dysdk_bind_phone_getcode_txt);
        codeButton.setOnClickListener(this);
        bindButton = view.findViewById(R.id.dysdk_bind_phone_btn);
        bindButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_bind_phone_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_bind_phone_getcode_txt) {
            sendSmsCode();
        } else if (viewId == R.id.dysdk_bind_phone_btn) {
            bindPhone();
        }
    }

    //发送手机验证码
    public final void sendSmsCode() {
        String phone = phoneEdit.getText().toString().trim();
        // The trimmed number is only checked for emptiness; its format is left to the server.
        if (phone.isEmpty()) {
            Dy.showToast(context, "手机号不能为空");
            return;
        }
        // The button stays disabled while the request runs so repeated taps don't send duplicates.
        // Every failure path below re-enables it, while success leaves that to the timer's
        // onFinish.
        codeButton.setEnabled(false);
        // The number is encoded with Dy.encodeParam before being joined into the form-style post
        // data.
        DysdkHttpHelper.getInstance().post("get", "&type=smscode&phoneAccount=" + Dy.encodeParam(phone), new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                // getCode 0 only means the HTTP layer got a response; the server's own code is
                // inside the returnData JSON.
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        // Code -44 takes the success path, and result is read as seconds: a result
                        // of 60 makes a 60000 ms timer that ticks about once a second from "60s"
                        // down.
                        if (code == 0 || code == -44) {
                            countDownTimer = new CountDownTimer(jsonObject.getInt("result") * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // The button is gray while counting; onFinish re-enables it
                                    // and restores the blue color and the label.
                                    codeButton.setTextColor(getResources().getColor(R.color.dysdkGray));
                                    codeButton.setText((millisUntilFinished / 1000) + "s");
                                }

                                @Override
                                public void onFinish() {
                                    codeButton.setEnabled(true);
                                    codeButton.setTextColor(getResources().getColor(R.color.dysdkBlue));
                                    codeButton.setText("获取验证码");
                                }
                            };
                            // A dialog closed while the request ran is gone: its timer would
                            // reach getResources on a detached fragment.
                            if (isAdded()) {
                                countDownTimer.start();
                            }
                        } else if (code == -22) {
                            // After a full SDK re-init the button is freed so the user can ask
                            // again.
                            Dy.reInit(context);
                            codeButton.setEnabled(true);
                        } else if (code == -100) {
                            // The verification dialog's success callback calls sendSmsCode again,
                            // which rereads the phone field.
                            showVerificationCodeDialog();
                            codeButton.setEnabled(true);
                        } else {
                            // Any other code carries a readable message in result, which is shown
                            // as it is.
                            Dy.showToast(context, jsonObject.getString("result"));
                            codeButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        Dy.showToast(context, "解析数据失败");
                        codeButton.setEnabled(true);
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(context, httpBean.getMsg());
                    codeButton.setEnabled(true);
                }
            }
        });
    }

    public final void showVerificationCodeDialog() {
        VerificationCodeDialog verificationCodeDialog = new VerificationCodeDialog();
        // When Dy.canShow returns false for this tag, nothing is shown and the new instance is
        // dropped.
        if (Dy.canShow("dysdk_verigication_code_fragment")) {
            verificationCodeDialog.setCallbackListener(new DysdkCallbackListener() {
                @Override
                public void callback(DysdkResBean resBean) {
                    // Only code 0 retries; any other code leaves the already re-enabled button for
                    // a manual retry.
                    if (resBean.getCode() == 0) {
                        sendSmsCode();
                    }
                }
            });
            verificationCodeDialog.show(Dy.fragmentManager, "dysdk_verigication_code_fragment");
        }
    }

    //绑定手机
    public final void bindPhone() {
        // phone is final because the callback writes it into the user info when the bind succeeds.
        final String phone = phoneEdit.getText().toString().trim();
        String phoneCode = codeEdit.getText().toString().trim();
        if (phone.isEmpty() || phoneCode.isEmpty()) {
            Dy.showToast(context, "手机验证码均不能为空");
            return;
        }
        String postData = "&type=bindphone&phoneAccount=" + Dy.encodeParam(phone) + "&phoneCode=" + Dy.encodeParam(phoneCode);
        bindButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("bind", postData, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                // The button is re-enabled first on every outcome, including a successful bind
                // just before dismiss.
                bindButton.setEnabled(true);
                if (httpBean.getCode() == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpBean.getReturnData());
                        int code = jsonObject.getInt("code");
                        // A successful bind is code 1, unlike the code request, where 0 means
                        // success.
                        if (code == 1) {
                            // Dy.info must be non-null here; the cached user info gets the bound
                            // number before the dialog closes.
                            Dy.info.getUserInfo().setBindPhone(phone);
                            Dy.showToast(context, "绑定成功");
                            dismiss();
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
                    // A transport-level failure shows the HTTP helper's message.
                    Dy.showToast(context, httpBean.getMsg());
                }
            }
        });
    }
}
