/*
 * Formats stored metre values as metres or yards according to the scene's yards flag. It also
 * rewrites metre figures inside catalogue labels and provides a text field that converts edits
 * back to metres.
 */
package com.elsalor.crane;

import android.content.Context;
import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LengthUnits {
    static final double METRES_PER_YARD = 0.9144;

    static String symbol(CraneCore.Scene s) { return s.yards ? "yd" : "m"; }

    static double displayed(CraneCore.Scene s, double metres) {
        return s.yards ? metres / METRES_PER_YARD : metres;
    }

    static String number(CraneCore.Scene s, double metres) { return CraneCore.fmt(displayed(s, metres)); }

    static String length(CraneCore.Scene s, double metres) {
        return number(s, metres) + symbol(s);
    }

    static String dimensions(CraneCore.Scene s, CraneCore.Obj object) {
        return number(s, object.height) + "×" + number(s, object.depth) + "×"
                + number(s, object.width) + symbol(s);
    }

    /**
     * 0.83612736 is 0.9144 squared, the number of square metres in a square yard.
     */
    static String area(CraneCore.Scene s, double squareMetres) {
        return CraneCore.fmt(s.yards ? squareMetres / 0.83612736
                : squareMetres) + symbol(s) + "²";
    }

    static String catalogLabel(CraneCore.Scene s, String translated) {
        if (!s.yards) return translated;
        // This matches a standalone number followed by "m": "30.5 m boom" is converted, while
        // "5mm", "m²" and "A5m" are left alone.
        Matcher m = Pattern.compile("(?<![A-Za-z0-9.])([0-9]+(?:\\.[0-9]+)?)\\s*m(?![A-Za-z0-9²])")
                .matcher(translated);
        StringBuffer out = new StringBuffer();
        while (m.find())
            m.appendReplacement(out, Matcher.quoteReplacement(
                    length(s, Double.parseDouble(m.group(1)))));
        m.appendTail(out);
        return out.toString();
    }

    /** Length editor whose untouched value never rewrites the authoritative metre value. */
    static final class Input extends EditText {
        /**
         * The original text and metre value let an unchanged field return the exact stored metres
         * without rounding.
         */
        double originalMetres; final boolean yards; String originalText;

        Input(Context c, boolean yards, double metres) {
            super(c); this.yards = yards; setMetres(metres);
        }

        void setMetres(double metres) {
            originalMetres = metres;
            double shown = yards ? metres / METRES_PER_YARD : metres;
            // The value is formatted to six decimals, then trailing zeros and the dot are removed:
            // 2.5 gives "2.5", and 10 m in yards gives "10.936133". Non-finite values give an
            // empty field.
            originalText = Double.isFinite(shown)
                    ? String.format(Locale.US, "%.6f", shown).replaceAll("0+$", "").replaceAll("\\.$", "") : "";
            setText(originalText);
        }

        double metres(boolean optional) {
            String raw = getText().toString().trim();
            // Untouched text returns the exact original metres, not a rounded value converted
            // back.
            if (raw.equals(originalText)) return originalMetres;
            // An empty optional field gives NaN; an empty required field or unparseable text makes
            // parseDouble throw NumberFormatException.
            if (optional && raw.isEmpty()) return Double.NaN;
            double displayed = Double.parseDouble(raw);
            return yards ? displayed * METRES_PER_YARD : displayed;
        }
    }
}
