package com.solnodor.UI;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.RoundedImageView;

/**
 * A child's picture button as the child selector draws it; selected while the child is chosen.
 */
public class ChildSelectorButton extends RoundedImageView {
    public ChildSelectorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
