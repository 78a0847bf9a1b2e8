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
    public CountDownTimer countDownTimer = null;
    public TextView getCodeView;
    public final List<String> users = new ArrayList<String>();
    public String userAccount;

    @Override
    public void onAttach(Activity activity) {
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
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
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
                attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            window.setAttributes(attributes);
            Typeface createFromAsset = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
            View inflate = layoutInflater.inflate(R.layout.dysdk_get_pwd_view, viewGroup);
            TextView textView = (TextView) inflate.findViewById(R.id.dysdk_get_pwd_close_ttf);
            textView.setOnClickListener(this);
            textView.setTypeface(createFromAsset);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_phone_ttf)).setTypeface(createFromAsset);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_phonecode_ttf)).setTypeface(createFromAsset);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_user_ttf_2)).setTypeface(createFromAsset);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_ttf_2)).setTypeface(createFromAsset);
            this.getCodeView = (TextView) inflate.findViewById(R.id.dysdk_get_pwd_getphonecode_ttf);
            this.getCodeView.setOnClickListener(this);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_kefu)).setOnClickListener(this);
            ((TextView) inflate.findViewById(R.id.dysdk_get_pwd_kefu_2)).setOnClickListener(this);
            Button button = (Button) inflate.findViewById(R.id.dysdk_get_pwd_btn);
            button.setOnClickListener(this);
            ViewGroup.LayoutParams layoutParams = button.getLayoutParams();
            layoutParams.height = Dy.dp2px(46.0f);
            button.setLayoutParams(layoutParams);
            Button button2 = (Button) inflate.findViewById(R.id.dysdk_get_pwd_btn_2);
            button2.setOnClickListener(this);
            ViewGroup.LayoutParams layoutParams2 = button2.getLayoutParams();
            layoutParams2.height = Dy.dp2px(46.0f);
            button2.setLayoutParams(layoutParams2);
            this.rootView = inflate;
            if (!inflate.isHardwareAccelerated()) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            return inflate;
        }
        return null;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        CountDownTimer countDownTimer2 = this.countDownTimer;
        if (countDownTimer2 != null) {
            countDownTimer2.cancel();
        }
        super.onDismiss(dialogInterface);
    }

    public final void showVerifyCodeDialog() {
        final VerificationCodeDialog verifyCodeDialog = new VerificationCodeDialog();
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
        final EditText editText = (EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit);
        EditText editText2 = (EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_phonecode_edit);
        final Button button = (Button) this.rootView.findViewById(R.id.dysdk_get_pwd_btn);
        String trim = editText.getText().toString().trim();
        String trim2 = editText2.getText().toString().trim();
        String str = "&phoneAccount=" + Dy.encodeParam(trim) + "&phonePassword=" + Dy.encodeParam(trim2) + "&type=editpwd&stup=1";
        if (trim.isEmpty() || trim2.isEmpty()) {
            Dy.showToast(this.context, "手机验证码均不能为空");
            return;
        }
        button.setEnabled(false);
        DysdkHttpHelper.getInstance().post("edit", str, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                button.setEnabled(true);
                if (dysdkHttpBean.getCode() == 0) {
                    PasswordResetDialog.this.parseUserList(dysdkHttpBean.getReturnData());
                } else {
                    Dy.showToast(PasswordResetDialog.this.context, dysdkHttpBean.getMsg());
                }
            }
        });
    }

    public final void parseUserList(String str) {
        CountDownTimer countDownTimer2 = this.countDownTimer;
        if (countDownTimer2 != null) {
            countDownTimer2.cancel();
        }
        try {
            JSONObject jSONObject = new JSONObject(str);
            int i = jSONObject.getInt("code");
            if (i == 1) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("result");
                if (jSONObject2.getInt("status") == 1) {
                    JSONArray jSONArray = jSONObject2.getJSONArray("users");
                    for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                        this.users.add(jSONArray.get(i2).toString());
                    }
                    if (this.users.size() > 0) {
                        Spinner spinner = (Spinner) this.rootView.findViewById(R.id.dysdk_get_pwd_userName);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this.context, android.R.layout.simple_spinner_item, this.users);
                        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinner.setAdapter(arrayAdapter);
                        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                                PasswordResetDialog.this.userAccount = adapterView.getItemAtPosition(i).toString();
                            }

                            public void onNothingSelected(AdapterView<?> adapterView) {
                            }
                        });
                    }
                    this.rootView.findViewById(R.id.dysdk_get_pwd_layout_2).setVisibility(View.VISIBLE);
                    this.rootView.findViewById(R.id.dysdk_get_pwd_layout_1).setVisibility(View.GONE);
                } else {
                    Dy.showToast(this.context, "请按顺序操作");
                }
            } else if (i == -22) {
                Dy.reInit(this.context);
            } else {
                Dy.showToast(this.context, jSONObject.getString("result"));
            }
        } catch (JSONException e) {
            Dy.showToast(this.context, "解析数据失败");
            e.printStackTrace();
        }
    }

    public final void sendSmsCode() {
        String trim = ((EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit)).getText().toString().trim();
        if (trim.equals("")) {
            Dy.showToast(this.context, "手机号不能为空");
            return;
        }
        String str = "&type=smscode&phoneAccount=" + Dy.encodeParam(trim);
        this.getCodeView.setEnabled(false);
        DysdkHttpHelper.getInstance().post("get", str, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                if (dysdkHttpBean.getCode() == 0) {
                    try {
                        JSONObject jSONObject = new JSONObject(dysdkHttpBean.getReturnData());
                        int i = jSONObject.getInt("code");
                        if (i == 0 || i == -44) {
                            PasswordResetDialog.this.countDownTimer = new CountDownTimer((long) (jSONObject.getInt("result") * 1000), 1000) {
                                public void onFinish() {
                                    PasswordResetDialog.this.getCodeView.setEnabled(true);
                                    PasswordResetDialog.this.getCodeView.setTextColor(PasswordResetDialog.this.getResources().getColor(R.color.dysdkBlue));
                                    PasswordResetDialog.this.getCodeView.setText("获取验证码");
                                }

                                public void onTick(long j) {
                                    PasswordResetDialog.this.getCodeView.setTextColor(PasswordResetDialog.this.getResources().getColor(R.color.dysdkGray));
                                    PasswordResetDialog.this.getCodeView.setText((j / 1000) + "s");
                                }
                            };
                            // A dialog closed while the request ran is gone: its timer would
                            // reach getResources on a detached fragment.
                            if (PasswordResetDialog.this.isAdded()) {
                                PasswordResetDialog.this.countDownTimer.start();
                            }
                        } else if (i == -100) {
                            PasswordResetDialog.this.showVerifyCodeDialog();
                            PasswordResetDialog.this.getCodeView.setEnabled(true);
                        } else if (i == -22) {
                            Dy.reInit(PasswordResetDialog.this.context);
                            PasswordResetDialog.this.getCodeView.setEnabled(true);
                        } else {
                            Dy.showToast(PasswordResetDialog.this.context, jSONObject.getString("result"));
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
        final EditText editText = (EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_phone_edit);
        final String stringBuilder = ((EditText) this.rootView.findViewById(R.id.dysdk_get_pwd_password_edit)).getText().toString().trim();
        final Button button = (Button) this.rootView.findViewById(R.id.dysdk_get_pwd_btn_2);
        String str = "&phoneAccount=" + Dy.encodeParam(editText.getText().toString().trim()) + "&userAccount=" + Dy.encodeParam(this.userAccount) + "&userPassword=" + Dy.encodeParam(stringBuilder) + "&type=editpwd&stup=2";
        // No account is selected when the server returned an empty user list
        if (this.userAccount == null || this.userAccount.isEmpty() || stringBuilder.isEmpty()) {
            Dy.showToast(this.context, "账号密码均不能为空");
            return;
        }
        button.setEnabled(false);
        DysdkHttpHelper.getInstance().post("edit", str, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                button.setEnabled(true);
                if (dysdkHttpBean.getCode() == 0) {
                    try {
                        JSONObject jSONObject = new JSONObject(dysdkHttpBean.getReturnData());
                        if (jSONObject.getInt("code") == 1) {
                            Dy.saveAccount(PasswordResetDialog.this.context, PasswordResetDialog.this.userAccount, stringBuilder);
                            AccountStore.instance.updateAccount(1, PasswordResetDialog.this.userAccount, stringBuilder);
                            if (FcmListenerHolder.listener != null) {
                                FcmListenerHolder.listener.onResult(1, PasswordResetDialog.this.userAccount, stringBuilder);
                            }
                            Dy.showToast(PasswordResetDialog.this.context, "修改成功");
                            PasswordResetDialog.this.dismiss();
                            return;
                        }
                        Dy.showToast(PasswordResetDialog.this.context, jSONObject.getString("result"));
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
