/*
 * Stand-in for betterpickers' NumberPickerBuilder: the served betterpickers 3.1.0 takes the old
 * support-library FragmentManager, and the app passes an androidx one. Only the setters the app calls.
 */
package com.codetroopers.betterpickers.numberpicker;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class NumberPickerBuilder {

    private FragmentManager manager;
    private int styleResId;
    private int plusMinusVisibility = View.VISIBLE;
    private String labelText;
    private final List<NumberPickerDialogFragment.NumberPickerDialogHandlerV2> handlers = new ArrayList<>();

    public NumberPickerBuilder setFragmentManager(FragmentManager manager) {
        this.manager = manager;
        return this;
    }

    public NumberPickerBuilder setStyleResId(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /**
     * VISIBLE lets the number be negative.
     */
    public NumberPickerBuilder setPlusMinusVisibility(int plusMinusVisibility) {
        this.plusMinusVisibility = plusMinusVisibility;
        return this;
    }

    /**
     * Shown next to the number, e.g. a currency sign.
     */
    public NumberPickerBuilder setLabelText(String labelText) {
        this.labelText = labelText;
        return this;
    }

    public NumberPickerBuilder addNumberPickerDialogHandler(NumberPickerDialogFragment.NumberPickerDialogHandlerV2 handler) {
        handlers.add(handler);
        return this;
    }

    /**
     * Shows the picker dialog on the fragment manager; without one nothing is shown, as in the library.
     */
    public void show() {
        if (manager == null) {
            return;
        }
        NumberPickerDialogFragment fragment = NumberPickerDialogFragment.newInstance(styleResId, plusMinusVisibility, labelText);
        fragment.setNumberPickerDialogHandlersV2(handlers);
        fragment.show(manager, "number_dialog");
    }
}
