/*
 * A clickable row that inflates an icon-and-label layout into itself and routes clicks on that
 * inner layout back to this view, so that click listeners set on the ListButton itself fire. The
 * two-argument constructor reads the background, icon and text attributes once and applies them
 * through the same public setters that callers use later. Each setter looks up its child view by
 * id on every call, so the inflate step must run before any of them.
 */
package com.welsabex.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.welsabex.android.R;
import com.welsabex.android.utils.Utils;

public class ListButton extends LinearLayout {

    private static final String TAG = ListButton.class.getSimpleName();

    public ListButton(Context context) {
        this(context, null);
    }

    public ListButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated children directly to this LinearLayout, which is why
        // the setters can find them with findViewById on this view.
        inflater.inflate(R.layout.list_button, this, true);

        // The inner layout receives the touch itself, so without this forwarding a listener
        // registered on the ListButton would never be called.
        InstrumentationCallbacks.setOnClickListenerCalled((LinearLayout) findViewById(R.id.list_button_layout),
                new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ListButton.this.performClick();
            }
        });
        this.setClickable(true);

        // attrs is null when the button is built from code through the one-argument constructor;
        // in that case no background, icon or text is applied.
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.ListButton, 0, 0);
            // styleable indices: 0 = background, 1 = icon, 2 = text
            final String text = a.getString(2);
            final Drawable icon = a.getDrawable(1);
            final Drawable customBackground = a.getDrawable(0);
            // The TypedArray must not be read after recycle, so all three values are copied into
            // locals first.
            a.recycle();

            setCustomBackground(customBackground);
            setIcon(icon);
            setText(text);
        }
    }

    /**
     * defStyleAttr and defStyleRes are dropped, and the attributes are read with 0 and 0, so theme
     * default styles never reach this view.
     */
    public ListButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs);
    }

    public ListButton(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        this(context, attrs);
    }

    public void setText(final String text) {
        TextView textView = ((TextView) findViewById(R.id.list_button_text));
        textView.setText(text);
    }

    /**
     * id is a string resource id that is resolved by the TextView, not a number to display.
     */
    public void setText(final int id) {
        ((TextView) findViewById(R.id.list_button_text)).setText(id);
    }

    public void setIcon(final Drawable icon) {
        ((ImageView) findViewById(R.id.list_button_icon)).setImageDrawable(icon);
    }

    public void setCustomBackground(final Drawable customBackground) {
        Utils.setBackgroundDrawable(
                (LinearLayout) findViewById(R.id.list_button_layout),
                customBackground);
    }
}
