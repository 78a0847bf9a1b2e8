/*
 * Payment confirmation dialog: it shows the product name and amount from the shared Dy.payInfo and
 * posts an order to the "pay" endpoint when the pay button is tapped. A good response is passed to
 * openPayPage, which opens the returned pay URL in a web view. When that web view closes, it
 * queries the payment result by order id. Dy.payInfo must be set before the dialog is shown, since
 * both onCreateView and submitOrder read it.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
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
import com.galdario.dysdk.R;
import com.galdario.dysdk.modle.DysdkHttpBean;
import com.galdario.dysdk.modle.DysdkPayInfoBean;
import com.galdario.dysdk.utils.DysdkHttpCallbackListener;
import com.galdario.dysdk.utils.DysdkHttpHelper;
import com.galdario.dysdk.utils.DysdkLogoutListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PayDialogFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    public Button payButton;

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
                // The back key is consumed, so only the close button or a finished order flow
                // leaves this dialog.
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

        View view = inflater.inflate(R.layout.dysdk_pay_view, container);
        view.findViewById(R.id.dysdk_pay_close).setOnClickListener(this);
        // Read with no null check, so showing this dialog before Dy.payInfo is set throws.
        DysdkPayInfoBean payInfo = Dy.payInfo;
        TextView nameText = view.findViewById(R.id.dysdk_pay_name);
        nameText.setText(getString(R.string.dysdk_pay_name, payInfo.getPayName()));
        TextView amountText = view.findViewById(R.id.dysdk_pay_amount);
        amountText.setText(getString(R.string.dysdk_pay_amount, payInfo.getAmount()));
        payButton = view.findViewById(R.id.dysdk_pay_btn);
        payButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_pay_close) {
            dismiss();
        } else if (viewId == R.id.dysdk_pay_btn) {
            submitOrder();
        }
    }

    //下单
    public final void submitOrder() {
        DysdkPayInfoBean payInfo = Dy.payInfo;
        // Every text field is URL-encoded, with null sent as empty. The amount is appended as is,
        // so it must already be in a URL-safe form.
        String postData = "&type=order" + "&pay_name=" + encodeParam(payInfo.getPayName())
                + "&goods_id=" + encodeParam(payInfo.getGoodsId()) + "&amount=" + payInfo.getAmount()
                + "&player_id=" + encodeParam(payInfo.getPlayerId()) + "&player_name=" + encodeParam(payInfo.getPlayerName())
                + "&server_id=" + encodeParam(payInfo.getServerId()) + "&callback=" + encodeParam(payInfo.getCallback());
        // The button stays disabled until the HTTP callback re-enables it, so one tap sends at
        // most one order at a time.
        payButton.setEnabled(false);
        DysdkHttpHelper.getInstance().post("pay", postData, new DysdkHttpCallbackListener() {
            @Override
            public void callback(DysdkHttpBean httpBean) {
                payButton.setEnabled(true);
                // Transport code 0 hands the raw body to openPayPage. Any other code shows the
                // helper's message and leaves the dialog open.
                if (httpBean.getCode() == 0) {
                    openPayPage(context, httpBean.getReturnData());
                } else {
                    Dy.showToast(context, httpBean.getMsg());
                }
            }
        });
    }

    //打开支付页面，关闭后查询支付结果
    public static void openPayPage(final Context context, String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int code = jsonObject.getInt("code");
            // Code 1 means the "result" object holds "orderid" and "pay_url". -22 re-initialises
            // the SDK, and any other code shows the "result" text as a toast.
            if (code == 1) {
                JSONObject result = jsonObject.getJSONObject("result");
                final String orderId = result.getString("orderid");
                // orderId is final so the close callback can capture it. When the web view closes,
                // the result is queried for that exact order, with null passed for the last
                // argument.
                Dy.showActivityWebView(null, true, result.getString("pay_url"), 1, 0, 0, 1, 1, new DysdkLogoutListener() {
                    @Override
                    public void callback() {
                        Dy.queryPayResult(context, orderId, null);
                    }
                }, false);
            } else if (code == -22) {
                Dy.reInit(context);
            } else {
                Dy.showToast(context, jsonObject.getString("result"));
            }
        } catch (JSONException e) {
            Dy.showToast(context, "解析数据失败");
            e.printStackTrace();
        }
    }

    /**
     * Null becomes an empty string, so a missing field is sent as, for example, "&goods_id="
     * rather than the text "null".
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
