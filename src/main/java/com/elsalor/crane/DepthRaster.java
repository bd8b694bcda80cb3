/*
 * A software z-buffer holding one colour and one depth per pixel, where a larger z counts as
 * nearer and wins.
 */
package com.elsalor.crane;

import java.util.Arrays;

final class DepthRaster {
    final int width, height;
    final int[] colors;
    final float[] depths;

    DepthRaster(int w, int h, int background) {
        // The long product keeps the size check from overflowing; the cap is 8 million pixels.
        if (w <= 0 || h <= 0 || (long) w * h > 8_000_000L) throw new IllegalArgumentException("Invalid output size");
        width = w; height = h; colors = new int[w * h]; depths = new float[colors.length];
        // Depth starts at negative infinity, so any finite z from the first drawn shape wins.
        Arrays.fill(colors, background); Arrays.fill(depths, Float.NEGATIVE_INFINITY);
    }

    void triangle(double[] a, double[] b, double[] c, int color) {
        // The value is twice the signed area; degenerate or non-finite triangles are skipped.
        double area = (b[1] - c[1]) * (a[0] - c[0]) + (c[0] - b[0]) * (a[1] - c[1]);
        if (!Double.isFinite(area) || Math.abs(area) < 1e-10) return;
        // The bounding box of pixel centres (x + 0.5) is clamped to the raster.
        int left = (int) Math.max(0, Math.ceil(Math.min(a[0], Math.min(b[0], c[0])) - .5));
        int right = (int) Math.min(width - 1, Math.floor(Math.max(a[0], Math.max(b[0], c[0])) - .5));
        int top = (int) Math.max(0, Math.ceil(Math.min(a[1], Math.min(b[1], c[1])) - .5));
        int bottom = (int) Math.min(height - 1, Math.floor(Math.max(a[1], Math.max(b[1], c[1])) - .5));
        // Barycentric weights change by these amounts per pixel step; dividing by the signed area
        // makes either winding work.
        double w0dx = (b[1] - c[1]) / area, w0dy = (c[0] - b[0]) / area;
        double w1dx = (c[1] - a[1]) / area, w1dy = (a[0] - c[0]) / area;
        for (int y = top; y <= bottom; y++) {
            double w0 = w0dx * (left + .5 - c[0]) + w0dy * (y + .5 - c[1]),
                   w1 = w1dx * (left + .5 - c[0]) + w1dy * (y + .5 - c[1]);
            for (int x = left; x <= right; x++, w0 += w0dx, w1 += w1dx) {
                double w2 = 1 - w0 - w1;
                // The small negative tolerance keeps pixels that lie exactly on shared edges.
                if (w0 < -1e-8 || w1 < -1e-8 || w2 < -1e-8) continue;
                float z = (float) (a[2] * w0 + b[2] * w1 + c[2] * w2);
                int index = y * width + x;
                // A strict comparison means an equal depth keeps the shape drawn first.
                if (z > depths[index]) { depths[index] = z; colors[index] = color; }
            }
        }
    }

    void line(double[] a, double[] b, int color, double bias) {
        double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        // Liang–Barsky clipping limits t to the part of the segment inside [0, width] × [0,
        // height].
        double low = 0, high = 1, q[] = {-dx, dx, -dy, dy}, r[] = {a[0], width - a[0], a[1], height - a[1]};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(q[i]) < 1e-12) { if (r[i] < 0) return; continue; }
            double t = r[i] / q[i];
            if (q[i] < 0) low = Math.max(low, t); else high = Math.min(high, t);
            if (low > high) return;
        }
        // The steps match the longest pixel span of the clipped part; a fully visible dx = 10, dy
        // = 3 gives 10 steps and 11 samples.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)) * (high - low)));
        for (int i = 0; i <= steps; i++) {
            double t = low + (high - low) * i / steps;
            int x = (int) Math.floor(a[0] + dx * t), y = (int) Math.floor(a[1] + dy * t);
            if (x < 0 || y < 0 || x >= width || y >= height) continue;
            int index = y * width + x;
            // The bias lifts lines above surfaces, and >= lets a line win ties.
            float z = (float) (a[2] + dz * t + bias);
            if (z >= depths[index]) { depths[index] = z; colors[index] = color; }
        }
    }
}
