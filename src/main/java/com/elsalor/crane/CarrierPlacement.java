/*
 * Builds axis-aligned carrier collision boxes for the current crane model and bearing, and keeps
 * other scene objects out of them. volumes turns each bounds row, or a fallback box sized from the
 * model's carrier data, into one box, and caches the list in static fields. overlaps tests an
 * object's envelope against those boxes. resolve pushes an overlapping object to the nearest free
 * side, normalize applies it to every ungrouped non-payload object, and stop shortens a move so it
 * halts before the path enters a box. Rotated objects are handled through their envelope, and the
 * envelope's displacement is carried back to the object.
 */
package com.elsalor.crane;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CarrierPlacement {
    /**
     * Tolerance that shrinks every comparison, so boxes whose faces only touch do not count as
     * overlapping.
     */
    static final double EPS = 1e-7;
    /**
     * One cached result shared by all scenes, keyed by the model reference and the exact bearing
     * value.
     */
    static CraneCore.Model cachedModel;
    static double cachedBearing;
    static List<CraneCore.Obj> cached;

    /**
     * Boxes use x as the low edge along x, y as the centre along y, and base as the bottom height,
     * which is what the overlap and path tests below assume.
     */
    static CraneCore.Obj box(String id, double x, double y, double width, double depth,
                   double base, double height) {
        CraneCore.Obj carrier = new CraneCore.Obj("box", 0.0, 0);
        carrier.id = id;
        carrier.name = "크레인";
        carrier.x = x; carrier.y = y; carrier.width = width; carrier.depth = depth;
        carrier.base = base; carrier.height = height;
        return carrier;
    }

    static List<CraneCore.Obj> volumes(CraneCore.Scene scene) {
        CraneCore.Model model = scene.model;
        // The model is matched by reference, so an equal but separately loaded model rebuilds the
        // list.
        if (model == cachedModel && scene.bearing == cachedBearing && cached != null)
            return cached;
        double yaw = CraneCore.rad(scene.bearing), c = Math.cos(yaw), s = Math.sin(yaw);
        double[][] source = VisualCarrierBounds.get(model.visualId);
        // The fallback is one box around the chassis with 0.5 added on each horizontal side and
        // 1.0 above the top; with all defaults it spans x −4.5..4.5, y −1.81..1.81 and z 0..4.44.
        if (source == null) {
            double wid = model.carrier.optDouble("width", 2.62), top = model.carrier.optDouble("height", 3.44);
            source = new double[][]{{model.carrier.optDouble("chassisMinX", -4.0) - .5,
                    -wid / 2 - .5, 0, model.carrier.optDouble("chassisMaxX", 4.0) + .5,
                    wid / 2 + .5, top + 1.0}};
        }
        List<CraneCore.Obj> out = new ArrayList<>();
        for (int index = 0; index < source.length; index++) {
            double[] b = source[index];
            // The bottom is clamped to the ground so no volume reaches below zero.
            double minX = b[0], minY = b[1], minZ = Math.max(0.0, b[2]),
                    maxX = b[3], maxY = b[4], maxZ = b[5];
            // Only row 1 turns with the bearing; rows 0 and 2 keep their fixed carrier-frame
            // extents.
            if (index == 1) {
                // Rotate the upper-structure corners by the bearing and keep their axis-aligned extent.
                minX = 1e9; minY = 1e9; maxX = -1e9; maxY = -1e9;
                // Each of the four corners is rotated; a 2×2 square centred on the origin at 45°
                // yields an extent of about ±1.414.
                for (double lx : new double[]{b[0], b[3]}) {
                    for (double ly : new double[]{b[1], b[4]}) {
                        double x = lx * c - ly * s, y = lx * s + ly * c;
                        minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                        minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                    }
                }
            }
            // The row index picks the box id; y is stored as the centre of the span.
            out.add(box(new String[]{"__carrier", "__upper", "__jack0"}[index],
                    minX, (minY + maxY) / 2,
                    maxX - minX, maxY - minY, minZ, maxZ - minZ));
        }
        cachedModel = model; cachedBearing = scene.bearing;
        // The list is wrapped as unmodifiable because the same instance is handed to every later
        // caller until the key changes.
        cached = Collections.unmodifiableList(out);
        return cached;
    }

    static boolean overlaps(CraneCore.Scene scene, CraneCore.Obj object) {
        CraneCore.Obj env = PlacementGroups.envelope(object);
        // This is a strict overlap test on all three axes, with each side pulled in by EPS.
        for (CraneCore.Obj carrier : volumes(scene))
            if (env.x < carrier.x + carrier.width - EPS && env.x + env.width > carrier.x + EPS &&
                    env.y - env.depth / 2 < carrier.y + carrier.depth / 2 - EPS &&
                    env.y + env.depth / 2 > carrier.y - carrier.depth / 2 + EPS &&
                    env.base < carrier.top() - EPS && env.top() > carrier.base + EPS)
                return true;
        return false;
    }

    static boolean resolve(CraneCore.Scene scene, CraneCore.Obj object) {
        // For a rotated object its envelope is resolved instead, and the object is shifted by the
        // same displacement.
        if (object.rotationDeg % 360 != 0) {
            CraneCore.Obj env = PlacementGroups.envelope(object);
            double ox = env.x, oy = env.y; boolean moved = resolve(scene, env);
            object.x += env.x - ox; object.y += env.y - oy; return moved;
        }
        if (!overlaps(scene, object)) return false;
        double ox = object.x, oy = object.y, bestX = ox, bestY = oy, best = Double.POSITIVE_INFINITY;
        for (CraneCore.Obj carrier : volumes(scene)) {
            // There are four candidates per box: just left or right of it with y kept, and just in
            // front of or behind it with x kept, each with a 0.01 gap.
            double[][] candidates = {
                    {carrier.x - object.width - .01, oy},
                    {carrier.x + carrier.width + .01, oy},
                    {ox, carrier.y - carrier.depth / 2 - object.depth / 2 - .01},
                    {ox, carrier.y + carrier.depth / 2 + object.depth / 2 + .01}};
            for (double[] candidate : candidates) {
                object.x = candidate[0]; object.y = candidate[1];
                double distance = Math.hypot(object.x - ox, object.y - oy);
                // A candidate is kept only within ±250 of the origin, if it is nearer than the
                // best so far, and if it clears every carrier box, not just this one.
                if (Math.abs(object.x) <= 250 && Math.abs(object.y) <= 250 && distance < best &&
                        !overlaps(scene, object)) { best = distance; bestX = object.x; bestY = object.y; }
            }
        }
        object.x = bestX; object.y = bestY;
        // False also covers the case where no free candidate exists and the object stays
        // overlapping.
        return bestX != ox || bestY != oy;
    }

    static boolean normalize(CraneCore.Scene scene) {
        boolean moved = false;
        for (CraneCore.Obj object : scene.objects)
            if (!object.isPayload() && object.groupId.isEmpty()) moved |= resolve(scene, object);
        return moved;
    }

    /**
     * The old values give the start of the move, and the object's current x, y and base give its
     * target.
     */
    static void stop(CraneCore.Scene scene, CraneCore.Obj object, double oldX, double oldY, double oldBase) {
        if (object.rotationDeg % 360 != 0) {
            CraneCore.Obj env = PlacementGroups.envelope(object);
            // The start is translated by the envelope's offset so that the envelope moves along
            // the same path.
            double offsetX = env.x - object.x, offsetY = env.y - object.y;
            stop(scene, env, oldX + offsetX, oldY + offsetY, oldBase);
            object.x = env.x - offsetX; object.y = env.y - offsetY; object.base = env.base;
            return;
        }
        // Cut the move short just before the first carrier volume the path enters.
        double[] start = {oldX, oldY, oldBase}, target = {object.x, object.y, object.base};
        double fraction = 1;
        for (CraneCore.Obj carrier : volumes(scene)) {
            // Each box is grown by the object's size, so the object overlaps the box exactly when
            // its low corner lies strictly inside min..max.
            double[] min = {carrier.x - object.width + EPS,
                    carrier.y - carrier.depth / 2 - object.depth / 2 + EPS,
                    carrier.base - object.height + EPS};
            double[] max = {carrier.x + carrier.width - EPS,
                    carrier.y + carrier.depth / 2 + object.depth / 2 - EPS,
                    carrier.top() - EPS};
            // The slab method narrows [low, high] to the part of the path, measured from 0 to 1,
            // that lies inside the grown box.
            double low = 0, high = 1; boolean hit = true;
            for (int axis = 0; axis < 3; axis++) {
                double delta = target[axis] - start[axis];
                // On an axis with no motion, a start outside the slab means this box is never
                // entered.
                if (Math.abs(delta) < EPS) {
                    if (start[axis] <= min[axis] || start[axis] >= max[axis]) { hit = false; break; }
                } else {
                    double a = (min[axis] - start[axis]) / delta, b = (max[axis] - start[axis]) / delta;
                    if (a > b) { double t = a; a = b; b = t; }
                    low = Math.max(low, a); high = Math.min(high, b);
                    if (low >= high) { hit = false; break; }
                }
            }
            // The earliest entry wins, backed off by 1e-6. For example, x moving 0→10 into a slab
            // 4..6 gives fraction ≈ 0.4, so x ends near 4. A path that starts inside a box gives
            // fraction 0 and does not move.
            if (hit && low < fraction && high > 0) fraction = Math.max(0.0, low - 1e-6);
        }
        object.x = start[0] + (target[0] - start[0]) * fraction;
        object.y = start[1] + (target[1] - start[1]) * fraction;
        object.base = start[2] + (target[2] - start[2]) * fraction;
    }

    private CarrierPlacement() {}
}
