/*
 * An EditText that keeps the cursor out of position 0. Whenever a selection starts at 0 it is
 * moved to start at 1, and a single space is inserted first if the field is empty.
 */
package com.welsabex.android.channels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithSpaceAndCursorWatcher extends EditText {
    private static final String TAG = EditTextWithSpaceAndCursorWatcher.class.getSimpleName();

    public EditTextWithSpaceAndCursorWatcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EditTextWithSpaceAndCursorWatcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithSpaceAndCursorWatcher(Context context) {
        super(context);
    }

    // Keeps a leading space in the field and prevents the cursor from moving in front of it
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        if (selStart == 0) {

            // An empty field has no index 1, so the space must exist before the selection can be
            // moved there.
            if (length() == 0) {
                setText(" ");
            }

            if (selEnd == 0) {

                // A collapsed cursor at 0 becomes (1,1); a range such as (0,5) becomes (1,5) and
                // keeps its end.
                setSelection(1, 1);
            } else {
                setSelection(1, selEnd);
            }
        }
    }
}
