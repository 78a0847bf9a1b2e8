/*
 * Login dialog for the SDK: it inflates the login form, fills it from saved accounts, and posts
 * the entered credentials to the "login" endpoint. Control goes from onClick to submitLogin, whose
 * HTTP callback passes the returned JSON to handleLoginResponse; that method writes the parsed
 * user, token and result data into Dy.info and then reports the outcome through
 * Dy.handleLoginResult. The saved-account dropdown is backed by Dy.userNames and Dy.accounts,
 * which are read by position, so the dropdown list and the account list are expected to keep the
 * same order. onAttach must run before onCreateView because it sets closeShow, and closeShow
 * decides whether the close icon is shown.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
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

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDialogFragment extends DialogFragment
        implements View.OnClickListener {

    /**
     * The fields below are set in onCreateView, so onClick, toggleDownBox, fillAccount and the
     * login callbacks need the view to have been created first.
     */
    public EditText userEdit;
    public EditText pwdEdit;
    /**
     * Whether the saved-account dropdown is currently open; only toggleDownBox changes it.
     */
    public Boolean downExpanded = false;
    public Button loginButton;
    public View loginView;
    public Context context;
    /**
     * Value of the "close_show" argument: 1 or 3 shows the close icon, and 1 also makes the
     * register link just dismiss this dialog. It stays 0 when no arguments are given.
     */
    public int closeShow = 0;
    public DownListAdapter downAdapter;
    public List<String> downList;
    /**
     * Number of taps on the login text view; it is never reset, so every tap from the 20th on
     * opens the test dialog again.
     */
    public int clickCount = 0;

    @Override
    public void onAttach(Activity activity) {
        // The activity is kept as the Context used for toasts, the adapter and account storage.
        context = activity;
        if (getArguments() != null) {
            closeShow = getArguments().getInt("close_show");
        }
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called before the dialog is built, which happens after onCreate.
        setStyle(STYLE_NO_TITLE, R.style.dysdk_fragment);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no dialog (the fragment shown as a plain fragment), no view is built.
        if (getDialog() == null) {
            return null;
        }

        getDialog().setCanceledOnTouchOutside(false);
        // Returning true for BACK consumes the key, so the back button can't close the dialog;
        // together with the line above, only the close icon, a successful login or code can
        // dismiss it.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //如果keyCode == KeyEvent.KEYCODE_BACK
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        //去掉标题栏
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        if (window != null && inflater != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            //动画效果
            layoutParams.windowAnimations = R.style.dysdk_dialog_right_animation;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // Immersive mode with the navigation bar hidden; these flags exist only from API
                // 19, hence the version check.
                layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            window.setAttributes(layoutParams);

            //图标字体
            Typeface ttf = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");

            // The icon glyphs in the TextViews below come from the iconfont typeface, so each one
            // must get ttf before it displays correctly.
            View view = inflater.inflate(R.layout.dysdk_login_view, container);

            if (closeShow == 1 || closeShow == 3) {
                TextView closeTtf = view.findViewById(R.id.dysdk_login_close_ttf);
                closeTtf.setOnClickListener(this);
                closeTtf.setTypeface(ttf);
                closeTtf.setVisibility(View.VISIBLE);
            }

            TextView userTtf = view.findViewById(R.id.dysdk_login_user_ttf);
            userTtf.setTypeface(ttf);

            TextView downTtf = view.findViewById(R.id.dysdk_login_down_ttf);
            downTtf.setOnClickListener(this);
            downTtf.setTypeface(ttf);

            TextView pwdTtf = view.findViewById(R.id.dysdk_login_pwd_ttf);
            pwdTtf.setTypeface(ttf);

            loginView = view;

            ListView downListView = view.findViewById(R.id.dysdk_login_down_list);
            downListView.setDivider(new ColorDrawable(0x00000000));
            downListView.setDividerHeight(0);

            // downList is the same List object as Dy.userNames, not a copy, so removing from it
            // here also changes what toggleDownBox checks.
            this.downList = Dy.userNames;
            this.downAdapter = new DownListAdapter(context, this.downList);
            this.downAdapter.setOnItemActionListener(new DownListAdapter.OnItemActionListener() {
                @Override
                public void onItemAction(int action, final int position) {
                    // Action 1 picks an entry and fills the form with it; action 2 asks for
                    // confirmation and then deletes the entry at that position.
                    switch (action) {
                        case 1:
                            // In each account entry, getMessage holds the user name and getData
                            // holds the password.
                            String account = Dy.accounts.get(position).getMessage();
                            String pwd = Dy.accounts.get(position).getData();
                            userEdit.setText(account);
                            pwdEdit.setText(pwd);
                            toggleDownBox();
                            break;
                        case 2:
                            ConfirmDialogFragment confirmFragment = new ConfirmDialogFragment();
                            if (Dy.canShow("dysdk_dialog_fragment") && getFragmentManager() != null) {
                                confirmFragment.setCallback(new ConfirmListener() {
                                    @Override
                                    public void onResult(String action, String data) {
                                        if ("confirm".equals(action)) {
                                            // Removes the row from the shared name list. When it
                                            // was the last one, the form is cleared and the
                                            // dropdown, which is open while a row is being tapped,
                                            // is collapsed.
                                            if (downList.size() > 0) {
                                                downList.remove(position);
                                            }
                                            downAdapter.notifyDataSetChanged();
                                            if (downList.size() == 0) {
                                                userEdit.setText("");
                                                pwdEdit.setText("");
                                                toggleDownBox();
                                            }
                                            // Dy.removeAccount returns the removed account's name;
                                            // if that name is the one still in the form, the
                                            // fields are cleared too, so a deleted account is
                                            // never left filled in.
                                            String removeAccount = Dy.removeAccount(context, position);
                                            String showAccount = userEdit.getText().toString().trim();
                                            if (removeAccount.equals(showAccount)) {
                                                userEdit.setText("");
                                                pwdEdit.setText("");
                                            }
                                        }
                                    }
                                }, "quit");
                                // Dialog arguments: title "Notice", message "Clear this record?",
                                // buttons "Cancel" and "OK", with no checkbox.
                                Bundle cfArgs = new Bundle();
                                cfArgs.putString("title", "提示");
                                cfArgs.putString("msg", "确定要清除这条记录吗？");
                                cfArgs.putString("cancel_btn", "取消");
                                cfArgs.putString("confirm_btn", "确定");
                                cfArgs.putBoolean("showCheckBox", false);
                                cfArgs.putString("type", "quit");
                                cfArgs.putString("data", "");
                                confirmFragment.setArguments(cfArgs);
                                confirmFragment.show(getFragmentManager(), "dysdk_dialog_fragment");
                            }
                            break;
                    }
                }
            });
            downListView.setAdapter(this.downAdapter);

            userEdit = view.findViewById(R.id.dysdk_login_user_edit);
            pwdEdit = view.findViewById(R.id.dysdk_login_pwd_edit);
            loginButton = view.findViewById(R.id.dysdk_login_btn);
            loginButton.setOnClickListener(this);

            ViewGroup.LayoutParams loginBtnParams = loginButton.getLayoutParams();
            // Sets the button height from dp to pixels in code, so the layout height is replaced
            // on every device.
            loginBtnParams.height = Dy.dp2px(46f);
            loginButton.setLayoutParams(loginBtnParams);

            TextView regTtf = view.findViewById(R.id.dysdk_login_reg_ttf);
            regTtf.setOnClickListener(this);
            TextView getpwdTtf = view.findViewById(R.id.dysdk_login_getpwd_ttf);
            getpwdTtf.setOnClickListener(this);

            // Prefill order: the first saved account wins; only when none is saved and the channel
            // is "yyb" are the stored temporary user name and Dy.tmpPwd used, each only when
            // non-empty.
            if (Dy.accounts.size() > 0) {
                String account = Dy.accounts.get(0).getMessage();
                String pwd = Dy.accounts.get(0).getData();
                userEdit.setText(account);
                pwdEdit.setText(pwd);
            } else if ("yyb".equals(Dy.channelType)) {
                String tmpUser = Dy.prefs.getString("gdgdtsdk_tmp_user", "");
                if (!"".equals(tmpUser)) {
                    userEdit.setText(tmpUser);
                }
                if (!"".equals(Dy.tmpPwd)) {
                    pwdEdit.setText(Dy.tmpPwd);
                }
            }

            // If the inflated view isn't hardware accelerated, the window flag is turned on.
            if (!view.isHardwareAccelerated()) {
                window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }

            TextView reportText = view.findViewById(R.id.dysdk_login_text);
            // Taps on this text view are counted by onClick to reach the test dialog.
            reportText.setOnClickListener(LoginDialogFragment.this);
            return view;
        } else {
            return null;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        //使密码输入框失去焦点
        pwdEdit.clearFocus();
        if (viewId == R.id.dysdk_login_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_login_down_ttf) {
            toggleDownBox();
        } else if (viewId == R.id.dysdk_login_reg_ttf) {
            onLinkClicked("reg");
        } else if (viewId == R.id.dysdk_login_getpwd_ttf) {
            onLinkClicked("getpwd");
        } else if (viewId == R.id.dysdk_login_btn) {
            submitLogin();
        } else if (viewId == R.id.dysdk_login_text) {
            clickCount++;
            // From the 20th tap on, a test dialog appears whose "Pay" button reflectively calls
            // onPurchase(activity, 6) and whose "Login" button calls onRegister on a new instance
            // of that class. Any failure, such as the class not being present, is only printed.
            if (clickCount >= 20) {
                ConfirmDialogFragment testFragment = new ConfirmDialogFragment();
                if (Dy.canShow("dysdk_dialog_fragment") && getFragmentManager() != null) {
                    testFragment.setCallback(new ConfirmListener() {
                        @Override
                        public void onResult(String action, String data) {
                            if ("confirm".equals(action)) {
                                try {
                                    Class<?> cls = Class.forName("com.soldetix.init.gd.Init");
                                    Method method = cls.getMethod("onPurchase", Activity.class, int.class);
                                    method.invoke(cls.newInstance(), getActivity(), 6);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if ("cancel".equals(action)) {
                                try {
                                    Class<?> cls = Class.forName("com.soldetix.init.gd.Init");
                                    Method method = cls.getMethod("onRegister");
                                    method.invoke(cls.newInstance());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, "quit");
                    Bundle cfArgs = new Bundle();
                    cfArgs.putString("title", "联调测试");
                    cfArgs.putString("msg", "联调测试");
                    cfArgs.putString("cancel_btn", "登录");
                    cfArgs.putString("confirm_btn", "支付");
                    cfArgs.putBoolean("showCheckBox", false);
                    cfArgs.putString("type", "quit");
                    cfArgs.putString("data", "");
                    cfArgs.putInt("close_show", 1);
                    testFragment.setArguments(cfArgs);
                    testFragment.show(getFragmentManager(), "dysdk_dialog_fragment");
                }
            }
        }
    }

    //注册或找回密码
    public final void onLinkClicked(String type) {
        switch (type) {
            case "reg":
                // With closeShow 1, registering just dismisses this dialog; otherwise
                // Dy.showReg(2) opens registration.
                if (closeShow == 1) {
                    dismiss();
                } else {
                    Dy.showReg(2);
                }
                break;
            case "getpwd":
                DialogFragment dialogFragment = new PasswordResetDialog();
                if (Dy.canShow("dysdk_getpwd_fragment")) {
                    Bundle args = new Bundle();
                    args.putInt("close_show", 2);
                    dialogFragment.setArguments(args);
                    dialogFragment.show(Dy.fragmentManager, "dysdk_getpwd_fragment");
                    // The password-reset dialog reports through this shared listener; type 1 means
                    // it returned an account and password, which are then filled into this form.
                    FcmListenerHolder.listener = new FcmListener() {
                        @Override
                        public void onResult(int type, String msg, String data) {
                            if (type == 1) {
                                fillAccount(msg, data);
                            }
                        }
                    };
                }
                break;
        }
    }

    /**
     * Collapsing always works, but expanding happens only when there is at least one saved name,
     * so an empty list never opens an empty box.
     */
    public final void toggleDownBox() {
        RelativeLayout downBox = loginView.findViewById(R.id.dysdk_login_down_box);
        TextView downTtf = loginView.findViewById(R.id.dysdk_login_down_ttf);
        if (downExpanded) {
            downBox.setVisibility(View.GONE);
            downTtf.setText(R.string.dysdk_ttf_down);
            downExpanded = false;
        } else {
            if (Dy.userNames.size() > 0) {
                downBox.setVisibility(View.VISIBLE);
                downTtf.setText(R.string.dysdk_ttf_up);
                downExpanded = true;
            }
        }
    }

    public final void fillAccount(String uname, String upwd) {
        userEdit.setText(uname);
        pwdEdit.setText(upwd);
    }

    public final void submitLogin() {
        String uname = userEdit.getText().toString().trim();
        String upwd = pwdEdit.getText().toString().trim();
        // Both values go through Dy.encodeParam; the request body starts with "&" and always ends
        // with "&type=account".
        String postData = "&userAccount=" + Dy.encodeParam(uname) + "&userPassword=" + Dy.encodeParam(upwd) + "&type=account";
        // A blank user name or password, after trimming, shows "Account and password cannot be
        // empty" and sends nothing.
        if (uname.isEmpty() || upwd.isEmpty()) {
            Dy.showToast(context, "账号密码均不能为空");
        } else {
            // The button stays disabled until the callback runs, which blocks a second login
            // request while one is pending; the callback turns it back on for both success and
            // failure.
            loginButton.setEnabled(false);
            DysdkHttpHelper.getInstance().post("login", postData, new DysdkHttpCallbackListener() {
                @Override
                public void callback(DysdkHttpBean httpBean) {
                    loginButton.setEnabled(true);
                    // Code 0 only means the HTTP request succeeded; the login result itself is
                    // decided from the body by handleLoginResponse.
                    if (httpBean.getCode() == 0) {
                        //登录请求成功
                        handleLoginResponse(httpBean.getReturnData());
                    } else {
                        Dy.showToast(context, httpBean.getMsg());
                    }
                }
            });
        }

    }

    /**
     * Only a body with code 1 counts as a success. Code -22 calls Dy.reInit and reports nothing,
     * and any other code reports failure with the "result" string as its message. Missing keys
     * make getInt or getString throw; the catch then reports "Failed to parse data", but setters
     * on Dy.info that already ran stay applied.
     */
    public final void handleLoginResponse(String response) {
        DysdkResBean resBean = new DysdkResBean();
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            if (code == 1) {
                DysdkResultBean resultBean = new DysdkResultBean();
                JSONObject resultObject = jsonObject.getJSONObject("result");
                resultBean.setUrl(resultObject.getString("url"));
                // Written to Dy.info before the user and token objects are parsed; the parse order
                // below is result, then userInfo, then tokenInfo.
                Dy.info.setResult(resultBean);

                DysdkUserInfoBean userInfoBean = new DysdkUserInfoBean();
                JSONObject userInfoObject = jsonObject.getJSONObject("userInfo");
                userInfoBean.setUid(userInfoObject.getInt("uid"));
                userInfoBean.setUname(userInfoObject.getString("uname"));
                userInfoBean.setGameId(userInfoObject.getInt("gid"));
                userInfoBean.setBindPhone(userInfoObject.getString("bind_phone"));
                userInfoBean.setFcm(userInfoObject.getInt("fcm"));
                // user_pi is the only optional user field and defaults to "" when absent.
                userInfoBean.setPi(userInfoObject.optString("user_pi", ""));
                Dy.info.setUserInfo(userInfoBean);

                DysdkTokenInfoBean tokenInfoBean = new DysdkTokenInfoBean();
                JSONObject tokenInfoObject = jsonObject.getJSONObject("tokenInfo");
                tokenInfoBean.setToken(tokenInfoObject.getString("token"));
                tokenInfoBean.setTime(tokenInfoObject.getInt("time"));
                tokenInfoBean.setUid(tokenInfoObject.getInt("uid"));
                tokenInfoBean.setOutTime(tokenInfoObject.getInt("out_time"));
                // The game id comes from Dy.gameId, not from the token JSON.
                tokenInfoBean.setGid(Dy.gameId);
                Dy.info.setTokenInfo(tokenInfoBean);

                //保存账号密码
                String uname = userEdit.getText().toString().trim();
                String upwd = pwdEdit.getText().toString().trim();
                Dy.saveAccount(context, uname, upwd);

                resBean.setCode(0);
                resBean.setMsg("登陆成功");

                Dy.handleLoginResult("login", resBean);
                // If new_login_user_num is missing it counts as 1, so Dy.regListener is called
                // only when the server sends 0 explicitly, for example "new_login_user_num":0
                // inside "result".
                int newUserNum = resultObject.optInt("new_login_user_num", 1);
                if (newUserNum == 0) {
                    Dy.regListener.callback();
                }
                // After a successful login, the status is set to 1 and all login dialogs are
                // closed through Dy.
                Dy.status = 1;
                Dy.dismissLoginFragments();
                Dy.skipAutoLogin = false;
            } else {
                if (code == -22) {
                    // For code -22 the SDK is reinitialised, and no login result is passed to
                    // Dy.handleLoginResult.
                    Dy.reInit(context);
                } else {
                    resBean.setCode(1);
                    resBean.setMsg(jsonObject.getString("result"));
                    Dy.handleLoginResult("login", resBean);
                }
            }
        } catch (JSONException e) {
            resBean.setCode(1);
            resBean.setMsg("解析数据失败");
            Dy.handleLoginResult("login", resBean);
            e.printStackTrace();
        }
    }
}
