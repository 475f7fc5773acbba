/*
 * Binds the activity's fragment container view after the base toolbar activity's own bindings, and
 * clears that view again on unbind.
 */
package com.welsabex.android.channels.messages;

import android.widget.FrameLayout;

import butterknife.internal.Finder;

import com.welsabex.android.R;
import com.welsabex.android.joinrooms.BaseSingleFragmentActivityWithToolbar_ViewBinding;

public class MessageInfoActivity_ViewBinding<T extends MessageInfoActivity> extends BaseSingleFragmentActivityWithToolbar_ViewBinding<T> {

    public MessageInfoActivity_ViewBinding(T target, Finder finder, Object source) {
        super(target, finder, source);
        // Throws if the layout has no main_fragment_container view or that view is not a
        // FrameLayout.
        target.vFragmentContainer = finder.findRequiredViewAsType(source, R.id.main_fragment_container, "field 'vFragmentContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        // Read before super.unbind() so that this subclass can still null its own field
        // afterwards.
        MessageInfoActivity target = (MessageInfoActivity) this.target;
        super.unbind();

        target.vFragmentContainer = null;
    }
}
