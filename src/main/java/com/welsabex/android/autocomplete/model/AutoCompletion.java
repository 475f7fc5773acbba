/*
 * Base for autocomplete choices: each subclass renders itself as markdown text, and the public
 * span holds its text color.
 */
package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

public abstract class AutoCompletion {
    public ForegroundColorSpan span;

    public abstract CharSequence getFormattedMarkdown();

    public AutoCompletion(ForegroundColorSpan span){
        this.span = span;
    }
}
