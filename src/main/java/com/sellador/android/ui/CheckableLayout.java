package com.sellador.android.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.Checkable;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.sellador.android.R;

/**
 * Grid cell wrapping one child so that a multi-choice grid can check it. A checked cell is
 * covered by a translucent tint of the title colour.
 */
public class CheckableLayout extends FrameLayout implements Checkable {

    private static final int CHECKED_ALPHA = 0x66;

    private boolean mChecked;
    private final ColorDrawable checkedForeground;

    public CheckableLayout(Context context) {
        super(context);
        checkedForeground = new ColorDrawable(ContextCompat.getColor(context, R.color.moveout_title_color));
        checkedForeground.setAlpha(CHECKED_ALPHA);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        setForeground(checked ? checkedForeground : null);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
