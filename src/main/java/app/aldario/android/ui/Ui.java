/*
 * Builds the views that the code-only screens are made of, converting every size through dp so
 * callers pass density-independent numbers. Buttons start from button, which passes its result
 * through remoteFocusable, and iconButton, chip and dockButton restyle that base, so all of them
 * are focusable with a white outline when focused. Fields and buttons share the rounded-rectangle
 * helper, and focusedOutline layers a two-dp white stroke for the focused state over a one-dp
 * resting stroke. Dialogs come back as a Modal whose body and buttons the caller fills in before
 * calling show.
 */
package app.aldario.android.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import app.aldario.android.R;

import com.google.android.material.button.MaterialButton;

/** View helpers for the screens, which are built in code. Sizes are dp, text sizes sp. */
final class Ui {
    private Ui() {}

    static int dp(Context context, int value) {
        // Rounds to the nearest pixel: 16 at density 2.625 gives 42.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int color(Context context, int resource) { return ContextCompat.getColor(context, resource); }

    /** True when the UI mode type is television. */
    static boolean isTelevision(Context context) {
        // Masks uiMode down to its type bits, since the night-mode bits share the same int.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** The first value on phones and tablets, the second on television. */
    static int adaptive(Context context, int touch, int television) { return isTelevision(context) ? television : touch; }

    static float adaptive(Context context, float touch, float television) { return isTelevision(context) ? television : touch; }

    static TextView text(Context context, String value, float size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        // DEFAULT with a style picks the bold or regular face of the default family.
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return view;
    }

    static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    static void margins(View view, int left, int top, int right, int bottom) {
        Context context = view.getContext();
        ViewGroup.LayoutParams current = view.getLayoutParams();
        // Existing margin params are kept as they are, so a LinearLayout.LayoutParams with its
        // weight stays intact; other params are wrapped so their width and height carry over, and
        // a view with none gets wrap_content both ways.
        ViewGroup.MarginLayoutParams params = current instanceof ViewGroup.MarginLayoutParams
                ? (ViewGroup.MarginLayoutParams) current
                : new ViewGroup.MarginLayoutParams(current == null ? new ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) : current);
        params.setMargins(dp(context, left), dp(context, top), dp(context, right), dp(context, bottom));
        view.setLayoutParams(params);
    }

    static GradientDrawable rounded(Context context, int fill, int radius, int stroke, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(context, radius));
        // A stroke of zero or less leaves the drawable without an outline.
        if (stroke > 0) drawable.setStroke(dp(context, stroke), strokeColor);
        return drawable;
    }

    static Drawable screenBackground(Context context) {
        // Vertical gradient from the surface color at the top to the background color at the
        // bottom.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{color(context, R.color.surface), color(context, R.color.background)});
    }

    /** Dark gradient over artwork, so the text on it stays readable. */
    static Drawable heroOverlay(Context context) {
        // Black whose alpha rises from 0x11 through 0x99 to 0xee, top to bottom, so the bottom of
        // the artwork is darkest.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x11000000, 0x99000000, 0xee000000});
    }

