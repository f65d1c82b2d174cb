/*
 * Draws a Button with the vag font from the assets, while keeping the standard button style.
 */
package com.solnodor.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button in the app's font.
 */
public class ButtonPlus extends Button {
    public ButtonPlus(Context context) {
        this(context, null);
    }

    public ButtonPlus(Context context, AttributeSet attrs) {
        // Passing buttonStyle as the default style keeps the normal button look for views built in
        // code.
        super(context, attrs, android.R.attr.buttonStyle);
        if (!isInEditMode())
            setTypeface(TypefaceCache.get("fonts/vag.ttf", context), getTypeface() == null ? 0 : getTypeface().getStyle());
    }
}
