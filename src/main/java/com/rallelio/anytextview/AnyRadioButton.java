/*
 * A RadioButton that, when built from XML attributes, passes them to Util.setTypeface to apply a
 * font asset; layout-editor previews and the context-only constructor skip this.
 */
package com.rallelio.anytextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class AnyRadioButton extends RadioButton {

    public AnyRadioButton(Context context) {
        super(context);
    }

    public AnyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor cannot load app assets, so the font lookup runs only on a device.
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }

    public AnyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            Util.setTypeface(attrs, this);
    }

}
