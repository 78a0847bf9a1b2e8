/*
 * Runs a dialog where the user signs in with a phone number and an SMS code. onCreateView builds
 * the views, keeps them in fields and prefills the number, so the click handlers only work after
 * it has run. The code link calls sendSmsCode, which starts a countdown when the server accepts
 * the request. The login button calls loginWithPhoneCode. A successful phone login returns an
 * account and password, which loginWithAccountCredentials sends in a second login request, and
 * saveLoginResult then stores the parsed url, user and token info on Dy.info and closes the login
 * dialogs.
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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkResultBean;
import com.galdario.dysdk.modle.DysdkTokenInfoBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;
import com.galdario.dysdk.widget.DysdkGLSurfaceView;
import com.soldetix.init.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @ClassName  PhoneRegDialog
 * @Description 手机号登录
 */
public class PhoneRegDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Set in onAttach and used for every toast, SDK reinit and account save, so those calls need
     * the fragment to have been attached first.
     */
    public Context attachedContext;
    public TextView codeButton;
    public Button loginButton;
    public EditText phoneEdit;
    public EditText codeEdit;

    public View rootView;
    /**
     * Holds the countdown for the most recent accepted SMS request; onDismiss cancels it.
     */
    public CountDownTimer countDownTimer = null;
    /**
     * Read from the "close_show" argument in onAttach; any value above 0 shows the close icon, and
     * with no arguments it stays 0.
     */
    public int closeShow = 0; //0 隐藏  1 显示

    @Override
    public void onAttach(Activity activity) {
        // The argument is read before super.onAttach, so closeShow is ready by the time
        // onCreateView checks it.
        this.attachedContext = activity;
        if (getArguments() != null)
            closeShow = getArguments().getInt("close_show");
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // The close icon only gets this listener when closeShow > 0, so this branch is reachable
        // only in that case.
        if (viewId == R.id.dysdk_phone_reg_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_phone_reg_getphonecode_txt) {
            sendSmsCode();
        } else if (viewId == R.id.dysdk_phone_reg_btn) {
            loginWithPhoneCode();
        } else if (viewId == R.id.dysdk_phone_reg_checkbox_info) {
            Dy.showWebView("https://agreements.example/sdk/user_agreements.html", 1, 0, 0, 0, 0, null);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // With no dialog or activity there is nothing to style or attach to, so no view is built.
        if (getDialog() == null || getActivity() == null) {
            return null;
        }
        // The flag lives on Dy, so the 1x1 surface view is added once across all dialogs; its
        // static renderer and vendor values are later sent with the phone login.
        if (!Dy.dialogsBlocked) {
            Dy.dialogsBlocked = true;
            getActivity().addContentView(new DysdkGLSurfaceView(attachedContext), new ViewGroup.LayoutParams(1, 1));
        }
        getDialog().setCanceledOnTouchOutside(false);
        // Every back key event is consumed by returning true. With touch-outside cancel off, the
        // dialog closes only through the close icon, the dismiss call after a successful login, or
        // other code calling dismiss.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window == null || layoutInflater == null) {
            return null;
        }
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.windowAnimations = R.style.dysdk_dialog_right_animation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
        View contentView = layoutInflater.inflate(R.layout.dysdk_phone_reg_view, viewGroup);

        if (closeShow > 0) { //显示关闭按钮
            TextView closeText = contentView.findViewById(R.id.dysdk_phone_reg_close_ttf);
            closeText.setOnClickListener(this);
            closeText.setTypeface(typeface);
            closeText.setVisibility(View.VISIBLE);
        }

        TextView phoneIcon = contentView.findViewById(R.id.dysdk_phone_reg_phone_ttf);
        phoneIcon.setTypeface(typeface);
        TextView codeIcon = contentView.findViewById(R.id.dysdk_phone_reg_phonecode_ttf);
        codeIcon.setTypeface(typeface);
        codeButton = contentView.findViewById(R.id.dysdk_phone_reg_getphonecode_txt);
        codeButton.setOnClickListener(this);
        loginButton = contentView.findViewById(R.id.dysdk_phone_reg_btn);
        loginButton.setOnClickListener(this);
        loginButton.setText(getActivity().getResources().getString(R.string.dysdk_phone_login));
        ViewGroup.LayoutParams buttonParams = loginButton.getLayoutParams();
        buttonParams.height = Dy.dp2px(46.0f);
        loginButton.setLayoutParams(buttonParams);
        phoneEdit = contentView.findViewById(R.id.dysdk_phone_reg_phone_edit);
        codeEdit = contentView.findViewById(R.id.dysdk_phone_reg_phonecode_edit);
        String num = "";
        // The first saved account is used only when it is exactly 11 characters and all digits;
        // for example "13800000000" is used, while "user12" or a 12-digit string falls back to
        // Dy.getPhoneNumber.
        if (Dy.accounts.size() > 0) { //账号列表首个账号为11位数字时优先显示
            String user = Dy.accounts.get(0).getMessage();
            if (!TextUtils.isEmpty(user) && user.length() == 11) {
                String regEx = "[0-9]*";
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(user);
                if (m.matches())
                    num = user;
                else
                    num = Dy.getPhoneNumber(getActivity());
            } else {
                num = Dy.getPhoneNumber(getActivity());
            }
        } else {
            num = Dy.getPhoneNumber(getActivity());
        }
        phoneEdit.setText(num);

        contentView.findViewById(R.id.dysdk_phone_reg_checkbox_info).setOnClickListener(this);
        ((TextView) contentView.findViewById(R.id.dysdk_phone_reg_title)).setText(getActivity()
                .getResources().getString(R.string.dysdk_phone_login));
        ((TextView) contentView.findViewById(R.id.dysdk_phone_reg_tip)).setText("");
        rootView = contentView;
        if (!contentView.isHardwareAccelerated()) {//未开启硬件加速时为窗口开启
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        return contentView;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Cancelling stops onTick and onFinish from touching codeButton and getResources() after
        // the fragment is gone; getResources() on a detached fragment throws.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDismiss(dialogInterface);
    }

    //发送手机验证码
    public final void sendSmsCode() {
        // The trimmed input is checked only for emptiness; its format is left to the server.
        final String strPhone = phoneEdit.getText().toString().trim();

        if (strPhone.equals("")) {
            Dy.showToast(attachedContext, "手机号不能为空");
            return;
        }
        String params = "&type=smscode&phoneAccount=" + encodeParam(strPhone); //发送短信验证码参数
        // The button stays disabled while the request runs. Every failure branch below re-enables
        // it, and on success it stays disabled until the countdown's onFinish.
        codeButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("get", params, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean dysdkHttpBean) {
                if (dysdkHttpBean.getCode() == 0) {
                    try {
                        JSONObject response = new JSONObject(dysdkHttpBean.getReturnData());
                        int responseCode = response.getInt("code"); //状态码
                        // Codes 0 and -44 both start the countdown. The server's "result" gives
                        // the seconds, so 60 becomes a 60000 ms timer ticking every 1000 ms.
                        if (responseCode == 0 || responseCode == -44) {
                            countDownTimer = new CountDownTimer(response.getInt("result") * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    codeButton.setTextColor(getResources().getColor(R.color.dysdkGray));
                                    // Integer division truncates, so 59400 ms left shows "59s".
                                    codeButton.setText((millisUntilFinished / 1000) + "s");
                                }

                                @Override
                                public void onFinish() {
                                    codeButton.setEnabled(true);
                                    codeButton.setTextColor(getResources().getColor(R.color.dysdkBlue));
                                    codeButton.setText("获取验证码");
                                }
                            };
                            // A dialog closed while the request ran is gone: onDismiss has
                            // already run, so its timer would never be cancelled.
                            if (isAdded()) {
                                countDownTimer.start();
                            }
                        } else if (responseCode == -22) {
                            // Code -22 makes the SDK reinitialise before the user can retry.
                            Dy.reInit(attachedContext);
                            codeButton.setEnabled(true);
                        } else if (responseCode == -100) {
                            // Code -100 opens the verification-code dialog; when it reports
                            // success, sendSmsCode runs again with whatever number is in the
                            // field. The button is enabled again in case it is closed instead.
                            showVerificationCodeDialog();
                            codeButton.setEnabled(true);
                        } else {
                            Dy.showToast(attachedContext, response.getString("result"));
                            codeButton.setEnabled(true);
                        }
                    } catch (JSONException e) {
                        Dy.showToast(attachedContext, "解析数据失败");
                        codeButton.setEnabled(true);
                        e.printStackTrace();
                    }
                } else {
                    Dy.showToast(attachedContext, dysdkHttpBean.getMsg());
                    codeButton.setEnabled(true);
                }
            }
        });

    }

    public final void showVerificationCodeDialog() {
        VerificationCodeDialog verificationCodeDialogFragment = new VerificationCodeDialog();
        // The tag check keeps a second copy from being shown while one is already on
        // Dy.fragmentManager.
        if (Dy.canShow("dysdk_verigication_code_fragment")) {
            verificationCodeDialogFragment.setCallbackListener(new DysdkCallbackListener() {
                @Override
                public void callback(DysdkResBean dysdkResBean) {
                    if (dysdkResBean.getCode() == 0) {
                        sendSmsCode();
                    }
                }
            });
            verificationCodeDialogFragment.show(Dy.fragmentManager, "dysdk_verigication_code_fragment");
        }
    }

    public final void loginWithPhoneCode() {
        final String strPhone = phoneEdit.getText().toString().trim();
        final String strPhoneCode = codeEdit.getText().toString().trim();
        // The parameters are built before validation, and the phone number and code go out as the
        // account and password of an "accountmobile" login.
        String params = "&userAccount=" + encodeParam(strPhone) + "&userPassword=" + encodeParam(strPhoneCode) + "&type=accountmobile&renderer=" + encodeParam(String.valueOf(DysdkGLSurfaceView.renderer)) + "&vendor=" + encodeParam(String.valueOf(DysdkGLSurfaceView.vendor));
        CheckBox protocolCheckBox = rootView.findViewById(R.id.dysdk_phone_reg_checkbox);
        // The agreement checkbox is checked before the empty-field check, so an unchecked box wins
        // even when both fields are empty.
        if (!protocolCheckBox.isChecked()) {
            Dy.showToast(attachedContext, "请同意并勾选下方的用户协议及隐私政策!");
            return;
        }

        if ((strPhone.isEmpty()) || (strPhoneCode.isEmpty())) {
            Dy.showToast(attachedContext, "手机验证码均不能为空");
            return;
        }

        // Disabling prevents duplicate login requests; the callback re-enables it on both success
        // and failure.
        loginButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("login", params, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean dysdkHttpBean) {
                loginButton.setEnabled(true);
                LogUtil.i("phoneRegSuccess:" + dysdkHttpBean);
                if (dysdkHttpBean.getCode() == 0) {
                    // A transport-level success passes the raw body on; the server's own status
                    // code is judged in loginWithAccountCredentials.
                    loginWithAccountCredentials(dysdkHttpBean.getReturnData());
                } else {
                    Dy.showToast(attachedContext, dysdkHttpBean.getMsg());
                }
            }
        });
    }


    //手机号登录返回账号密码后，再用账号密码登录
    public final void loginWithAccountCredentials(final String data) {
        JSONObject response;
        try {
            response = new JSONObject(data);
            int code = response.getInt("code");
            // This endpoint signals success with code 1, unlike the 0 the SMS request checks. Any
            // other code, or a missing key, stops the flow here.
            if (code == 1) {
                JSONObject result = response.getJSONObject("result");
                final String user = result.getString("user");
                final String pwd = result.getString("pwd");
                // The IDs are read only to be logged. A missing key throws JSONException, which
                // ends the flow with a parse-failure toast.
                String userAccountInfo = "cid:" + result.getString("cid") + ",aid:" + result.getString("aid") + ",gid:" + result.getString("gid") + ",tgid:" + result.getString("tgid") + ",tcid:" + result.getString("tcid");
                LogUtil.i(userAccountInfo);

                String params = "&userAccount=" + encodeParam(user) + "&userPassword=" + encodeParam(pwd) + "&type=account";
                // Empty credentials end the flow silently, with no toast, and the login button is
                // already enabled again.
                if (user.isEmpty() || pwd.isEmpty()) {
                    return;
                }
                // This is a plain account login with the credentials the server just returned.
                // They are passed on so saveLoginResult can store them.
                DysdkHttpHelper.getInstance().post("login", params, new DysdkHttpCallbackListener() {
                    @Override
                    public void callback(DysdkHttpBean dysdkHttpBean) {
                        if (dysdkHttpBean.getCode() == 0) {
                            saveLoginResult(dysdkHttpBean.getReturnData(), user, pwd);
                        } else {
                            Dy.showToast(attachedContext, dysdkHttpBean.getMsg());
                        }
                    }
                });
            } else if (code == -22) {
                Dy.reInit(attachedContext);
            } else {
                // The server code is appended to the message, for example "...再试!-5".
                Dy.showToast(attachedContext, "手机号登录失败，请稍后再试!" + code);
            }
        } catch (JSONException e) {
            Dy.showToast(attachedContext, "解析数据失败");
            e.printStackTrace();
        }

    }

    /**
     * URL-encodes a value for the form-style parameter strings, so "+86 138" becomes "%2B86+138".
     * UTF-8 is always supported in Java, so the fallback return of the raw value does not run in
     * practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public final void saveLoginResult(String data, String userAccount, String userPassword) {
        DysdkResBean dysdkResBean = new DysdkResBean();
        try {
            JSONObject response = new JSONObject(data);
            int code = response.getInt("code");
            // Code 1 is success here too. Each setter runs in order, so a missing key further down
            // throws after the earlier values have already been set on Dy.info.
            if (code == 1) {
                DysdkResultBean dysdkResultBean = new DysdkResultBean();
                JSONObject result = response.getJSONObject("result");
                dysdkResultBean.setUrl(result.getString("url"));
                Dy.info.setResult(dysdkResultBean);
                DysdkUserInfoBean userInfo = new DysdkUserInfoBean();
                JSONObject userInfoJson = response.getJSONObject("userInfo");
                userInfo.setUid(userInfoJson.getInt("uid"));
                userInfo.setUname(userInfoJson.getString("uname"));
                userInfo.setGameId(userInfoJson.getInt("gid"));
                userInfo.setBindPhone(userInfoJson.getString("bind_phone"));
                userInfo.setFcm(userInfoJson.getInt("fcm"));
                // user_pi is optional and defaults to an empty string, while the other userInfo
                // keys are required.
                userInfo.setPi(userInfoJson.optString("user_pi", ""));
                Dy.info.setUserInfo(userInfo);
                DysdkTokenInfoBean tokenInfo = new DysdkTokenInfoBean();
                JSONObject tokenInfoJson = response.getJSONObject("tokenInfo");
                tokenInfo.setToken(tokenInfoJson.getString("token"));
                tokenInfo.setTime(tokenInfoJson.getInt("time"));
                tokenInfo.setUid(tokenInfoJson.getInt("uid"));
                tokenInfo.setOutTime(tokenInfoJson.getInt("out_time"));
                // The game id comes from the SDK's own Dy.gameId, not from the token response.
                tokenInfo.setGid(Dy.gameId);
                Dy.info.setTokenInfo(tokenInfo);
                // The saved credentials are those from the second login, not the phone number and
                // SMS code.
                Dy.saveAccount(attachedContext, userAccount, userPassword);
                dysdkResBean.setCode(0);
                dysdkResBean.setMsg("登陆成功");
                Dy.handleLoginResult("login", dysdkResBean);

                // A missing key defaults to 1, so the registration listener fires only when the
                // server sends 0 explicitly.
                int newUserNum = result.optInt("new_login_user_num", 1);
                if (newUserNum == 0) {
                    Dy.regListener.callback();
                }

                // These state changes come after the login callbacks, so anything the callbacks
                // read still sees the previous status.
                Dy.status = 1;
                Dy.dismissLoginFragments();
                Dy.skipAutoLogin = false;
            } else if (code == -22) {
                Dy.reInit(attachedContext);
            } else {
                dysdkResBean.setCode(1);
                dysdkResBean.setMsg(response.getString("result"));
                Dy.handleLoginResult("login", dysdkResBean);
            }
        } catch (JSONException e) {
            // A parse failure is reported to the login callback as code 1, the same as a
            // server-side failure.
            dysdkResBean.setCode(1);
            dysdkResBean.setMsg("解析数据失败");
            Dy.handleLoginResult("login", dysdkResBean);
            e.printStackTrace();
        }
    }

}
