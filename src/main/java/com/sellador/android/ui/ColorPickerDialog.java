/*
 * Builds a grid of tappable colour swatches in onCreate from a fixed table, COLUMNS per row, with
 * sizes turned from dips into pixels by dips(). The constructor only stores the listener and the
 * colour to outline, so no views exist until the dialog is created. A tap hands the swatch's
 * colour to the listener, if one was given, and then dismisses the dialog.
 */
package com.sellador.android.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import com.sellador.android.R;

/**
 * A small fixed palette of pen colours drawn as swatches. The swatch of the current colour is
 * outlined; tapping a swatch reports its colour through the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Twelve entries over four columns give three full rows; a length not divisible by COLUMNS
     * would leave a shorter last row.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.GRAY, Color.RED,
            0xFFFF9800, Color.YELLOW, Color.GREEN, Color.BLUE,
            Color.CYAN, Color.MAGENTA, 0xFF795548, 0xFF9C27B0
    };
    private static final int COLUMNS = 4;
    private static final int SWATCH_DIPS = 48;
    private static final int MARGIN_DIPS = 6;

    private final OnColorChangedListener mListener;
    /**
     * Compared with == against each table entry, so a colour outside the table, or one differing
     * only in alpha, outlines no swatch thickly.
     */
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pick_color);

        int swatchSize = dips(SWATCH_DIPS);
        int margin = dips(MARGIN_DIPS);
        LinearLayout palette = new LinearLayout(getContext());
        palette.setOrientation(LinearLayout.VERTICAL);
        palette.setPadding(margin, margin, margin, margin);

        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            // A new row opens at indexes 0, 4 and 8; row is never null when a swatch is added,
            // because index 0 always opens the first row.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                palette.addView(row);
            }
            // Held in a final local so the anonymous click listener can capture this swatch's own
            // colour.
            final int color = COLORS[i];
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            // Every swatch has a thin outline so that white shows; the current colour a thick one.
            if (color == mInitialColor) {
                swatch.setStroke(dips(3), Color.DKGRAY);
            } else {
                // The width 1 is in raw pixels, while the highlight's dips(3) scales with density.
                swatch.setStroke(1, Color.LTGRAY);
            }
            View swatchView = new View(getContext());
            swatchView.setBackground(swatch);
            swatchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.colorChanged(color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatchSize, swatchSize);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatchView, params);
        }
        setContentView(palette);
    }

    /**
     * Scales by the screen's density and truncates toward zero; e.g. 48 dips at density 2.0 gives
     * 96 pixels, and 6 dips at 1.5 gives 9.
     */
    private int dips(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }
}
