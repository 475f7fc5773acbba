/*
 * Interpolates width and height linearly on each frame and writes them into the view's layout
 * params, so the parent lays the view out again at the new size.
 */
package com.welsabex.android.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's layout size from one width and height to another, so that the views around it
 * follow (the channel toolbar collapsing and growing back around the mention and search panels).
 */
public class ResizeAnimation extends Animation {
    private final View mView;
    private final float mFromWidth;
    private final float mFromHeight;
    private final float mToWidth;
    private final float mToHeight;

    public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
    }

    /**
     * A dimension whose start and end are equal is left as the layout asks (e.g. match_parent),
     * so a view that has not been measured yet does not get fixed at a size of 0.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: width from 100 to 300 at interpolatedTime 0.5 gives 100 + 200 × 0.5 = 200; the
        // result is truncated to int.
        ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
        if (mFromWidth != mToWidth)
            layoutParams.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        if (mFromHeight != mToHeight)
            layoutParams.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        // Without a new layout pass the changed params would not be measured, and the view would
        // keep its size.
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change while it runs.
        return true;
    }
}
