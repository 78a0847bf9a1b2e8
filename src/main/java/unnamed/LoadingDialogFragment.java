/*
 * Full-screen loading dialog with no title, no outside-touch cancel and the back key consumed. It
 * stays up until code calls dismiss().
 */
package unnamed;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.galdario.dysdk.R;

/*
 * 加载中弹窗
 */
public class LoadingDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.dysdk_fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds nothing when there is no dialog, for example when the fragment is embedded
        // instead of shown.
        if (getDialog() == null) {
            return null;
        }
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true for the back key keeps the dialog from being cancelled, so the
                // caller must dismiss it.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Unlike the other dialogs, this one sets no window attributes and so needs no window null
        // check.
        return inflater.inflate(R.layout.dysdk_loading_view, container);
    }
}
