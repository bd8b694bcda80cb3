/*
 * Converts a required load and its rated limit into one of three percentages (utilization, safety
 * factor or margin) and builds the related load texts in Korean. The chosen mode is stored in
 * shared preferences and normalized on every read and write. Each scene-based figure falls back to
 * NaN and a fallback text when the pose, hook rating, payload or result is missing.
 */
package com.elsalor.crane;

import android.content.Context;

/** Selectable presentation of the load against the rated limit, with its saved preference. */
final class LoadMetric {
    static final String[] MODES = {"utilization", "factor", "margin"};

    /**
     * Any unknown or null mode becomes utilization, so values outside MODES never reach the
     * formulas.
     */
    static String normalize(String mode) {
        for (String value : MODES) if (value.equals(mode)) return mode;
        return "utilization";
    }

    static String mode(Context c) {
        return normalize(c.getSharedPreferences("load-metric", Context.MODE_PRIVATE)
                .getString("mode", "utilization"));
    }

    static void save(Context c, String mode) {
        c.getSharedPreferences("load-metric", Context.MODE_PRIVATE).edit()
                .putString("mode", normalize(mode)).apply();
    }

    static String label(String mode) {
        return "factor".equals(mode) ? "안전율"
                : "margin".equals(mode) ? "하중 여유율" : "하중 사용률";
    }

    /** Utilisation and factor are inverse representations of the same capacity/demand quotient. */
    static double percent(double required, double capacity, String mode) {
        // Negative or non-finite demand and non-positive capacity give NaN. With required 8 and
        // capacity 10, utilization is 80, factor is 125 and margin is 20; zero demand gives NaN
        // only for the factor.
        if (!Double.isFinite(required) || required < 0 || !Double.isFinite(capacity) || capacity <= 0) return Double.NaN;
        if ("factor".equals(mode)) return required > 0 ? capacity / required * 100 : Double.NaN;
        double ratio = "margin".equals(mode) ? (capacity - required) / capacity : required / capacity;
        return ratio * 100;
    }

    /** Uncapped value in the selected mode; NaN when it cannot be determined. */
    static double value(CraneCore.Scene s, CraneCore.Result r, String mode) {
        // A manual model, missing pose, non-finite payload or hook rating, or a result not marked
        // comparable all make the value undeterminable.
        if (s.model.manual || s.pose == null || !Double.isFinite(s.payload)
                || !Double.isFinite(CraneCore.rating(s, s.pose).hook) || !r.comparable) return Double.NaN;
        return percent(r.required, r.limit, mode);
    }

    static String text(CraneCore.Scene s, CraneCore.Result r, String mode) {
        double value = value(s, r, mode);
        return label(mode) + " " + (Double.isFinite(value) ? CraneCore.fmt(value) + "%" : "산정 불가");
    }

    static String review(CraneCore.Scene s, CraneCore.Result r, String mode) {
        return r.status + " (" + text(s, r, mode) + ")";
    }

    /** Required total load, or NaN when it cannot be determined. */
    static double total(CraneCore.Scene s, CraneCore.Result r) {
        // Uses the same guards as value, except that a finite required load replaces the
        // comparable check.
        return s.model.manual || s.pose == null || !Double.isFinite(s.payload)
                || !Double.isFinite(CraneCore.rating(s, s.pose).hook) || !Double.isFinite(r.required)
                ? Double.NaN : r.required;
    }

    static String totalText(CraneCore.Scene s, CraneCore.Result r) {
        double total = total(s, r);
        return "총중량 " + (Double.isFinite(total) ? CraneCore.mass(total) : "산정 불가");
    }

    /**
     * Hook weight comes from the rating at the current pose and sling weight from the scene, each
     * with its own fallback text.
     */
    static String components(CraneCore.Scene s) {
        return "후크 " + (s.pose != null && !s.model.manual
                && Double.isFinite(CraneCore.rating(s, s.pose).hook)
                ? CraneCore.mass(CraneCore.rating(s, s.pose).hook) : "미확인")
                + " · 줄걸이 " + (Double.isFinite(s.sling) ? CraneCore.mass(s.sling) : "미입력·미반영");
    }

    /** Which rating the values are based on, and whether the sling weight is missing. */
    static String basis(CraneCore.Scene s) {
        // The wording depends on whether the rating at the current pose is marked held.
        return (s.pose != null && CraneCore.rating(s, s.pose).held
                ? "마지막 기재값 기준" : "적용 정격하중 기준")
                + (Double.isFinite(s.sling) ? "" : " · 줄걸이 미입력");
    }
}
