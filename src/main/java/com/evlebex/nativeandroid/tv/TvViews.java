/*
 * Builds the TV screens' views in code: shared colors, dp conversion, containers, text, and
 * drawables that change with the focused, pressed and enabled states that focus navigation drives.
 * button ties these into a single focusable tile. Its background and label colors come from
 * focusBackground and focusText, and it raises itself and scrolls into view when focused.
 * Containers turn off child clipping so focus rings and elevation can draw past a child's bounds.
 */
package com.evlebex.nativeandroid.tv;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

final class TvViews {
    static final int BACKGROUND = 0xFF121A17;
    static final int SURFACE = 0xFF202E28;
    private static final int BORDER = 0xFF34483E;
    private static final int ACTIVE_BORDER = 0xFF6E9E8A;
    private static final int ACTIVE = 0xFF315145;
    static final int LIME = 0xFFC4E9AF;
    static final int AMBER = 0xFFFFC361;
    static final int INK = 0xFFF5F4E9;
    static final int MUTED = 0xFFAECDBF;
    private static final int ACTION_INK = 0xFF1A3B33;  // on-lime focus label

    final Context context;

    TvViews(Context context) { this.context = context; }

    /**
     * Rounds to the nearest pixel: 18 dp at density 2.0 is 36 px, and 6 dp at 1.5 is 9 px.
     */
    int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClipChildren(false);
        layout.setClipToPadding(false);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setClipChildren(false);
        return layout;
    }

    TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        // Tabular figures give every digit the same width, so changing numbers don't shift the
        // text; the size is in the TextView default unit, scaled pixels.
        view.setFontFeatureSettings("tnum");
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    GradientDrawable shape(int fill, int stroke) { return shape(fill, stroke, 16, 1); }

    private GradientDrawable shape(int fill, int stroke, int radius, int strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        // A stroke color of 0 means no outline at all, and a fill of 0 is transparent; radius and
        // stroke width are in dp.
        if (stroke != 0) drawable.setStroke(dp(strokeWidth), stroke);
        return drawable;
    }

    private Drawable focused(int fill, boolean inkLabel) {
        // Three layers: amber across the full bounds, the background color inset 4 dp, then the
        // fill inset 6 dp. That leaves a 4 dp amber ring and a 2 dp dark gap around the fill.
        // inkLabel replaces the given fill with a fixed color.
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {
                shape(AMBER, 0), shape(BACKGROUND, 0, 12, 1),
                shape(inkLabel ? 0xFF41654F : fill, 0, 10, 1)
        });
        drawable.setLayerInset(1, dp(4), dp(4), dp(4), dp(4));
        drawable.setLayerInset(2, dp(6), dp(6), dp(6), dp(6));
        return drawable;
    }

    StateListDrawable focusBackground(boolean active, boolean primary) {
        StateListDrawable drawable = new StateListDrawable();
        // Primary wins over active: primary tiles fill with LIME, active ones with ACTIVE and the
        // rest with SURFACE.
        int activeFill = primary ? LIME : active ? ACTIVE : SURFACE;
        // A state list uses the first entry whose states all match, so specific combinations must
        // come before general ones, and the empty set must come last as the default. Focused but
        // disabled tiles keep the ring around a plain surface.
        drawable.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_enabled},
                focused(SURFACE, false));
        drawable.addState(new int[]{-android.R.attr.state_enabled}, shape(SURFACE, 0));
        // When focused and pressed, non-primary tiles switch to the fixed inner color, while a
        // primary tile keeps LIME, since primary true gives focused(LIME, false).
        drawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed},
                focused(activeFill, !primary));
        drawable.addState(new int[]{android.R.attr.state_focused}, focused(activeFill, false));
        drawable.addState(new int[]{android.R.attr.state_pressed}, shape(activeFill, AMBER));
        // Resting border: active tiles get ACTIVE_BORDER, primary tiles none, and others BORDER.
        drawable.addState(new int[]{}, shape(activeFill,
                active ? ACTIVE_BORDER : primary ? 0 : BORDER));
        return drawable;
    }

    StateListDrawable focusOutline() {
        StateListDrawable drawable = new StateListDrawable();
        // Focused, it draws a transparent fill with a 4 dp amber stroke; the default entry draws
        // nothing, because its fill and stroke are both 0.
        drawable.addState(new int[]{android.R.attr.state_focused}, shape(0, AMBER, 10, 4));
        drawable.addState(new int[]{}, shape(0, 0, 10, 1));
        return drawable;
    }

    /**
     * Disabled text uses one fixed grey. Otherwise primary takes ACTION_INK even for the detail
     * line, secondary takes MUTED, and plain labels take INK.
     */
    ColorStateList focusText(boolean primary, boolean secondary) {
        return new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled}, new int[]{}
        }, new int[]{0xFF8AA197, primary ? ACTION_INK : secondary ? MUTED : INK});
    }

    LinearLayout button(String id, String title, String detail, boolean selected, boolean primary,
            Runnable action) {
        LinearLayout button = column();
        // The caller's string id goes in the tag, while the numeric view id is generated so it is
        // unique.
        button.setTag(id);
        button.setId(View.generateViewId());
        button.setPadding(dp(18), dp(12), dp(18), dp(12));
        button.setMinimumHeight(dp(62));
        // A selected tile gets the ACTIVE fill and border.
        button.setSelected(selected);
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setBackground(focusBackground(selected, primary));
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.setDefaultFocusHighlightEnabled(false);
        button.setClickable(true);
        // The tile is the only focus target, and the labels below copy its state so their color
        // lists track its focus and enabled state.
        button.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // detail must not be null. Accessibility text joins title and detail with a full-width
        // comma, or uses the title alone when detail is empty.
        button.setContentDescription(title + (detail.isEmpty() ? "" : "，" + detail));
        TextView label = text(title, 19, INK, true);
        label.setTextColor(focusText(primary, false));
        label.setDuplicateParentStateEnabled(true);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        // A full-width label as tall as its text.
        button.addView(label, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (!detail.isEmpty()) {
            TextView meta = text(detail, 14, MUTED, false);
            meta.setTextColor(focusText(primary, true));
            meta.setDuplicateParentStateEnabled(true);
            meta.setMaxLines(2);
            meta.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(4);
            button.addView(meta, params);
        }
        button.setOnClickListener(view -> action.run());
        // Raise the focused button and keep it, with its focus ring margin, on screen.
        button.setOnFocusChangeListener((view, focused) -> {
            view.setElevation(focused ? dp(6) : 0);
            // The rectangle adds the same 6 dp as the elevation above and below, so a 62 dp tile
            // asks for 74 dp of visible space.
            if (focused) view.requestRectangleOnScreen(new Rect(
                    0, -dp(6), view.getWidth(), view.getHeight() + dp(6)), false);
        });
        return button;
    }

    /**
     * Adds a full-width child as tall as its content, with the bottom margin given in dp.
     */
    void add(LinearLayout parent, View child, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(bottomDp);
        parent.addView(child, params);
    }

    LinearLayout card() {
        LinearLayout panel = column();
        panel.setPadding(dp(22), dp(20), dp(22), dp(20));
        panel.setBackground(shape(SURFACE, BORDER, 20, 1));
        return panel;
    }

    /**
     * A diagonal gradient from top-left to bottom-right through three dark stops, with
     * BACKGROUND's value in the middle.
     */
    GradientDrawable backdrop() {
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF1C2C24, 0xFF121A17, 0xFF14231C});
    }
}
