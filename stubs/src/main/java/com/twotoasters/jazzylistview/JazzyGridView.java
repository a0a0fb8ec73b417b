/*
 * Stand-in for jazzylistview's JazzyGridView (the library is served by no registry): a plain GridView;
 * the scroll transition effect is not drawn.
 */
package com.twotoasters.jazzylistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class JazzyGridView extends GridView {

    public JazzyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTransitionEffect(int transitionEffect) {
    }
}
