/*
 * Custom view that draws the load metric as a caption, a total-weight line, a horizontal bar with
 * a rated-limit marker, and a component line. update pulls the value and every text from
 * LoadMetric, passes the texts through AppLanguage, and then invalidates. onDraw only reads these
 * fields, so new figures appear only after update runs.
 */
package com.elsalor.crane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Bar gauge for the selected load metric with total weight and components. */
final class LoadMetricGauge extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    String mode = "utilization", caption = "", basis = "", totalCaption = "", components = "";
    /**
     * excess switches both the caption and the bar to red tones.
     */
    double value = Double.NaN; boolean excess;

    LoadMetricGauge(Context c) { super(c); setTag("load-metric-gauge"); }
    float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    void update(CraneCore.Scene s, CraneCore.Result r) {
        // The saved mode is re-read on each update, so a changed preference appears on the next
        // update.
        mode = LoadMetric.mode(getContext());
        value = LoadMetric.value(s, r, mode);
        caption = AppLanguage.text(LoadMetric.text(s, r, mode));
        basis = AppLanguage.text(LoadMetric.basis(s));
        totalCaption = AppLanguage.text(LoadMetric.totalText(s, r));
        components = AppLanguage.text(LoadMetric.components(s));
        // Overload is flagged only when a value exists and required exceeds limit.
        excess = Double.isFinite(value) && r.required > r.limit;
        setContentDescription(caption + " · " + totalCaption + " · " + components + " · " + basis);
        invalidate();
    }

    /**
     * Scales the text size down in proportion to the overflow: a 200-pixel caption in a 150-pixel
     * slot is drawn at 0.75 of the default size.
     */
    void fitText(String text, float defaultSp, float width) {
        paint.setTextSize(dp(defaultSp));
        if (paint.measureText(text) > width) paint.setTextSize(dp(defaultSp) * width / paint.measureText(text));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = dp(8), width = getWidth() - pad * 2, top = dp(22), height = dp(5);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // The total caption is right-aligned in at most 49% of the width and is measured first,
        // because the main caption gets the width it leaves, minus 10dp.
        fitText(totalCaption, 9.5f, width * .49f);
        float totalWidth = paint.measureText(totalCaption); paint.setColor(DiagramView.INK);
        NativeText.draw(canvas, totalCaption, pad + width - totalWidth, dp(16), paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        fitText(caption, 11, width - totalWidth - dp(10));
        paint.setColor(excess ? 0xffaa392a : DiagramView.TEAL); NativeText.draw(canvas, caption, pad, dp(16), paint);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        fitText(components, 10, width); paint.setColor(DiagramView.INK); NativeText.draw(canvas, components, pad, dp(42), paint);
        paint.setColor(0xffd5e2e5); canvas.drawRoundRect(pad, top, pad + width, top + height, dp(2), dp(2), paint);
        // The bar scale runs to 200% for factor and 100% otherwise, so a factor of 125 fills 0.625
        // of the bar and a negative margin fills nothing.
        double display = mode.equals("factor") ? 200 : 100;
        float fill = Double.isFinite(value) ? (float) CraneCore.clamp(value / display, 0, 1) : 0;
        paint.setColor(excess ? 0xffb94532 : 0xff247d89);
        if (fill > 0) canvas.drawRoundRect(pad, top, pad + width * fill, top + height, dp(2), dp(2), paint);
        // The marker sits where the rated limit falls: a factor of 100% at half width, zero margin
        // at the left edge, and 100% utilization at the right edge.
        float rated = (mode.equals("factor") ? .5f : mode.equals("margin") ? 0 : 1);
        paint.setColor(0xff607d86); paint.setStrokeWidth(dp(1));
        canvas.drawLine(pad + width * rated, top - dp(1), pad + width * rated, top + height + dp(1), paint);
    }
}
