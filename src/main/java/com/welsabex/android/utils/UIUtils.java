/*
 * Stateless view helpers: hiding the keyboard through the input method service, converting dp to
 * pixels from the display metrics, and animating a background colour change.
 */
package com.welsabex.android.utils;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Small view helpers shared by the screens.
 */
public class UIUtils {

    private UIUtils() {
        throw new AssertionError();
    }

    /**
     * Hides the soft keyboard of the view that has the focus; does nothing when no view has it.
     */
    public static void hideKeyboard(Activity activity) {
        // The focused view's window token tells the input method which window's keyboard to hide;
        // with no focused view there is no token to pass.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Converts density-independent pixels to pixels of this screen, rounded to whole pixels.
     */
    public static int convertDpToPixel(float dp, Context context) {
        // applyDimension multiplies by the display density: 16dp at density 2.0 gives 32.0, which
        // rounds to 32, and 0.3dp at 1.5 gives 0.45, which rounds to 0.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Fades the view's background from one colour to another over durationMs milliseconds.
     */
    public static void startColorAnimation(View view, int durationMs, int colorFrom, int colorTo) {
        // ArgbEvaluator interpolates alpha, red, green and blue separately, so colorFrom and
        // colorTo are ARGB values, not resource ids.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(durationMs);
        // On each frame the interpolated Integer is cast back and set as the background, which
        // replaces any drawable background the view had.
        colorAnimation.addUpdateListener(animator -> view.setBackgroundColor((int) animator.getAnimatedValue()));
        colorAnimation.start();
    }
}
