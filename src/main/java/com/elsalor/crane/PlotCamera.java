/*
 * Converts between metres and screen pixels for a plan view (x against y) or a side view (x
 * against height). fit frames the scene once; later calls only update the viewport, so zoom and
 * pan survive resizes until reset. In the side view, constrainFloor keeps the area below ground
 * off screen.
 */
package com.elsalor.crane;

final class PlotCamera {
    float left;
    float top;
    float right;
    float bottom;
    /**
     * World point at the viewport centre; scale is pixels per metre, and baseScale is the fitted
     * value that zoom limits refer to.
     */
    double centerX;
    double centerY;
    double baseScale;
    double scale;
    boolean fitted = false;
    boolean userAdjusted = false;
    boolean groundFloor = false;

    void reset() { fitted = false; userAdjusted = false; }

    void fit(CraneCore.Scene scene, boolean plan, float newLeft, float newTop,
            float newRight, float newBottom) {
        fit(scene, plan, newLeft, newTop, newRight, newBottom, true);
    }

    void fit(CraneCore.Scene scene, boolean plan, float newLeft, float newTop,
            float newRight, float newBottom, boolean includeOverlay) {
        left = newLeft; top = newTop; right = newRight; bottom = newBottom;
        groundFloor = !plan;
        // After the first fit, only the viewport and the floor rule are updated, which keeps the
        // user's view.
        if (fitted) {
            constrainFloor();
            return;
        }
        double width = scene.model.footLength;
        double depth = scene.model.footWidth;
        if (!Double.isFinite(width)) width = 12;
        if (!Double.isFinite(depth)) depth = 8;
        // Content box is {minX, minY, maxX, maxY}; the side view spans from ground to 2 m above
        // the pivot.
        double[] content = {
                -width / 2, plan ? -depth / 2 : 0,
                width / 2, plan ? depth / 2 : scene.model.pivotHeight + 2
        };
        if (scene.pose != null) for (double[] point : CraneCore.world(scene, scene.pose)) {
            int second = plan ? 1 : 2;
            include(content, point[0], point[second]);
        }
        if (includeOverlay && scene.aux != null) {
            for (CraneCore.Pose pose : scene.aux.poses) {
                for (double[] point : CraneCore.points(scene.model, scene.boom, scene.aux, pose)) {
                    if (plan) {
                        // Reach is mirrored on both axes so the box covers that point's full swing
                        // circle.
                        double reach = Math.abs(point[0]);
                        include(content, -reach, -reach);
                        include(content, reach, reach);
                    } else {
                        include(content, -Math.abs(point[0]), point[2]);
                        include(content, Math.abs(point[0]), point[2]);
                    }
                }
            }
        }
        for (CraneCore.Obj item : scene.objects) {
            double margin = item.clearance;
            if (plan) for (double[] point : PlacementGroups.corners(item, margin))
                include(content, point[0], point[1]);
            else {
                double[] side = CraneCore.sideBounds(item, scene.bearing, margin);
                include(content, side[0], Math.max(0, item.base - margin));
                include(content, side[1], item.top() + margin);
            }
        }
        double contentWidth = Math.max(4, content[2] - content[0]);
        double contentHeight = Math.max(4, content[3] - content[1]);
        centerX = (content[0] + content[2]) / 2;
        centerY = (content[1] + content[3]) / 2;
        // Keeps a 20% margin and at least 4 m of content. Example: a 1200 × 600 px view with 20 ×
        // 10 m of content gives min(1200 / 24, 600 / 12) = 50 px/m.
        baseScale = scale = Math.max(0.01, Math.min((right - left) / (contentWidth * 1.20),
                (bottom - top) / (contentHeight * 1.20)));
        fitted = true;
        constrainFloor();
    }

    static void include(double[] content, double x, double y) {
        content[0] = Math.min(content[0], x); content[1] = Math.min(content[1], y);
        content[2] = Math.max(content[2], x); content[3] = Math.max(content[3], y);
    }

    float x(double meters) { return (float) (((left + right) / 2) + (meters - centerX) * scale); }

    float y(double meters) { return (float) (((top + bottom) / 2) - (meters - centerY) * scale); }

    double worldX(float x) { return centerX + (x - (left + right) / 2) / scale; }

    double worldY(float y) { return centerY - (y - (top + bottom) / 2) / scale; }

    void zoomAt(double multiplier, float screenX, float screenY) {
        userAdjusted = true;
        // Re-centring after scaling keeps the touched world point under the finger; zoom stays
        // between 0.25 and 12 times baseScale.
        double anchorX = worldX(screenX), anchorY = worldY(screenY);
        scale = CraneCore.clamp(scale * multiplier, baseScale * 0.25, baseScale * 12);
        centerX = anchorX - (screenX - (left + right) / 2) / scale;
        centerY = anchorY + (screenY - (top + bottom) / 2) / scale;
        constrainFloor();
    }

    void pan(double pixelX, double pixelY) {
        userAdjusted = true;
        centerX -= pixelX / scale;
        centerY += pixelY / scale;
        constrainFloor();
    }

    void constrainFloor() {
        if (!groundFloor || scale <= 0) return;
        // With centreY at least half the view height in metres, height 0 maps to the bottom edge
        // or lower.
        centerY = Math.max(centerY, (bottom - top) / (2 * scale));
    }

    /**
     * Rounds up to 1, 2, 5 or 10 times a power of ten. Example: 37 gives fraction 3.7 at power 10,
     * so the step is 50.
     */
    static double niceStep(double rough) {
        double power = Math.pow(10, Math.floor(Math.log10(Math.max(rough, 0.0001))));
        double fraction = rough / power;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return nice * power;
    }
}
