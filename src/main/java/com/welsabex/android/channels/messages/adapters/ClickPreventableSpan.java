/*
 * Declares one setter that tells a span whether its clicks are to be prevented.
 */
package com.welsabex.android.channels.messages.adapters;

public interface ClickPreventableSpan {

    void setAreClicksPrevented(boolean areClicksPrevented);

}