    static MaterialButton button(Context context, String label) {
        MaterialButton button = new MaterialButton(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        // A disabled button keeps the accent at a third of its strength, so the two states differ.
        int accent = color(context, R.color.brand_accent);
        // The first state matches whenever enabled is absent, and the empty set matches every
        // other state, so the disabled entry must come first. The disabled tint keeps the accent's
        // RGB and sets alpha to 0x55.
        button.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{(accent & 0x00FFFFFF) | 0x55000000, accent}));
        button.setCornerRadius(dp(context, 16));
        return remoteFocusable(button);
    }

    static MaterialButton iconButton(Context context, int icon, String description) {
        // Passing null gives a button without text, so the icon alone fills it; zero padding,
        // insets and minimum widths leave its size to the caller's layout params.
        MaterialButton button = button(context, null);
        button.setIcon(AppCompatResources.getDrawable(context, icon));
        button.setIconTint(ColorStateList.valueOf(color(context, R.color.text_primary)));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        button.setIconPadding(0);
        button.setPadding(0, 0, 0, 0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setContentDescription(description);
        // A single-color tint replaces the one from button, so enabled and disabled icon buttons
        // share one color.
        button.setBackgroundTintList(ColorStateList.valueOf(color(context, R.color.surface_high)));
        return button;
    }

    static MaterialButton chip(Context context, String label, boolean selected) {
        MaterialButton button = button(context, label);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        // Selected chips fill with the accent and drop the outline; the others use the surface
        // color with a one-dp line-colored stroke.
        button.setBackgroundTintList(ColorStateList.valueOf(color(context,
                selected ? R.color.brand_accent : R.color.surface)));
        button.setTextColor(selected ? Color.WHITE : color(context, R.color.text_primary));
        button.setStrokeColor(ColorStateList.valueOf(color(context, R.color.line)));
        button.setStrokeWidth(selected ? 0 : dp(context, 1));
        return button;
    }

    static MaterialButton dockButton(Context context, int icon, String label, boolean selected) {
        MaterialButton button = chip(context, label, selected);
        button.setIcon(AppCompatResources.getDrawable(context, icon));
        // The icon sits above the label, and the label is limited to one line.
        button.setIconGravity(MaterialButton.ICON_GRAVITY_TOP);
        button.setIconTint(ColorStateList.valueOf(selected ? Color.WHITE : color(context, R.color.text_secondary)));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        button.setMaxLines(1);
        return button;
    }

    static EditText field(Context context, String hint) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setTextColor(color(context, R.color.text_primary));
        field.setHintTextColor(color(context, R.color.text_secondary));
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        field.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        // The field draws its own outline over the surface fill: a white two-dp stroke when
        // focused, a one-dp line-colored stroke otherwise.
        field.setBackground(focusedOutline(context, color(context, R.color.surface), 16, color(context, R.color.line)));
        return field;
    }

    /** A field with a button that shows and hides what is typed. */
    static SecretField secretField(Context context, String hint, int inputType) {
        EditText input = field(context, hint);
        input.setInputType(inputType);
        // Starts hidden; the click handler tests for PasswordTransformationMethod to learn the
        // current state.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        MaterialButton reveal = iconButton(context, R.drawable.ic_visibility, context.getString(R.string.show_secret));
        reveal.setOnClickListener(view -> {
            boolean hidden = input.getTransformationMethod() instanceof PasswordTransformationMethod;
            input.setTransformationMethod(hidden ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            input.setSelection(input.getText().length());
            // The icon and description then name the action the next click performs: after
            // revealing, the off icon and the hide label.
            reveal.setIcon(AppCompatResources.getDrawable(context, hidden ? R.drawable.ic_visibility_off : R.drawable.ic_visibility));
            reveal.setContentDescription(context.getString(hidden ? R.string.hide_secret : R.string.show_secret));
        });
        LinearLayout root = new LinearLayout(context);
        root.setGravity(Gravity.CENTER_VERTICAL);
        // The input takes all the width left beside the 48 dp square reveal button.
        root.addView(input, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        root.addView(reveal, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        // margins keeps the LinearLayout params set by addView, so the 48 dp size survives.
        margins(reveal, 8, 0, 0, 0);
        return new SecretField(input, root, reveal);
    }

    static final class SecretField {
        final EditText input;
        final LinearLayout root;
        final MaterialButton reveal;

        SecretField(EditText input, LinearLayout root, MaterialButton reveal) {
            this.input = input;
            this.root = root;
            this.reveal = reveal;
        }
    }

    /** A dialog with a label, a title, a body that callers may add to, and its buttons. */
    static Modal modal(Context context, String label, String title, String body, String negative, String positive) {
        Dialog dialog = new Dialog(context);
        // Removes the platform title bar, so the panel's own label and title are the only heading.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = column(context);
        panel.setPadding(dp(context, 22), dp(context, 20), dp(context, 22), dp(context, 18));
        panel.setBackground(rounded(context, color(context, R.color.surface_soft), 24, 1, color(context, R.color.line)));
        panel.addView(text(context, label, 11, color(context, R.color.brand_accent), true));
        TextView heading = text(context, title, 20, color(context, R.color.text_primary), true);
        panel.addView(heading);
        margins(heading, 0, 6, 0, 0);
        LinearLayout content = column(context);
        content.addView(text(context, body, 14, color(context, R.color.text_secondary), false));
        // Callers add their own views to this column, below the body text, through Modal.body.
        panel.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        margins(content, 0, 8, 0, 14);
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        MaterialButton negativeButton = null;
        // A null negative label gives a single positive button and a null Modal.negative.
        if (negative != null) {
            negativeButton = button(context, negative);
            negativeButton.setBackgroundTintList(ColorStateList.valueOf(color(context, R.color.surface)));
            negativeButton.setTextColor(color(context, R.color.text_primary));
            // Closes the dialog unless the caller sets its own action.
            negativeButton.setOnClickListener(view -> dialog.dismiss());
            // Equal weights split the row evenly between two buttons, or give a lone positive
            // button the whole row.
            actions.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
        }
        // The positive button has no click action until the caller sets one.
        MaterialButton positiveButton = button(context, positive);
        actions.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(context, 48), 1f));
        // The ten-dp gap is only needed when a button sits to its left.
        if (negativeButton != null) margins(positiveButton, 10, 0, 0, 0);
        panel.addView(actions, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        dialog.setContentView(panel);
        return new Modal(dialog, content, negativeButton, positiveButton);
    }

    static final class Modal {
        final Dialog dialog;
        final LinearLayout body;
        final MaterialButton negative;
        final MaterialButton positive;

        Modal(Dialog dialog, LinearLayout body, MaterialButton negative, MaterialButton positive) {
            this.dialog = dialog;
            this.body = body;
            this.negative = negative;
            this.positive = positive;
        }

        void show() {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                // A transparent window background lets the panel's rounded corners show instead of
                // a square frame.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int width = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
                // Width is the screen width less 32 dp, capped at 460 dp: a 1080-pixel screen at
                // density 3 gives min(984, 1380) = 984 pixels.
                window.setLayout(Math.min(width - dp(dialog.getContext(), 32), dp(dialog.getContext(), 460)), WRAP_CONTENT);
            }
        }
    }

    /** Gives views without an id one, then sets the next-focus ids both ways. */
    static void linkVerticalFocus(View upper, View lower) {
        ensureId(upper);
        ensureId(lower);
        upper.setNextFocusDownId(lower.getId());
        lower.setNextFocusUpId(upper.getId());
    }

    /**
     * The left-right counterpart of linkVerticalFocus, giving missing ids first in the same way.
     */
    static void linkHorizontalFocus(View left, View right) {
        ensureId(left);
        ensureId(right);
        left.setNextFocusRightId(right.getId());
        right.setNextFocusLeftId(left.getId());
    }

    /** Focusable for a remote, with an outline that shows while focused. */
    static <T extends View> T remoteFocusable(T view) {
        view.setFocusable(true);
        // The outline sits in the foreground so it draws over the view's own background; with a
        // transparent fill and resting stroke, only the focused white stroke is visible.
        view.setForeground(focusedOutline(view.getContext(), Color.TRANSPARENT, 18, Color.TRANSPARENT));
        return view;
    }

    private static Drawable focusedOutline(Context context, int fill, int radius, int strokeColor) {
        StateListDrawable states = new StateListDrawable();
        // State sets are checked in order, so the focused entry must precede the empty set, which
        // matches every state.
        states.addState(new int[]{android.R.attr.state_focused}, rounded(context, fill, radius, 2, Color.WHITE));
        states.addState(new int[0], rounded(context, fill, radius, 1, strokeColor));
        return states;
    }

    private static void ensureId(View view) {
        // A generated id gives the next-focus links a target on views created without one.
        if (view.getId() == View.NO_ID) view.setId(View.generateViewId());
    }
}
