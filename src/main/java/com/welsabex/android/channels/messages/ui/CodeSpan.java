/*
 * Switches the paint to a monospace font both when text is measured and when it is drawn, and
 * paints the background behind it while drawing.
 */
package com.welsabex.android.channels.messages.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Marks code in rendered markdown: monospace text on a grey background. MessageDisplayUtils looks
 * for it so that addresses inside code are not turned into links.
 */
public class CodeSpan extends MetricAffectingSpan {
    /**
     * Translucent grey, so code stands out on the bubbles of both sides of a chat.
     */
    private static final int BACKGROUND_COLOR = 0x22000000;

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        // Set here too, so line widths are measured with the same font that is drawn.
        textPaint.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.bgColor = BACKGROUND_COLOR;
    }
}
