/*
 * Shows a short toast using a custom layout whose message text uses a condensed sans-serif
 * typeface.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galdario.dysdk.R;

public class ToastUtil {

    public static void showToast(Context context, String str) {
        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        View toastView = View.inflate(context, R.layout.dysdk_toast_view, null);
        // The layout's text view must have the android.R.id.message id for toast.setText to update
        // it.
        TextView textView = toastView.findViewById(android.R.id.message);
        textView.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        toast.setView(toastView);
        toast.setText(str);
        toast.show();
    }
}
