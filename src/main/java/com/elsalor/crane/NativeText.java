/*
 * Draws and measures text with StaticLayout, so line breaks and text direction follow AppLanguage.
 * draw and wrapped place the first line's baseline at the given y rather than the layout's top,
 * and lines returns the same breaks as strings.
 */
package com.elsalor.crane;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;

import java.util.ArrayList;
import java.util.List;

/** Text drawing and line breaking through StaticLayout, honouring the app's text direction. */
final class NativeText {
    private NativeText() {}

    /**
     * Width is rounded up and kept at least 1 pixel; direction follows the first strong character,
     * defaulting to RTL or LTR by app language.
     */
    static StaticLayout layout(String text, Paint paint, float width) {
        TextPaint source = new TextPaint(paint);
        return StaticLayout.Builder.obtain(text, 0, text.length(), source, Math.max(1, (int) Math.ceil(width)))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setTextDirection(AppLanguage.isRtl() ? TextDirectionHeuristics.FIRSTSTRONG_RTL
                        : TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setIncludePad(true)
                .setLineSpacing(0f, 1.08f)
                .build();
    }

    static void draw(Canvas canvas, String text, float x, float baseline, Paint template) {
        if (text == null || text.isEmpty()) return;
        // Two pixels beyond the measured width keep single-line text from wrapping.
        float width = Math.max(1, template.measureText(text) + 2);
        StaticLayout layout = layout(text, template, width);
        canvas.save();
        // Shifting by the first line's baseline puts that baseline at the requested y.
        canvas.translate(x, baseline - layout.getLineBaseline(0));
        layout.draw(canvas);
        canvas.restore();
    }

    static float wrapped(Canvas canvas, String text, float x, float baseline,
                         float width, Paint paint) {
        StaticLayout layout = layout(text, paint, width);
        canvas.save();
        canvas.translate(x, baseline - layout.getLineBaseline(0));
        layout.draw(canvas);
        canvas.restore();
        // Returns the given baseline plus the full layout height, a y below the drawn block where
        // the next text can start.
        return baseline + layout.getHeight();
    }

    /** Splits text into the lines the layout would draw, without line feeds. */
    static List<String> lines(String text, Paint paint, float width) {
        StaticLayout layout = layout(text, paint, width);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < layout.getLineCount(); i++) {
            // A line's end includes its break character, so line feeds are removed.
            String line = text.substring(layout.getLineStart(i), layout.getLineEnd(i)).replace("\n", "");
            result.add(line);
        }
        return result;
    }
}
