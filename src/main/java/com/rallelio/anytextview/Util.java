/*
 * Applies a font named in a view's XML attributes to any TextView subclass. setTypeface reads the
 * AnyTextView typeface attribute and looks the name up in a static cache. On a miss it loads the
 * font from the app assets under the configured fonts folder, caches it and applies it. A load
 * failure is only logged, and the view keeps its current typeface.
 */
package com.rallelio.anytextview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilities
 */
public class Util {

    /**
     * Shared by every view for the whole process, so each font file is loaded from assets at most
     * once after a successful load.
     */
    public static Map<String, Typeface> typefaceCache = new HashMap<>();

    public static void setTypeface(AttributeSet attrs, TextView view) {
        Typeface tf;
        Context context = view.getContext();
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AnyTextView);
        String customFont = styledAttributes.getString(R.styleable.AnyTextView_typeface);
        // A failed load is never cached, so the same missing name is retried for every view that
        // uses it.
        if (typefaceCache.containsKey(customFont)) {
            tf = typefaceCache.get(customFont);
            view.setTypeface(tf);
        } else {
            try {
                tf = Typeface.createFromAsset(view.getContext()
                        .getAssets(), context.getString(R.string.assets_fonts_folder)
                        + customFont);
                typefaceCache.put(customFont, tf);
                view.setTypeface(tf);
            } catch (Exception ex) {
                Log.v(context.getString(R.string.app), String.format(context.getString(R.string.typeface_not_found), customFont));
            }
        }
        // Runs after both the cache path and the load path, including after a logged failure.
        styledAttributes.recycle();
    }

}
