package com.welsabex.android.autocomplete.model;

import android.text.style.ForegroundColorSpan;

import com.welsabex.android.api.models.User;
import com.welsabex.android.utils.MessageDisplayUtils;

/**
 * Completion for a user; the label uses the display name while the path uses the username.
 */
public class UserMention extends AutoCompletion {
    public final User user;

    @Override
    public CharSequence getFormattedMarkdown() {
        return "[" + MessageDisplayUtils.getDisplayName(user) + "](cg://welsabex|user|" + user.getId() + "|/chat/@" + user.getUsername() + ")";
    }

    public UserMention(User user, ForegroundColorSpan span) {
        super(span);
        this.user = user;
        this.span = span;
    }
}
