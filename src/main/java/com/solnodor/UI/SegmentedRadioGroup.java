package com.solnodor.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose buttons are addressed by their position, as the segments of one control.
 */
public class SegmentedRadioGroup extends RadioGroup {
    public SegmentedRadioGroup(Context context) {
        super(context);
    }

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The position of the checked button, or -1 when none is checked.
     */
    public int getSelectedIndex() {
        int checkedId = getCheckedRadioButtonId();
        return checkedId == -1 ? -1 : indexOfChild(findViewById(checkedId));
    }

    /**
     * Checks the button at the position; -1 clears the check.
     */
    public void select(int index) {
        if (index == -1) {
            clearCheck();
        } else {
            check(getChildAt(index).getId());
        }
    }
}
