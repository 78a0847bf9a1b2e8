/*
 * Runs a two-step password reset in a dialog: the user proves a phone number with an SMS code, the
 * server answers with the accounts tied to that phone, and the user picks one and sets a new
 * password. onClick routes the buttons: the send-code button goes to sendSmsCode, the first submit
 * to submitPhoneVerification, whose reply parseUserList turns into spinner entries before swapping
 * layout_1 for layout_2, and the second submit to resetPassword with the chosen userAccount. Every
 * step reads rootView, which onCreateView sets, so none of them works before the view is created.
 * countDownTimer locks the send-code button for the wait the server reports, and it is cancelled
 * on dismiss and once the user list arrives.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetDialog extends DialogFragment implements View.OnClickListener {
    public Context context;
    public View rootView;
    /**
     * Created only by a successful send-code reply; null until then, which is why each cancel
     * checks for null first.
     */
    public CountDownTimer countDownTimer = null;
    public TextView getCodeView;
    /**
     * Account names from the server that back the spinner adapter; entries are only ever added.
     */
    public final List<String> users = new ArrayList<String>();
    /**
     * Set by the spinner's selection listener and read by resetPassword; null until a list has
     * been shown.
     */
    public String userAccount;

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept as context for toasts, the spinner adapter and the Dy calls made
        // from callbacks.
        this.context = activity;
        super.onAttach(activity);
    }

    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.dysdk_get_pwd_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_get_pwd_btn) {
            submitPhoneVerification();
        } else if (viewId == R.id.dysdk_get_pwd_getphonecode_ttf) {
            sendSmsCode();
        } else if (viewId == R.id.dysdk_get_pwd_btn_2) {
            resetPassword();
        } else if (viewId == R.id.dysdk_get_pwd_kefu) {
            Dy.showKefu();
        } else if (viewId == R.id.dysdk_get_pwd_kefu_2) {
            Dy.showKefu();
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // No title bar, with the SDK's dialog style applied on top.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Without a dialog, e.g. when the fragment is embedded rather than shown, no view is
        // built.
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back is consumed, and with outside touches ignored the dialog closes only
                // through the close icon or a dismiss in code.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return true;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window != null && layoutInflater != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.windowAnimations = R.style.dysdk_dialog_right_animation;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Immersive mode with the navigation bar hidden, available from KitKat onward.
                attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            window.setAttributes(attributes);
            // The icon font is loaded from assets; the glyph TextViews below draw their icons from
            // it.
            Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
            View view = layoutInflater.inflate(R.layout.dysdk_get_pwd_view, viewGroup);
            TextView closeTtf = view.findViewById(R.id.dysdk_get_pwd_close_ttf);
            closeTtf.setOnClickListener(this);
            closeTtf.setTypeface(typeface);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_phone_ttf)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_phonecode_ttf)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_user_ttf_2)).setTypeface(typeface);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_ttf_2)).setTypeface(typeface);
            this.getCodeView = view.findViewById(R.id.dysdk_get_pwd_getphonecode_ttf);
            this.getCodeView.setOnClickListener(this);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_kefu)).setOnClickListener(this);
            ((TextView) view.findViewById(R.id.dysdk_get_pwd_kefu_2)).setOnClickListener(this);
            Button phoneButton = view.findViewById(R.id.dysdk_get_pwd_btn);
            phoneButton.setOnClickListener(this);
            ViewGroup.LayoutParams phoneButtonParams = phoneButton.getLayoutParams();
            // Both submit buttons get their height set from Dy.dp2px(46.0f) rather than from the
            // layout file.
            phoneButtonParams.height = Dy.dp2px(46.0f);
            phoneButton.setLayoutParams(phoneButtonParams);
            Button resetButton = view.findViewById(R.id.dysdk_get_pwd_btn_2);
            resetButton.setOnClickListener(this);
            ViewGroup.LayoutParams resetButtonParams = resetButton.getLayoutParams();
            resetButtonParams.height = Dy.dp2px(46.0f);
            resetButton.setLayoutParams(resetButtonParams);
            this.rootView = view;
            // Hardware acceleration is forced on the window when the inflated view is not already
            // accelerated.
            if (!view.isHardwareAccelerated()) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            return view;
        }
        return null;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // Stops the countdown so its ticks no longer touch the send-code view after the dialog is
        // gone.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        super.onDismiss(dialogInterface);
    }

    public final void showVerifyCodeDialog() {
        final VerificationCodeDialog verifyCodeDialog = new VerificationCodeDialog();
        // Shown only when Dy.canShow allows this tag; a code of 0 from the verification dialog
        // sends the SMS request again, so a passed challenge goes straight back into sendSmsCode.
        if (Dy.canShow("dysdk_verigication_code_fragment")) {
            verifyCodeDialog.setCallbackListener(new DysdkCallbackListener() {
                public void callback(DysdkResBean dysdkResBean) {
                    if (dysdkResBean.getCode() == 0) {
                        PasswordResetDialog.this.sendSmsCode();
                    }
                }
            });
            verifyCodeDialog.show(Dy.fragmentManager, "dysdk_verigication_code_fragment");
        }
    }

    public final void submitPhoneVerification() {
        final EditText phoneEdit = this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit);
        EditText codeEdit = this.rootView.findViewById(R.id.dysdk_get_pwd_phonecode_edit);
        final Button phoneButton = this.rootView.findViewById(R.id.dysdk_get_pwd_btn);
        String phone = phoneEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        // Parameters are a query fragment with a leading ampersand; stup=1 marks this first step
        // and stup=2 marks the reset in resetPassword, both with type=editpwd.
        String params = "&phoneAccount=" + Dy.encodeParam(phone) + "&phonePassword=" + Dy.encodeParam(code) + "&type=editpwd&stup=1";
        if (phone.isEmpty() || code.isEmpty()) {
            Dy.showToast(this.context, "手机验证码均不能为空");
            return;
        }
        // The button stays disabled until the reply arrives, which blocks a double submit.
        phoneButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("edit", params, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                phoneButton.setEnabled(true);
                // A code of 0 only means the request went through; the server's own verdict is
                // inside the returned JSON that parseUserList reads.
                if (dysdkHttpBean.getCode() == 0) {
                    PasswordResetDialog.this.parseUserList(dysdkHttpBean.getReturnData());
                } else {
                    Dy.showToast(PasswordResetDialog.this.context, dysdkHttpBean.getMsg());
                }
            }
        });
    }

    public final void parseUserList(String data) {
        // The SMS step is finished, so the countdown on the send-code button is stopped.
        if (this.countDownTimer != null) {
            this.countDownTimer.cancel();
        }
        try {
            JSONObject response = new JSONObject(data);
            int code = response.getInt("code");
            // Success here is code 1 with result.status 1, unlike the send-code reply where
            // success is code 0; -22 goes to Dy.reInit, and any other code shows the server's
            // result text.
            if (code == 1) {
                JSONObject result = response.getJSONObject("result");
                if (result.getInt("status") == 1) {
                    JSONArray userArray = result.getJSONArray("users");
                    for (int index = 0; index < userArray.length(); index++) {
                        this.users.add(userArray.get(index).toString());
                    }
                    if (this.users.size() > 0) {
                        Spinner spinner = this.rootView.findViewById(R.id.dysdk_get_pwd_userName);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, this.users);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(arrayAdapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            // A Spinner also reports its initial selection once laid out, so
                            // userAccount normally holds the first account before the user touches
                            // the list.
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                PasswordResetDialog.this.userAccount = parent.getItemAtPosition(position).toString();
                            }

                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                    // The second step is shown whenever status is 1, even with no accounts;
                    // resetPassword then refuses because userAccount is still null.
                    this.rootView.findViewById(R.id.dysdk_get_pwd_layout_2).setVisibility(View.VISIBLE);
                    this.rootView.findViewById(R.id.dysdk_get_pwd_layout_1).setVisibility(View.GONE);
                } else {
                    Dy.showToast(this.context, "请按顺序操作");
                }
            } else if (code == -22) {
                Dy.reInit(this.context);
            } else {
                Dy.showToast(this.context, response.getString("result"));
            }
        } catch (JSONException e) {
            // Any missing key or malformed body lands here, including a code 1 reply without a
            // result object.
            Dy.showToast(this.context, "解析数据失败");
            e.printStackTrace();
        }
    }

    public final void sendSmsCode() {
        String phone = ((EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit)).getText().toString().trim();
        if (phone.equals("")) {
            Dy.showToast(this.context, "手机号不能为空");
            return;
        }
        String params = "&type=smscode&phoneAccount=" + Dy.encodeParam(phone);
        // The button stays disabled until the reply; every failure branch re-enables it, and on
        // success the countdown's onFinish does.
        this.getCodeView.setEnabled(false);
        DysdkHttpHelper.getInstance().post("get", params, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                if (dysdkHttpBean.getCode() == 0) {
                    try {
                        JSONObject response = new JSONObject(dysdkHttpBean.getReturnData());
                        int code = response.getInt("code");
                        // Codes 0 and -44 both start a countdown for the number of seconds in
                        // result; e.g. result 60 gives a 60000 ms timer ticking every 1000 ms,
                        // showing about 60s, 59s and so on before the label is restored.
                        if (code == 0 || code == -44) {
                            PasswordResetDialog.this.countDownTimer = new CountDownTimer(response.getInt("result") * 1000, 1000) {
                                public void onFinish() {
                                    PasswordResetDialog.this.getCodeView.setEnabled(true);
                                    PasswordResetDialog.this.getCodeView.setTextColor(PasswordResetDialog.this.getResources().getColor(R.color.dysdkBlue));
                                    PasswordResetDialog.this.getCodeView.setText("获取验证码");
                                }

                                public void onTick(long millisUntilFinished) {
                                    PasswordResetDialog.this.getCodeView.setTextColor(PasswordResetDialog.this.getResources().getColor(R.color.dysdkGray));
                                    PasswordResetDialog.this.getCodeView.setText((millisUntilFinished / 1000) + "s");
                                }
                            };
                            // A dialog closed while the request ran is gone: its timer would
                            // reach getResources on a detached fragment.
                            if (PasswordResetDialog.this.isAdded()) {
                                PasswordResetDialog.this.countDownTimer.start();
                            }
                        } else if (code == -100) {
                            // -100 opens the verification dialog; passing it calls sendSmsCode
                            // again.
                            PasswordResetDialog.this.showVerifyCodeDialog();
                            PasswordResetDialog.this.getCodeView.setEnabled(true);
                        } else if (code == -22) {
                            Dy.reInit(PasswordResetDialog.this.context);
                            PasswordResetDialog.this.getCodeView.setEnabled(true);
                        } else {
                            Dy.showToast(PasswordResetDialog.this.context, response.getString("result"));
                            PasswordResetDialog.this.getCodeView.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        Dy.showToast(PasswordResetDialog.this.context, "解析数据失败");
                        PasswordResetDialog.this.getCodeView.setEnabled(true);
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(PasswordResetDialog.this.context, dysdkHttpBean.getMsg());
                    PasswordResetDialog.this.getCodeView.setEnabled(true);
                }
            }
        });
    }

    public final void resetPassword() {
        final EditText phoneEdit = this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit);
        final String newPassword = ((EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_password_edit)).getText().toString().trim();
        final Button resetButton = this.rootView.findViewById(R.id.dysdk_get_pwd_btn_2);
        String params = "&phoneAccount=" + Dy.encodeParam(phoneEdit.getText().toString().trim()) + "&userAccount=" + Dy.encodeParam(this.userAccount) + "&userPassword=" + Dy.encodeParam(newPassword) + "&type=editpwd&stup=2";
        // No account is selected when the server returned an empty user list
        if (this.userAccount == null || this.userAccount.isEmpty() || newPassword.isEmpty()) {
            Dy.showToast(this.context, "账号密码均不能为空");
            return;
        }
        resetButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("edit", params, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                // Re-enabled before the reply is examined, so every outcome leaves the button
                // usable.
                resetButton.setEnabled(true);
                if (dysdkHttpBean.getCode() == 0) {
                    try {
                        JSONObject response = new JSONObject(dysdkHttpBean.getReturnData());
                        // On code 1 the new password is saved through Dy.saveAccount,
                        // AccountStore's entry is updated, and any FcmListenerHolder listener is
                        // told, all before the dialog closes; the return skips the failure toast
                        // below.
                        if (response.getInt("code") == 1) {
                            Dy.saveAccount(PasswordResetDialog.this.context, PasswordResetDialog.this.userAccount, newPassword);
                            AccountStore.instance.updateAccount(1, PasswordResetDialog.this.userAccount, newPassword);
                            if (FcmListenerHolder.listener != null) {
                                FcmListenerHolder.listener.onResult(1, PasswordResetDialog.this.userAccount, newPassword);
                            }
                            Dy.showToast(PasswordResetDialog.this.context, "修改成功");
                            PasswordResetDialog.this.dismiss();
                            return;
                        }
                        Dy.showToast(PasswordResetDialog.this.context, response.getString("result"));
                    } catch (JSONException e) {
                        Dy.showToast(PasswordResetDialog.this.context, "解析数据失败");
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(PasswordResetDialog.this.context, dysdkHttpBean.getMsg());
                }
            }
        });
    }
}
