/*
 * Stand-in for the marshalchen common utils (not served): BasicUiUtils, with the one member the
 * app calls, dip2px.
 */
package com.marshalchen.common.commonUtils.uiUtils;

import android.content.Context;

public class BasicUiUtils {

    /** dp to pixels with the screen density, rounded. */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
