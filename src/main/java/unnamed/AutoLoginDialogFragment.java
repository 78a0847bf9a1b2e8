/*
 * Shows a top-anchored auto login prompt that waits three seconds and then logs in automatically,
 * unless the user taps its button to open the login view instead. onCreateView starts a
 * CountDownTimer whose onFinish calls requestAutoLogin. The button and onDismiss both cancel that
 * timer, so the request is sent only when the prompt stays up for the full delay. requestAutoLogin
 * posts a login request, closes the prompt, and turns the reply into Dy.info state and a result
 * passed to Dy.handleLoginResult.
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

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkResultBean;
import com.galdario.dysdk.modle.DysdkTokenInfoBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

import org.json.JSONObject;

/**
 * 功能：自动登陆弹窗提示
 **/
public class AutoLoginDialogFragment extends DialogFragment implements View.OnClickListener{

    public Context context;
    /**
     * Created in onCreateView and null until then, which is why each cancel checks it first.
     */
    public CountDownTimer countDownTimer;

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.dysdk_autologin_btn){
            if(countDownTimer != null){
                // Cancelling before dismissing stops onFinish from sending the automatic request
                // after the user has chosen to log in by hand.
                countDownTimer.cancel();
            }
            this.dismiss();
            Dy.showLogin(0);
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
        // The back key is consumed and outside touches are ignored, so the countdown can be
        // interrupted only by the button.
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
        // The window uses a top animation and is pinned to the top of the screen instead of the
        // centre.
        windowParams.windowAnimations = R.style.dysdk_dialog_top_animation;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(windowParams);
        window.setGravity(Gravity.TOP);
        View view = inflater.inflate(R.layout.dysdk_auto_login_view,container);
        // Three seconds in total with one-second ticks; onTick does nothing, so only onFinish
        // matters.
        countDownTimer = new CountDownTimer(3 * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                requestAutoLogin();
            }
        };
        countDownTimer.start();
        Button loginButton = view.findViewById(R.id.dysdk_autologin_btn);
        loginButton.setOnClickListener(this);
        return view;
    }

 

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, so the request is not sent once the prompt is gone.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
        super.onDismiss(dialog);
    }

    //自动登陆
    public final void requestAutoLogin(){
        // Only type=auto is sent; no account or password is included.
        String params = "&type=auto";
        DysdkHttpHelper.getInstance().post("login", params, new DysdkHttpCallbackListener() {
            public void callback(DysdkHttpBean dysdkHttpBean) {
                // The prompt is closed first, whatever the outcome, even when the reply comes
                // after the activity saved its state.
                AutoLoginDialogFragment.this.dismissAllowingStateLoss();
                DysdkResBean response = new DysdkResBean();
                // A code of 0 on the HTTP bean means the request itself succeeded; the JSON body
                // then carries its own status code.
                if (dysdkHttpBean.getCode()==0){
                    try {
                        JSONObject jsonObject = new JSONObject(dysdkHttpBean.getReturnData());
                        int statusCode = jsonObject.getInt("code");
                        switch (statusCode){
                            // Status 1 is success: the result url, user info and token info are
                            // stored in Dy.info, and the result is reported with code 0, so the
                            // server's 1 becomes the SDK's 0.
                            case 1:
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
                                // user_pi is optional and becomes an empty string when absent; the
                                // other keys are required, and a missing one throws into the
                                // catch.
                                dysdkUserInfoBean.setPi(userBean.optString("user_pi", ""));
                                Dy.info.setUserInfo(dysdkUserInfoBean);
                                DysdkTokenInfoBean dysdkTokenInfoBean = new DysdkTokenInfoBean();
                                JSONObject tokenBean = jsonObject.getJSONObject("tokenInfo");
                                dysdkTokenInfoBean.setToken(tokenBean.getString("token"));
                                dysdkTokenInfoBean.setTime(tokenBean.getInt("time"));
                                dysdkTokenInfoBean.setUid(tokenBean.getInt("uid"));
                                dysdkTokenInfoBean.setOutTime(tokenBean.getInt("out_time"));
                                // The game id stored with the token comes from Dy.gameId, not from
                                // the reply.
                                dysdkTokenInfoBean.setGid(Dy.gameId);
                                Dy.info.setTokenInfo(dysdkTokenInfoBean);
                                response.setCode(0);
                                response.setMsg("登陆成功");
                                Dy.handleLoginResult("login",response);
                                break;
                            // -22 reinitialises the SDK and -23 reopens the login view; neither
                            // reports a login result.
                            case -22:
                                Dy.reInit(AutoLoginDialogFragment.this.context);
                                break;
                            case -23:
                                Dy.showLogin(0);
                                break;
                            // Any other status shows the server's result text as a toast and
                            // reports it with code 1.
                            default:
                                Dy.showToast(AutoLoginDialogFragment.this.context,jsonObject.getString("result"));
                                response.setCode(1);
                                response.setMsg(jsonObject.getString("result"));
                                Dy.handleLoginResult("login",response);
                        }

                    }catch (Exception e){
                        Dy.showToast(AutoLoginDialogFragment.this.context,"解析数据失败");
                        response.setCode(1);
                        response.setMsg("解析数据失败");
                        Dy.handleLoginResult("login",response);
                        e.printStackTrace();
                    }
                }else{
                    // A transport failure shows and reports the helper's message with code 1.
                    Dy.showToast(AutoLoginDialogFragment.this.context,dysdkHttpBean.getMsg());
                    response.setCode(1);
                    response.setMsg(dysdkHttpBean.getMsg());
                    Dy.handleLoginResult("login",response);
                }
            }
        });
    }

}
