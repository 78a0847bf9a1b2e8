/*
 * Wraps an attached floating menu view so callers can detach it or update item badges. The Builder
 * collects appearance settings and build() creates the view, fills it with the shared
 * Dy.floatItems list and attaches it to the activity at once. Badge changes edit that same shared
 * list and then refresh the view.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.floating.DysdkFloatingMenuView;

public class FloatingMenu {
    public DysdkFloatingMenuView menuView;

    public FloatingMenu(DysdkFloatingMenuView menuView) {
        this.menuView = menuView;
    }

    public void dismiss() {
        menuView.detach();
    }

    public void setBadge(String title, String badge) {
        // Every item whose title equals the given one is changed, so duplicate titles all get the
        // badge. With no match nothing changes, but the view still refreshes.
        for (FloatItem item : Dy.floatItems) {
            if (item.title.equals(title)) {
                item.badge = badge;
            }
        }
        menuView.refresh();
    }

    public void report(String title, String badge) {
        // Same effect as setBadge. It only forwards to it.
        setBadge(title, badge);
    }

    public static class Builder {
        public Context context;
        public Bitmap logo;
        public boolean showLogo;
        public int color;
        public Drawable background;
        public int mode;
        public boolean autoHide;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setLogo(Bitmap logo) {
            this.logo = logo;
            return this;
        }

        public Builder setShowLogo(boolean showLogo) {
            this.showLogo = showLogo;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
            return this;
        }

        /**
         * The context must be an Activity, because it is cast for attach() and a non-Activity
         * context throws ClassCastException.
         */
        public FloatingMenu build(DysdkFloatingMenuView.OnMenuItemClickListener listener) {
            DysdkFloatingMenuView menuView = new DysdkFloatingMenuView(context);
            // With showLogo false the logo is passed as null even if one was set, while the colour
            // is still applied.
            menuView.setLogo(showLogo ? logo : null, color);
            menuView.setMenuBackground(background);
            menuView.setMode(mode);
            menuView.setAutoHide(autoHide);
            // The view is given the shared Dy.floatItems list, the same list setBadge edits in
            // place before calling refresh.
            menuView.setItems(Dy.floatItems, listener);
            // Attaches as soon as it is built, so the returned FloatingMenu's dismiss() is the way
            // to remove it.
            menuView.attach((Activity) context);
            return new FloatingMenu(menuView);
        }
    }
}
