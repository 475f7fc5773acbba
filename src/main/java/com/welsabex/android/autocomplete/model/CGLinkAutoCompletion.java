package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

/**
 * Completion whose target link is supplied directly rather than built from an id.
 */
public class CGLinkAutoCompletion extends AutoCompletion {

    private String text;
    private String cgLink;

    public CGLinkAutoCompletion(String text, String cgLink, ForegroundColorSpan span) {
        super(span);
        this.text = text;
        this.cgLink = cgLink;
    }

    @Override
    public CharSequence getFormattedMarkdown() {
        return "["+text+"](" + cgLink + ")";
    }
}
