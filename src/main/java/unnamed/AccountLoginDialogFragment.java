/*
 * Shows a top-anchored welcome prompt for a saved account and, after three seconds, logs in with
 * the username and password passed as arguments. Tapping the button cancels the countdown and
 * opens the phone or account login view instead, chosen by isShowPhoneLogin. requestLogin sends
 * the URL-encoded credentials. handleLoginResponse then either stores the returned user and token
 * data in Dy.info, saves the account and reports the result, or reopens the chosen login view on
 * failure. onDismiss cancels the timer so no request is sent after the prompt closes.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkResultBean;
import com.galdario.dysdk.modle.DysdkTokenInfoBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AccountLoginDialogFragment extends DialogFragment implements View.OnClickListener{

    public CountDownTimer countDownTimer;
    /**
     * Chooses which login view opens when the user taps the button or the login fails.
     */
    public boolean showPhoneLogin;

    public String userName, password;

    public Context context;

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        // Arguments are read before super.onAttach so onCreateView can already use userName;
        // missing keys leave the strings null and showPhoneLogin false.
        if (getArguments() != null) {
            this.userName = getArguments().getString("userName");
            this.password = getArguments().getString("password");
            this.showPhoneLogin = getArguments().getBoolean("isShowPhoneLogin");
        }
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.dysdk_autologin_btn){
            if(countDownTimer != null){
                countDownTimer.cancel();
            }
            this.dismiss();
            if (showPhoneLogin) {
                Dy.showPhoneRegNew(0);
            } else {
                Dy.showLogin(0);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getDialog() == null )
            return null;
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if(window == null || inflater == null){
            return null;
        }
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.windowAnimations = R.style.dysdk_dialog_top_animation;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(windowParams);
        window.setGravity(Gravity.TOP);
        View view = inflater.inflate(R.layout.dysdk_auto_login_view,container);
        // The auto login layout is reused here, with its content box switched to wrap content so
        // it sizes to the welcome text.
        LinearLayout contentLayout = view.findViewById(R.id.dysdk_auto_login_box);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        contentLayout.setLayoutParams(params);
        // Three seconds in total; onTick does nothing, and onFinish sends the login.
        countDownTimer = new CountDownTimer(3 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                requestLogin();
            }
        };
        countDownTimer.start();
        Button loginButton = view.findViewById(R.id.dysdk_autologin_btn);
        loginButton.setOnClickListener(this);
        TextView message = view.findViewById(R.id.dysdk_auto_login_tip);
        // The welcome text embeds the userName argument.
        message.setText("亲爱的玩家" + this.userName + "，欢迎回来！");
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDismiss(dialog);
    }

    public final void requestLogin() {
        // Both credentials go through encodeParam, so characters such as & or = cannot break the
        // parameter string.
        String params = "&type=account"+"&userAccount="+encodeParam(userName)+"&userPassword="+encodeParam(password);
        DysdkHttpHelper.getInstance().post("login", params, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean dysdkHttpBean) {
                // The prompt is closed first, whatever the outcome, even when the reply comes
                // after the activity saved its state.
                AccountLoginDialogFragment.this.dismissAllowingStateLoss();
                if (dysdkHttpBean.getCode() == 0) {
                    handleLoginResponse(dysdkHttpBean.getReturnData(),userName,password);
                }else{
                    // On a transport failure only a toast is shown; no login result is reported
                    // and no login view is reopened.
                    Dy.showToast(context,dysdkHttpBean.getMsg());
                }
            }
        });
    }

    private static String encodeParam(String value) {
        if (value == null) {
            return String.valueOf(value);
        }
        try {
            // Encodes in form-urlencoded style, so "a b&c" becomes "a+b%26c". UTF-8 is always
            // supported, so the checked exception is only rewrapped.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * username and password are the values that were sent; Dy.saveAccount stores them only on
     * success.
     */
    public final void handleLoginResponse(String result,String username,String password) {
        final DysdkResBean response = new DysdkResBean();
        try {
            JSONObject jsonObject = new JSONObject(result);
            int statusCode = jsonObject.getInt("code");
            // Status 1 is success and is reported as code 0. The parsing matches the auto login
            // flow: user_pi is optional and every other key is required.
            if (statusCode==1) {
                DysdkResultBean dysdkResultBean = new DysdkResultBean();
                JSONObject resultBean = jsonObject.getJSONObject("result");
                dysdkResultBean.setUrl(resultBean.getString("url"));
                Dy.info.setResult(dysdkResultBean);
                DysdkUserInfoBean dysdkUserInfoBean = new DysdkUserInfoBean();
                JSONObject userBean = jsonObject.getJSONObject("userInfo");
                dysdkUserInfoBean.setUid(userBean.getInt("uid"));
                dysdkUserInfoBean.setUname(userBean.getString("uname"));
                dysdkUserInfoBean.setGameId(userBean.getInt("gid"));
                dysdkUserInfoBean.setBindPhone(userBean.getString("bind_phone"));
                dysdkUserInfoBean.setFcm(userBean.getInt("fcm"));
                dysdkUserInfoBean.setPi(userBean.optString("user_pi", ""));
                Dy.info.setUserInfo(dysdkUserInfoBean);
                DysdkTokenInfoBean dysdkTokenInfoBean = new DysdkTokenInfoBean();
                JSONObject tokenBean = jsonObject.getJSONObject("tokenInfo");
                dysdkTokenInfoBean.setToken(tokenBean.getString("token"));
                dysdkTokenInfoBean.setTime(tokenBean.getInt("time"));
                dysdkTokenInfoBean.setUid(tokenBean.getInt("uid"));
                dysdkTokenInfoBean.setOutTime(tokenBean.getInt("out_time"));
                dysdkTokenInfoBean.setGid(Dy.gameId);
                Dy.info.setTokenInfo(dysdkTokenInfoBean);
                // The account is saved only after every field has been parsed and stored, so a
                // reply that fails parsing never saves it.
                Dy.saveAccount(context,username,password);
                response.setCode(0);
                response.setMsg("登陆成功");
                Dy.handleLoginResult("login",response);
                // A reply without new_login_user_num defaults to 1 and skips the registration
                // callback; only an explicit 0 fires it.
                if (resultBean.optInt("new_login_user_num", 1) == 0) {
                    Dy.regListener.callback();
                }
                // After reporting, the login status is set to 1 and all login fragments are
                // closed.
                Dy.status = 1;
                Dy.dismissLoginFragments();
            }else if (statusCode==-22){
                // -22 reinitialises the SDK without reporting a result.
                Dy.reInit(this.context);
            }else{
                // Any other status reopens the chosen login view and reports the server's result
                // text with code 1.
                if (showPhoneLogin) {
                    Dy.showPhoneRegNew(0);
                } else {
                    Dy.showLogin(0);
                }
                response.setCode(1);
                response.setMsg(jsonObject.getString("result"));
                Dy.handleLoginResult("login",response);
            }
        }catch (JSONException e){
            // A JSONException, such as a missing required key, reopens the chosen login view and
            // reports a parse failure with code 1.
            if (showPhoneLogin) {
                Dy.showPhoneRegNew(0);
            } else {
                Dy.showLogin(0);
            }
            response.setCode(1);
            response.setMsg("解析数据失败");
            Dy.handleLoginResult("login",response);
            e.printStackTrace();
        }
    }

}
