/*
 * Supplies one fixed brand blue as a packed ARGB color int.
 */
package com.alvivo.android.fifcoclub.ui;

import android.graphics.Color;

public class AppColors {

    public static int getFifcoAzul() {
        return Color.rgb(9, 65, 123);
    }
}
