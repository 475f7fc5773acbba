/*
 * Gives empty start and repeat callbacks, so a subclass only has to implement the end-of-animation
 * callback.
 */
package com.welsabex.android.animations.listeners;

import android.view.animation.Animation;

public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
