/*
 * Keeps the drawing-control size percentage and on/off flag, stored in the private
 * "drawing-controls" preferences.
 */
package com.elsalor.crane;

import android.content.Context;
import android.content.SharedPreferences;

final class ControlSettings {
    int percent = 100;
    boolean enabled = true;

    void load(Context c) {
        SharedPreferences prefs = c.getSharedPreferences("drawing-controls", Context.MODE_PRIVATE);
        // The stored value is clamped to 50–150 on load; save writes whatever value the field
        // holds.
        percent = Math.max(50, Math.min(150, prefs.getInt("percent", 100)));
        enabled = prefs.getBoolean("enabled", true);
    }

    void save(Context c) {
        c.getSharedPreferences("drawing-controls", Context.MODE_PRIVATE).edit()
                .putInt("percent", percent).putBoolean("enabled", enabled).apply();
    }

    /**
     * For example, 100 gives 1.0 and 150 gives 1.5.
     */
    float scale() { return percent / 100f; }
}
