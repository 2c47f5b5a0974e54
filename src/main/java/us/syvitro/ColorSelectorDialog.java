/*
 * Shows a grid of color swatches in a dialog and reports the tapped swatch's index and color to a
 * listener. showColorSelector stores the listener and theme in fields and the preselected index in
 * the arguments bundle, then shows the fragment. onCreateDialog reads the palette from the colors
 * array resource, tags each grid cell with its index and gives it an oval background that darkens
 * when pressed. onClick turns that tag back into an index into the same palette, so the grid must
 * not have more cells than the palette has colors.
 */
package us.syvitro;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

public final class ColorSelectorDialog extends DialogFragment implements
        View.OnClickListener {

    /**
     * listener and theme are kept only in fields, not in the arguments bundle.
     * showColorSelector sets them.
     */
    private ColorSelectionListener listener;
    /**
     * Filled in onCreateDialog from the colors resource and indexed by the cell tags; null until
     * the dialog has been created.
     */
    private int[] colors;
    /**
     * Passed to the dialog builder; null when the fragment is recreated by the system rather than
     * opened through showColorSelector.
     */
    private Theme theme;

    public static interface ColorSelectionListener {
        public void onColorSelected(int which, int newColor);
    }

    /**
     * Cells carry their grid index as an Integer tag; a view without a tag is ignored and the
     * dialog stays open.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            int which = (Integer) v.getTag();
            // A dialog rebuilt after a configuration change has no listener.
            if (listener != null) {
                listener.onColorSelected(which, colors[which]);
            }
            darkenColor(colors[which]);
            // Closes the dialog after every tagged tap, whether or not a listener was there to be
            // told.
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.select_color)
                .theme(theme)
                .autoDismiss(false)
                .customView(R.layout.dialog_color_chooser, true)
                .build();

        // A missing or unreadable entry becomes 0 because of the default passed to getColor; the
        // TypedArray is recycled once copied.
        TypedArray typedArray = getActivity().getResources().obtainTypedArray(R.array.colors);
        colors = new int[typedArray.length()];
        for (int i = 0; i < typedArray.length(); i++)
            colors[i] = typedArray.getColor(i, 0);
        typedArray.recycle();

        final GridLayout main = (GridLayout) dialog.getCustomView().findViewById(R.id.color_grid);
        // Requires arguments to be set, as showColorSelector does; without the key this is -1,
        // which matches no cell, so no check mark shows.
        int preselect = getArguments().getInt("preselect", -1);
        for (int i = 0; i < main.getChildCount(); i++) {
            final FrameLayout child = (FrameLayout) main.getChildAt(i);
            child.setTag(i);
            child.setOnClickListener(this);
            // The cell's first child is the check mark: visible only on the preselected index and
            // GONE, taking no space, everywhere else.
            child.getChildAt(0).setVisibility(preselect == i ? View.VISIBLE : View.GONE);
            int color = colors[i];
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.getPaint().setColor(color);

            ShapeDrawable shapePressed = new ShapeDrawable(new OvalShape());
            shapePressed.getPaint().setColor(darkenColor(color));

            StateListDrawable selector = new StateListDrawable();
            selector.addState(new int[]{-android.R.attr.state_pressed}, shape);
            selector.addState(new int[]{android.R.attr.state_pressed}, shapePressed);

            // From Lollipop a ripple wraps the selector; its color list uses the darkened color
            // when not pressed and the original when pressed, and with a null mask the ripple is
            // clipped to the oval content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int[][] states = new int[][]{
                        new int[]{-android.R.attr.state_pressed}, // not pressed
                        new int[]{android.R.attr.state_pressed}, // pressed
                };
                int[] stateColors = new int[]{
                        darkenColor(colors[i]),
                        colors[i],
                };
                ColorStateList colorList = new ColorStateList(states, stateColors);
                RippleDrawable ripple = new RippleDrawable(colorList, selector, null);
                setBackgroundCompat(child, ripple);
            } else {
                setBackgroundCompat(child, selector);
            }
        }

        return dialog;
    }

    /**
     * Uses setBackground from Jelly Bean on and the deprecated setBackgroundDrawable before it,
     * which the warning suppression covers.
     */
    @SuppressWarnings("deprecation")
    private static void setBackgroundCompat(View view, Drawable d) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.setBackground(d);
        else view.setBackgroundDrawable(d);
    }

    /**
     * Scales the HSV value by 0.9 and keeps hue and saturation: pure red goes from value 1.0 to
     * 0.9, so its red channel drops to about 230. HSVToColor returns an opaque color, so any alpha
     * in the input is lost.
     */
    private static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f; // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    /**
     * Show the color selector dialog.
     *
     * @param context      Context
     * @param current      currently selected color index
     * @param listener     result listener
     * @param theme        dark or light theme passed to the dialog builder
     */
    public void showColorSelector(AppCompatActivity context, int current, ColorSelectionListener listener, Theme theme) {
        // Held only in fields, so they must be set before show; onCreateDialog reads theme from
        // here.
        this.listener = listener;
        this.theme = theme;
        final Bundle args = new Bundle();
        // The preselected index reaches onCreateDialog through the arguments bundle, which is kept
        // when the fragment is recreated.
        args.putInt("preselect", current);
        setArguments(args);
        show(context.getSupportFragmentManager(), "COLOR_SELECTOR");
    }
}
