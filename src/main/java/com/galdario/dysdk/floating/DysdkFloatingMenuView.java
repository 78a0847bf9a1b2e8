/*
 * Provides a draggable floating button that opens and closes a horizontal row of menu items over
 * an activity's content. attach adds the view to the activity's content frame near the top, on the
 * side chosen by setMode. setItems must run before the first open, because refresh rebuilds the
 * item views from items on every open. A touch on the logo either ends as a click that toggles the
 * row or, once it moves past the touch slop, drags the whole view by translation; on release dock
 * turns that translation into gravity and a clamped top margin. hideRunnable is shared by every
 * path and dims the idle button when autoHide is on.
 */
package com.galdario.dysdk.floating;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdario.dysdk.Dy;
import com.galdario.dysdk.R;

import java.util.List;

import unnamed.FloatItem;

public class DysdkFloatingMenuView extends LinearLayout implements View.OnTouchListener {

    /**
     * refresh passes each item's fields in this order: title, url as extra, webWidth and webHeight
     * as x and y, and acts as url.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, String title, String extra, int x, int y, String url);

        void onMenuClosed();
    }

    public ImageView logoView;
    public LinearLayout menuRow;
    public List<FloatItem> items;
    public OnMenuItemClickListener listener;
    public Typeface ttf;
    /**
     * When true, scheduleHide dims the button to half alpha after 3000 ms without interaction.
     */
    public boolean autoHide;
    /**
     * True when the button sits on the right edge; it sets both the gravity and an RTL layout
     * direction.
     */
    public boolean onRight;
    public boolean dragging;
    /**
     * Raw screen coordinates of the last ACTION_DOWN; each move is measured from them.
     */
    public float downX;
    public float downY;
    public int touchSlop;

