/*
 * Account center dialog built from Dy.info's current user. It shows the name and uid, then either
 * the bound phone or a bind-phone button. Close dismisses. Bind-phone dismisses and opens
 * Dy.showBindPhone. Customer service opens Dy.showKefu and keeps this dialog. Switch dismisses,
 * logs out through Dysdk, then notifies Dy.logoutListener.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.galdario.dysdk.modle.DysdkResBean;
import com.galdario.dysdk.modle.DysdkUserInfoBean;
import com.galdario.dysdk.utils.DysdkCallbackListener;

public class UserFragment extends DialogFragment implements View.OnClickListener {
    public Context context;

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consuming the back key forces the user to pick one of the dialog's actions.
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

        View view = inflater.inflate(R.layout.dysdk_user_view, container);
        // The user info must be non-null here, since its getters are called without a check.
        DysdkUserInfoBean userInfo = Dy.info.getUserInfo();
        TextView uname = view.findViewById(R.id.dysdk_user_uname);
        uname.setText(getString(R.string.dysdk_user_uname, userInfo.getUname()));
        TextView uid = view.findViewById(R.id.dysdk_user_uid);
        uid.setText(getString(R.string.dysdk_user_uid, userInfo.getUid()));
        //未绑定手机时显示绑定入口
        if (TextUtils.isEmpty(userInfo.getBindPhone())) {
            Button bindPhone = view.findViewById(R.id.dysdk_user_bind_phone);
            bindPhone.setOnClickListener(this);
            bindPhone.setVisibility(View.VISIBLE);
        } else {
            TextView phone = view.findViewById(R.id.dysdk_user_phone);
            phone.setText(getString(R.string.dysdk_user_phone, userInfo.getBindPhone()));
            phone.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.dysdk_user_close).setOnClickListener(this);
        view.findViewById(R.id.dysdk_user_kefu).setOnClickListener(this);
        view.findViewById(R.id.dysdk_user_switch).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dysdk_user_close) {
            dismiss();
        } else if (id == R.id.dysdk_user_bind_phone) {
            dismiss();
            // Dismissing first leaves only the bind-phone screen showing.
            Dy.showBindPhone();
        } else if (id == R.id.dysdk_user_kefu) {
            // Unlike the other actions, this one leaves the dialog open.
            Dy.showKefu();
        } else if (id == R.id.dysdk_user_switch) {
            dismiss();
            // The logout listener runs inside logout's callback without looking at res, so it
            // fires whatever the result.
            Dysdk.getInstance().logout(new DysdkCallbackListener() {
                @Override
                public void callback(DysdkResBean res) {
                    Dy.logoutListener.callback();
                }
            });
        }
    }
}
