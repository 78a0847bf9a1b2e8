/*
 * Promotional popup that shows a remote image. The arguments give its URL and an optional size in
 * dp. onCreateView builds a transparent, immersive dialog and starts loadImage, which downloads
 * the bitmap on a background thread and posts it to the ImageView. Tapping the image opens the
 * tower detail page and dismisses; a checkbox writes the "isTowerHomeShow" flag to Dy.loginPrefs.
 */
package unnamed;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * 试炼塔活动首页弹窗
 */
public class RedPacketFragment extends DialogFragment implements View.OnClickListener {

    public Context context;
    public String imgUrl;
    /**
     * Zero, the default when no arguments exist, keeps the size defined in the layout.
     */
    public int imgWidth = 0;
    public int imgHeight = 0;
    public ImageView imageView;

    @Override
    public void onAttach(Activity activity) {
        context = activity;
        if (getArguments() != null) {
            imgUrl = getArguments().getString("img_url");
            imgWidth = getArguments().getInt("img_width");
            imgHeight = getArguments().getInt("img_height");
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
                // Consuming the back key leaves the image tap and the close view as the only ways
                // out.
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
        // The fully transparent background removes the dialog frame, so only the layout's image
        // and close control are visible.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));

        View view = inflater.inflate(R.layout.dysdk_redpacket_view, container);
        imageView = view.findViewById(R.id.dysdk_redpacket_img);
        // The layout's image size is overridden only when both dimensions are positive. Example:
        // 300 x 400 becomes Dy.dp2px(300) by Dy.dp2px(400) pixels.
        if (imgWidth > 0 && imgHeight > 0) {
            ViewGroup.LayoutParams imgParams = imageView.getLayoutParams();
            imgParams.width = Dy.dp2px(imgWidth);
            imgParams.height = Dy.dp2px(imgHeight);
            imageView.setLayoutParams(imgParams);
        }
        imageView.setOnClickListener(this);
        view.findViewById(R.id.dysdk_redpacket_close).setOnClickListener(this);
        CheckBox noSeeBox = view.findViewById(R.id.dysdk_redpacket_nosee);
        // Checking the box stores isTowerHomeShow as false, and unchecking stores true; apply
        // writes asynchronously.
        noSeeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //不再提示
                Dy.loginPrefs.edit().putBoolean("isTowerHomeShow", !isChecked).apply();
            }
        });
        loadImage();
        return view;
    }

    //后台加载活动图片，失败时保留占位
    public final void loadImage() {
        // The download runs on a new thread to keep network I/O off the main thread. Any exception
        // is printed and the image keeps what the layout shows.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
                    // Connect and read are each capped at 5000 ms, so a stalled server cannot
                    // block this thread without limit.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    // Non-200 responses skip decoding but still reach disconnect.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream in = conn.getInputStream();
                        final Bitmap bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                        // decodeStream returns null for data it cannot decode, and the image is
                        // then left unchanged.
                        if (bitmap != null) {
                            // Views may only be changed on the UI thread, so the decoded bitmap is
                            // handed over through post.
                            imageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(bitmap);
                                }
                            });
                        }
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.dysdk_redpacket_img) {
            // The detail page is opened through the host activity before this dialog is dismissed.
            Dy.openTowerDetail(getActivity());
            dismiss();
        } else if (viewId == R.id.dysdk_redpacket_close) {
            dismiss();
        }
    }
}
