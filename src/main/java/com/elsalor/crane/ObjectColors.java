package com.elsalor.crane;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import java.util.Locale;

/** Small palette of object colours and the matching tint filters. */
final class ObjectColors {
    /**
     * The empty first entry means no tint.
     */
    static final String[] PALETTE = {
            "", "#508d9a", "#e0803b", "#467ac0", "#539765",
            "#ba5873", "#8d65af", "#d4ac38", "#77858c", "#cc4f43"
    };

    static String validate(String value) {
        // Null always throws. Empty is accepted; anything else must be #rrggbb.
        if (value == null || (!value.isEmpty() && !value.matches("#[0-9a-fA-F]{6}")))
            throw new IllegalArgumentException("색상 설정을 확인해 주세요.");
        return value.toLowerCase(Locale.ROOT);
    }

    /** Tints by scaling a weighted mix of the source channels with the given colour; empty means no tint. */
    static ColorFilter filter(String color) {
        if (color.isEmpty()) return null;
        int parsed = Color.parseColor(color);
        float red = Color.red(parsed) / 255f, green = Color.green(parsed) / 255f,
                blue = Color.blue(parsed) / 255f;
        // Each output channel is the colour channel times (0.30 R + 0.60 G + 0.10 B) of the source,
        // and alpha is kept. A white pixel gives the colour itself.
        return new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                red * .30f, red * .60f, red * .10f, 0, 0,
                green * .30f, green * .60f, green * .10f, 0, 0,
                blue * .30f, blue * .60f, blue * .10f, 0, 0,
                0, 0, 0, 1, 0
        }));
    }
}
