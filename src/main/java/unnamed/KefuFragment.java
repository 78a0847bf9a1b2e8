/*
 * Customer-service dialog showing QQ, phone and public-account (gzh) details from Dy.info's
 * KefuInfo. It offers copying the QQ, calling the phone line and saving the public-account image.
 * It can't be closed by touching outside or by the back key, only by its close button.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

public class KefuFragment extends DialogFragment implements View.OnClickListener {
    public Activity context;
    public KefuInfo kefuInfo;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        // Contact data is read once at attach time, so the texts shown stay fixed for the life of
        // this dialog.
        kefuInfo = Dy.info.getKefuInfo();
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
                // Consuming the back key leaves the close button as the only way to dismiss.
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

        View view = inflater.inflate(R.layout.dysdk_kefu_view, container);
        TextView qq = view.findViewById(R.id.dysdk_kefu_qq);
        // Each value is put into a format string resource, and all three values are read without a
        // null check on kefuInfo.
        qq.setText(getString(R.string.dysdk_kefu_qq, kefuInfo.getQq()));
        TextView tel = view.findViewById(R.id.dysdk_kefu_tel);
        tel.setText(getString(R.string.dysdk_kefu_tel, kefuInfo.getTel()));
        TextView gzh = view.findViewById(R.id.dysdk_kefu_gzh);
        gzh.setText(getString(R.string.dysdk_kefu_gzh, kefuInfo.getGzh()));
        view.findViewById(R.id.dysdk_kefu_close).setOnClickListener(this);
        view.findViewById(R.id.dysdk_kefu_qq_copy).setOnClickListener(this);
        view.findViewById(R.id.dysdk_kefu_tel_call).setOnClickListener(this);
        view.findViewById(R.id.dysdk_kefu_gzh_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dysdk_kefu_close) {
            dismiss();
        } else if (id == R.id.dysdk_kefu_qq_copy) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Puts the QQ value on the clipboard as plain text labelled "qq", replacing whatever
            // was there.
            clipboard.setPrimaryClip(ClipData.newPlainText("qq", kefuInfo.getQq()));
            Dy.showToast(context, "客服QQ已复制");
        } else if (id == R.id.dysdk_kefu_tel_call) {
            Dy.callKefu(context);
        } else if (id == R.id.dysdk_kefu_gzh_save) {
            //保存公众号图片需要存储权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Asks for storage permission with request code 88 and returns without saving.
                // This method does not retry after the permission is granted.
                context.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 88);
                return;
            }
            // Reached only when storage permission is already held or the API level is below 23.
            PublicAccountHelper.savePublicAccount(context);
        }
    }
}
