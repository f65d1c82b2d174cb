/*
 * Draws a TextView with the vag font from the assets, while keeping any bold or italic style.
 */
package com.solnodor.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font.
 */
public class TextViewPlus extends TextView {
    public TextViewPlus(Context context) {
        this(context, null);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor is skipped. A null typeface maps to style 0, and otherwise the style
        // already set, such as bold, is reapplied with the new font.
        if (!isInEditMode())
            setTypeface(TypefaceCache.get("fonts/vag.ttf", context), getTypeface() == null ? 0 : getTypeface().getStyle());
    }
}