    /**
     * Dims only while the row is closed, so an open menu stays fully opaque even if the timer
     * fires.
     */
    public Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            if (menuRow.getVisibility() != VISIBLE) {
                setAlpha(0.5f);
            }
        }
    };

    public DysdkFloatingMenuView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.dysdk_float_menu_view, this, true);
        //图标字体
        ttf = Typeface.createFromAsset(context.getAssets(), "fonts/iconfont.ttf");
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        logoView = findViewById(R.id.dysdk_float_logo);
        menuRow = findViewById(R.id.dysdk_float_menu_row);
        // The touch listener consumes every event, so the click listener below runs only through
        // performClick on ACTION_UP.
        logoView.setOnTouchListener(this);
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuRow.getVisibility() == VISIBLE) {
                    closeMenu();
                } else {
                    // The rows are rebuilt before the menu shows, so badge and item changes made
                    // since the last open appear.
                    refresh();
                    menuRow.setVisibility(VISIBLE);
                }
            }
        });
    }

    public void setLogo(Bitmap logo, int color) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        logoView.setBackground(circle);
        if (logo != null) {
            logoView.setImageBitmap(logo);
        }
    }

    public void setMenuBackground(Drawable background) {
        menuRow.setBackground(background);
    }

    public void setMode(int mode) {
        // Any mode other than 1 docks on the right; for example, 0 and 2 both give right.
        onRight = mode != 1;
        setLayoutDirection(onRight ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void setItems(List<FloatItem> items, OnMenuItemClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * The content frame's parameters are FrameLayout ones. Calling attach again without detach
     * makes addView throw, because the view already has a parent.
     */
    public void attach(Activity activity) {
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, (onRight ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // This is only the starting height; the first dock overwrites topMargin.
        params.topMargin = Dy.dp2px(80f);
        content.addView(this, params);
        scheduleHide();
    }

    public void detach() {
        // The pending dim is cancelled first. When the view has no parent, cancelling is all
        // detach does.
        removeCallbacks(hideRunnable);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    //刷新菜单项（标题、图标与角标）
    public void refresh() {
        // Old item views are cleared first so repeated opens don't stack duplicates; with null
        // items the row stays empty.
        menuRow.removeAllViews();
        if (items == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            final FloatItem item = items.get(i);
            View itemView = inflater.inflate(R.layout.dysdk_float_menu_item, menuRow, false);
            StateListDrawable itemBg = new StateListDrawable();
            // The pressed entry must come before the empty state set, because StateListDrawable
            // uses the first match and the empty set matches every state.
            itemBg.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(item.pressedColor));
            itemBg.addState(new int[]{}, new ColorDrawable(item.bgColor));
            itemView.setBackground(itemBg);
            TextView icon = itemView.findViewById(R.id.dysdk_float_item_icon);
            icon.setTypeface(ttf);
            icon.setText(item.icon);
            TextView title = itemView.findViewById(R.id.dysdk_float_item_title);
            title.setText(item.title);
            TextView badge = itemView.findViewById(R.id.dysdk_float_item_badge);
            // The badge shows only for non-empty text other than "0": "3" shows, while "" and "0"
            // keep the layout's default visibility.
            if (!TextUtils.isEmpty(item.badge) && !"0".equals(item.badge)) {
                badge.setText(item.badge);
                badge.setVisibility(VISIBLE);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the badge to "0" hides it at the next refresh; the view on screen is
                    // not changed now.
                    item.badge = "0";
                    if (listener != null) {
                        listener.onMenuItemClick(position, item.title, item.url, item.webWidth, item.webHeight, item.acts);
                    }
                    closeMenu();
                }
            });
            menuRow.addView(itemView);
        }
    }

    public void closeMenu() {
        // Returns early when the row is already closed, so onMenuClosed fires once per open and
        // never for a drag that starts with the row closed.
        if (menuRow.getVisibility() != VISIBLE) {
            return;
        }
        menuRow.setVisibility(GONE);
        scheduleHide();
        if (listener != null) {
            listener.onMenuClosed();
        }
    }

    public void scheduleHide() {
        // Any earlier post is dropped, so only the latest interaction starts the 3000 ms count.
        removeCallbacks(hideRunnable);
        if (autoHide) {
            postDelayed(hideRunnable, 3000);
        }
    }

    //拖动后贴到较近的一边
    public void dock() {
        ViewGroup parent = (ViewGroup) getParent();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // The final top is the layout top plus the drag offset: top 240 with translationY -300
        // gives -60, which the next line clamps to 0. The upper bound keeps the whole view inside
        // the parent.
        int top = (int) (getTop() + getTranslationY());
        params.topMargin = Math.max(0, Math.min(parent.getHeight() - getHeight(), top));
        // The side is chosen by the view's center. With left 0, translationX 700 and width 100 in
        // a 1080-wide parent, the center is 750, which is greater than 540, so the view docks
        // right.
        onRight = getLeft() + getTranslationX() + getWidth() / 2f > parent.getWidth() / 2f;
        params.gravity = (onRight ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
        setLayoutDirection(onRight ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR);
        // Translation is reset because the new position now lives in the layout params; keeping it
        // would apply the offset twice.
        setTranslationX(0);
        setTranslationY(0);
        setLayoutParams(params);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because translating the view shifts its own coordinate
                // frame during the drag.
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // A touch wakes the button: the pending dim is cancelled and full alpha is
                // restored.
                removeCallbacks(hideRunnable);
                setAlpha(1f);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A drag starts only after the finger travels past the system slop. With a slop of
                // 8, a move of (5,5) is about 7.07 and still counts as a possible tap.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                    closeMenu();
                }
                if (dragging) {
                    setTranslationX(dx);
                    setTranslationY(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dock();
                } else {
                    // With no drag the gesture is a tap, and performClick reaches the logo's click
                    // listener, which toggles the row.
                    v.performClick();
                }
                scheduleHide();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel never counts as a tap, but a drag that has started still docks so the
                // view is not left displaced.
                if (dragging) {
                    dock();
                }
                scheduleHide();
                break;
        }
        // Returning true for ACTION_DOWN is what keeps the MOVE and UP events of the same gesture
        // coming to this listener.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the callback here stops a queued dim from running after the view leaves the
        // window.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
