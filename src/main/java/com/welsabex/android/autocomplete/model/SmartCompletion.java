package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

import com.welsabex.android.autocomplete.grapesearch.api.GrapeSearchResult;

/**
 * Completion built from a search result; the service field becomes the link scheme part.
 */
public class SmartCompletion extends AutoCompletion {
    public final GrapeSearchResult entry;

    public SmartCompletion(GrapeSearchResult entry, ForegroundColorSpan span) {
        super(span);
        this.entry = entry;
        this.span = span;
    }

    @Override
    public CharSequence getFormattedMarkdown() {
        // The link always ends with two empty pipe fields; a null field is printed as "null".
        return "["+entry.getName()+"](cg://"+entry.getService()+"|"+entry.getType()+"|"+entry.getId()+"|"+entry.getUrl()+"||)";
    }
}
