/*
 * Shows a modal confirm dialog whose texts and behaviour come from fragment arguments, and routes
 * button taps to a ConfirmListener or, for the update type, to ApkUpdater. onAttach copies the
 * arguments into fields. onCreateView builds the window and views, then grows the dialog box to
 * fit the message once layout is done. onClick dispatches by view id to onCancel, onConfirm or
 * onCheckboxChecked, which branch on the type string. setCallback must be called before any tap,
 * because the handlers call confirmListener without a null check.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

public class ConfirmDialogFragment extends DialogFragment implements View.OnClickListener{
    public Context context;
    public String type;
    public String title;
    public String msg;
    public String confirmText;
    public String cancelText;
    /**
     * Only read for the update type, where it must hold the APK address and its file name joined
     * by "@@@".
     */
    public String data;
    /**
     * Set by setCallback and passed back unchanged with every listener call.
     */
    public String extra;
    /**
     * Defaults to center; onAttach replaces it only with a non-empty text_align argument.
     */
    public String textAlign = "center";
    public LinearLayout dialogBox;
    /**
     * updateBox, progressBar and progressText are found in onCreateView and handed to ApkUpdater,
     * so the download can show its progress inside this dialog.
     */
    public RelativeLayout updateBox;
    public ProgressBar progressBar;
    public TextView progressText;
    public CheckBox checkBox;
    public boolean showCheckBox;
    public ConfirmListener confirmListener;

    @Override
    public void onAttach(Activity activity) {
        this.context = activity;
        // Arguments are read here, before super.onAttach, so every field is filled before onCreate
        // and onCreateView run; missing keys leave the strings null and showCheckBox false.
        Bundle data = getArguments();
        if(data != null) {
            this.type = data.getString("type");
            this.title = data.getString("title");
            this.msg = data.getString("msg");
            this.confirmText = data.getString("confirm_btn");
            this.cancelText = data.getString("cancel_btn");
            this.data = data.getString("data");
            this.showCheckBox = data.getBoolean("showCheckBox");
            String textAlign = data.getString("text_align");
            if(textAlign != null && !"".equals(textAlign)){
                this.textAlign = textAlign;
            }
        }
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.dy_dialog_btn_cancel){
            onCancel();
        }else if(id == R.id.dy_dialog_btn_confirm){
            onConfirm();
        }else if(id == R.id.dy_dialog_checkbox){
            // A tap that unchecks the box reports nothing; only the checked state reaches
            // onCheckboxChecked.
            if(checkBox.isChecked()){
                onCheckboxChecked();
            }
        }
        // The dialog closes after every tap unless it is an update dialog whose msg contains 升级,
        // or msg contains 联调测试; those stay on screen after the tap.
        if ((!"update".equals(type) || TextUtils.isEmpty(msg) || !msg.contains("升级")) && (TextUtils.isEmpty(msg) || !msg.contains("联调测试"))) {
            dismiss();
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
        // Outside touches are ignored and the key listener returns true for the back key,
        // consuming it, so the dialog closes only through its own buttons or from code.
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
        // The immersive and hidden-navigation flags exist only from KITKAT on, so older versions
        // keep the default system UI.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            windowParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(windowParams);
        window.setBackgroundDrawable(new ColorDrawable(0x20000000));
        View view = inflater.inflate(R.layout.dysdk_alert_view,container);
        TextView dialogTitle = view.findViewById(R.id.dy_dialog_title);
        dialogTitle.setText(this.title);
        final TextView dialogText = view.findViewById(R.id.dy_dialog_text);
        dialogText.setText(this.msg);
        // Any other alignment value leaves the gravity defined in the layout.
        if("center".equals(this.textAlign)){
            dialogText.setGravity(Gravity.CENTER);
        }
        dialogBox = view.findViewById(R.id.dy_dialog_box);
        Button cancelBtn = view.findViewById(R.id.dy_dialog_btn_cancel);
        cancelBtn.setText(this.cancelText);
        cancelBtn.setOnClickListener(this);
        Button confirmBtn = view.findViewById(R.id.dy_dialog_btn_confirm);
        confirmBtn.setText(this.confirmText);
        confirmBtn.setOnClickListener(this);
        checkBox = view.findViewById(R.id.dy_dialog_checkbox);
        // The checkbox gets a listener only when it is shown, so a hidden checkbox never reaches
        // onClick.
        if(showCheckBox){
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setOnClickListener(this);
        }
        // Posted so it runs after the first layout pass; before that the TextView has no Layout,
        // and its line count and heights are not yet known.
        dialogBox.post(new Runnable() {
            @Override
            public void run() {
                int textLineHeight = dialogText.getLineHeight();
                int textHeight = measureTextHeight(dialogText);
                int checkBoxHeight = checkBox.getHeight();
                // A checkbox that was not laid out has height 0 and adds no space; a shown one
                // adds its height plus 15dp of spacing.
                if(checkBoxHeight > 0){
                    checkBoxHeight += Dy.dp2px(15.0F);
                }
                ViewGroup.LayoutParams dialogBoxParams = dialogBox.getLayoutParams();
                dialogBoxParams.height = dialogBoxParams.height + textHeight - textLineHeight + checkBoxHeight;
                dialogBox.setLayoutParams(dialogBoxParams);
            }
        });
        updateBox = view.findViewById(R.id.dy_update_box);
        progressBar = view.findViewById(R.id.dy_progress_bar);
        progressText = view.findViewById(R.id.dy_progress);
        return view;
    }

    //处理提示框内点击事件
    public final void onCancel(){
        // Pay, quit and update all report cancel with extra; any other type does nothing beyond
        // the dismiss in onClick.
        if("pay".equals(type)){
            confirmListener.onResult("cancel",extra);
        }else if("quit".equals(type)){
            confirmListener.onResult("cancel",extra);
        }else if("update".equals(type)){
            confirmListener.onResult("cancel",extra);
        }
    }
    public final void onConfirm(){
        // For update, data such as "A@@@B" splits into apkUrl A and apkFileName B. The download is
        // then started with this fragment and its boxes, and the listener is not notified.
        if("update".equals(type)){
            String[] parts = data.split("@@@");
            String apkUrl = parts[0];
            String apkFileName = parts[1];
            ApkUpdater.getInstance().startDownload(this.context,this,apkUrl,apkFileName,updateBox,dialogBox,progressText,progressBar);
        }else if("pay".equals(type)){
            confirmListener.onResult("confirm",extra);
        }else if("quit".equals(type)){
            confirmListener.onResult("confirm",extra);
        }
    }
    public final void onCheckboxChecked(){
        if("pay".equals(type)){
            confirmListener.onResult("checkbox",extra);
        }
    }

    public void setCallback(ConfirmListener callback ,String extra){
        this.confirmListener = callback;
        this.extra = extra;
    }
    //测量文本内容高度（含上下内边距）
    public final int measureTextHeight(TextView view) {
        // getLineTop at index lineCount is the bottom of the last line, which is the height of all
        // lines; the compound paddings add the space above and below the text.
        int textHeight = view.getLayout().getLineTop(view.getLineCount());
        return textHeight + view.getCompoundPaddingTop() + view.getCompoundPaddingBottom();
    }
}
