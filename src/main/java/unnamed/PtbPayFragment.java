/*
 * Dialog for buying platform currency. onAttach reads a discount and a minimum amount from the
 * arguments, and onCreateView shows both in the tip text. submitOrder validates the typed amount,
 * posts a "pay" request and passes the returned data to PayDialogFragment.openPayPage. The dialog
 * ignores outside touches and the back key, so only the close view dismisses it.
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
import android.widget.EditText;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;

/*
 * 平台币充值
 */
public class PtbPayFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    /**
     * dis and startMoney stay 0 when no arguments were set; with a minimum of 0, any positive
     * amount passes validation.
     */
    public int dis = 0;
    public int startMoney = 0;
    public EditText amountEdit;
    public Button payButton;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        if (getArguments() != null) {
            dis = getArguments().getInt("dis");
            startMoney = getArguments().getInt("start_money");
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
        // Returning true for the back key consumes it, so back never closes the dialog.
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
        // The immersive and hide-navigation flags exist only from API 19, so older versions keep
        // the default system UI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        window.setAttributes(layoutParams);

        View view = inflater.inflate(R.layout.dysdk_ptb_pay_view, container);
        view.findViewById(R.id.dysdk_ptb_pay_close).setOnClickListener(this);
        TextView tipText = view.findViewById(R.id.dysdk_ptb_pay_tip);
        // The tip string takes dis and startMoney as its two format arguments.
        tipText.setText(getString(R.string.dysdk_ptb_pay_tip, dis, startMoney));
        amountEdit = view.findViewById(R.id.dysdk_ptb_pay_amount_edit);
        payButton = view.findViewById(R.id.dysdk_ptb_pay_btn);
        payButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_ptb_pay_close) {
            dismiss();
        } else if (viewId == R.id.dysdk_ptb_pay_btn) {
            submitOrder();
        }
    }

    public final void submitOrder() {
        String amountStr = amountEdit.getText().toString().trim();
        // A blank field becomes 0, which the next check rejects with the hint message.
        int amount = TextUtils.isEmpty(amountStr) ? 0 : Integer.parseInt(amountStr);
        // amount <= 0 is tested first, so a blank or zero entry gets the hint rather than the
        // minimum message. Example with startMoney 10: 0 shows the hint, 5 shows the "least"
        // message with 10, and 10 goes on to the request.
        if (amount <= 0 || amount < startMoney) {
            Dy.showToast(context, amount <= 0 ? getString(R.string.dysdk_ptb_pay_hint) : getString(R.string.dysdk_ptb_pay_least, startMoney));
            return;
        }
        // The button stays disabled until the server answers, so repeated taps cannot send
        // duplicate orders. It is re-enabled on success and on error.
        payButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("pay", "&type=ptb&amount=" + amount, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                payButton.setEnabled(true);
                if (httpBean.getCode() == 0) {
                    // Code 0 means the order was created. Its return data opens the payment page,
                    // and this dialog stays open behind it.
                    PayDialogFragment.openPayPage(context, httpBean.getReturnData());
                } else {
                    Dy.showToast(context, httpBean.getMsg());
                }
            }
        });
    }
}
