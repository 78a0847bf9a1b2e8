/*
 * Builds a floating icon on an activity that opens a web page in landscape when tapped. It reuses
 * the floating menu view with only a logo and mode set, and no items. The Builder attaches the
 * view during build().
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.floating.DysdkFloatingMenuView;

public class FloatingViewKit {
    public DysdkFloatingMenuView iconView;

    public FloatingViewKit(DysdkFloatingMenuView iconView) {
        this.iconView = iconView;
    }

    public static class Builder {
        public Activity activity;
        public int color;
        public int mode;
        public Bitmap icon;
        public String url;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * setActivity must be called before build(), since the activity is used both to create the
         * view and to attach it.
         */
        public FloatingViewKit build() {
            DysdkFloatingMenuView iconView = new DysdkFloatingMenuView(activity);
            iconView.setLogo(icon, color);
            iconView.setMode(mode);
            // The click handler reads the Builder's activity and url fields when tapped, not when
            // built. A later setUrl on the same Builder therefore changes the page that opens.
            iconView.logoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Dy.openWebLandscape(activity, url);
                }
            });
            iconView.attach(activity);
            return new FloatingViewKit(iconView);
        }
    }
}
