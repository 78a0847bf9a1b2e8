/*
 * Quick-registration dialog that shows an account and password passed in the arguments. The
 * register button first snapshots the account box into Dy.accountBitmap and saves it, or requests
 * storage permission first. It then posts the credentials to "reg"; on success it dismisses and
 * passes the result to Dysdk.handleLoginResult. A close_show of 2 marks opening from the login
 * page: the close icon is shown and the login link only dismisses.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.Dysdk;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

/*
 * 快速注册：显示服务器分配的账号密码，确认后保存截图并注册登录
 */
public class RegFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    public Activity activity;
    /**
     * 2 is the only value the code treats specially.
     */
    public int closeShow = 0;
    /**
     * Empty-string defaults mean the labels and the request never see null when the arguments lack
     * these keys.
     */
    public String user = "";
    public String pwd = "";
    public View accountBox;
    public Button regButton;

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        this.activity = activity;
        if (getArguments() != null) {
            closeShow = getArguments().getInt("close_show");
            user = getArguments().getString("user", "");
            pwd = getArguments().getString("pwd", "");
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
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);
        // The close control is an icon-font glyph, and it needs this typeface to render.
        Typeface ttf = Typeface.createFromAsset(getResources().getAssets(), "fonts/iconfont.ttf");
        View view = inflater.inflate(R.layout.dysdk_reg_view, container);

        //从登录页打开时可关闭返回登录页
        if (closeShow == 2) {
            TextView closeTtf = view.findViewById(R.id.dysdk_reg_close_ttf);
            closeTtf.setOnClickListener(this);
            closeTtf.setTypeface(ttf);
            closeTtf.setVisibility(View.VISIBLE);
        }
        ((TextView) view.findViewById(R.id.dysdk_reg_user_txt)).setText("账号：" + user);
        ((TextView) view.findViewById(R.id.dysdk_reg_pwd_txt)).setText("密码：" + pwd);
        accountBox = view.findViewById(R.id.dysdk_reg_account_box);
        regButton = view.findViewById(R.id.dysdk_reg_btn);
        regButton.setOnClickListener(this);
        view.findViewById(R.id.dysdk_reg_login_txt).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_reg_close_ttf) {
            dismiss();
        } else if (viewId == R.id.dysdk_reg_login_txt) {
            if (closeShow == 2) {
                dismiss();
            } else {
                // From any other entry point, the login screen is opened with argument 1 and this
                // dialog stays open.
                Dy.showLogin(1);
            }
        } else if (viewId == R.id.dysdk_reg_btn) {
            // The snapshot is taken before the request is sent, so the image exists even when
            // registration fails.
            saveAccountImage();
            submitReg();
        }
    }

    //账号密码截图保存到相册
    public final void saveAccountImage() {
        // The box must already be laid out, because Bitmap.createBitmap rejects a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(accountBox.getWidth(), accountBox.getHeight(), Bitmap.Config.ARGB_8888);
        accountBox.draw(new Canvas(bitmap));
        // The bitmap is stored before the permission branch, because Dy.saveAccountImage receives
        // only the activity, and both the direct save and the permission-result path start from
        // here.
        Dy.accountBitmap = bitmap;
        // Runtime permission checks apply only from API 23; earlier versions save directly. The
        // request code 86 must match what the result handler checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //授权结果由Dysdk.dysdkPermissionsResult处理
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 86);
        } else {
            Dy.saveAccountImage(activity);
        }
    }

    public final void submitReg() {
        // Both credentials are passed through Dy.encodeParam before they are appended to the form
        // string.
        String postData = "&type=account&userAccount=" + Dy.encodeParam(user) + "&userPassword=" + Dy.encodeParam(pwd);
        regButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("reg", postData, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                // The button is re-enabled on every response so a failed registration can be
                // retried.
                regButton.setEnabled(true);
                if (httpBean.getCode() == 0) {
                    // The dialog is dismissed before the login result is processed.
                    dismiss();
                    Dysdk.handleLoginResult(context, httpBean.getReturnData());
                } else {
                    Dy.showToast(context, httpBean.getMsg());
                }
            }
        });
    }
}
