/*
 * Replacement, written for this project, of the MaterialTabs library's io.karim.Utils: the
 * dp-to-pixel conversion that the app calls.
 */
package io.karim;

import android.content.res.Resources;
import android.util.TypedValue;

public final class Utils {

    private Utils() {
    }

    /**
     * Converts dp to whole pixels for the display metrics of res.
     */
    public static int dpToPx(Resources res, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics()));
    }
}
