/*
 * A TextView whose wrap-content width is reduced to its widest wrapped line, removing the slack
 * that a multi-line text otherwise leaves on the right.
 */
package com.welsabex.android.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class TightTextView extends TextView {
    public TightTextView(Context context) {
        this(context, null);
    }

    public TightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        // An EXACTLY width is imposed by the parent and must be kept, so only AT_MOST or
        // UNSPECIFIED widths are tightened.
        if (widthMode != View.MeasureSpec.EXACTLY) {
            Layout layout = getLayout();
            int lineCount = layout.getLineCount();
            // A single line already measures to its text width, so only wrapped text leaves slack
            // worth trimming.
            if (lineCount > 1) {
                float textRealMaxWidth = 0;
                for (int i = 0; i < lineCount; i++) {
                    textRealMaxWidth = Math.max(textRealMaxWidth, layout.getLineWidth(i));
                }
                // For example, line widths of 180.4 and 212.6 give 213; if the first pass measured
                // 300, the view is measured again with at most 213.
                int widthCandidate = Math.round(textRealMaxWidth);
                if (widthCandidate < getMeasuredWidth()) {
                    int widthSpec = View.MeasureSpec.makeMeasureSpec(widthCandidate,
                            View.MeasureSpec.AT_MOST);
                    super.onMeasure(widthSpec, heightMeasureSpec);
                }
            }
        }
    }
}
