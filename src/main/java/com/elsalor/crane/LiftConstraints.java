/*
 * Computes where each payload hangs under the boom tip. Each payload is centred in x on the tip
 * point. Its base height is chosen inside the vertical gaps left by carrier volumes and other
 * objects whose plan envelopes overlap it, and is capped by a ceiling from the hook and boom.
 * layout places payloads from lowest to highest base and adds each placed one as a solid, so later
 * loads avoid it. sync writes that result back to the scene, move re-places one payload against
 * every other object, and a payload with no room under the ceiling is still positioned but flagged
 * as not fitting.
 */
package com.elsalor.crane;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Vertical placement of payloads under the crane tip around fixed solids. */
final class LiftConstraints {
    /**
     * Tolerance used by every comparison here, so faces that merely touch, in plan or in height,
     * do not count as overlapping.
     */
    static final double EPS = 1.0e-7;

    /**
     * A blocking body at its own x, y and base, which can differ from the object's stored position
     * once a payload has been placed.
     */
    static final class Solid {
        final CraneCore.Obj object; final double x, y, base;
        Solid(CraneCore.Obj o, double x, double y, double base) { object = o; this.x = x; this.y = y; this.base = base; }
    }

    /**
     * Result for one payload: maxBase is the ceiling from ceiling(), and fits is false when base
     * came from the fallback search that ignores that ceiling.
     */
    static final class Placement {
        final CraneCore.Obj object; final double x, y, base, maxBase; final boolean fits;
        Placement(CraneCore.Obj o, double x, double y, double base, double max, boolean fits) {
            object = o; this.x = x; this.y = y; this.base = base; maxBase = max; this.fits = fits;
        }
        double top() { return base + object.height; }
    }

    /** Whether the envelopes of the object at (x, y) and the solid overlap in plan. */
    static boolean overlaps(double x, double y, CraneCore.Obj o, Solid s) {
        CraneCore.Obj a = PlacementGroups.envelope(o), b = PlacementGroups.envelope(s.object);
        // Envelope offsets from each object's stored position are moved to the given x, y; x is
        // the left edge spanning width, while y is the centre with half the depth on each side.
        double ax = x + (a.x - o.x), ay = y + (a.y - o.y), bx = s.x + b.x - s.object.x, by = s.y + b.y - s.object.y;
        return ax < bx + b.width - EPS && ax + a.width > bx + EPS && ay - a.depth / 2 < by + b.depth / 2 - EPS
                && ay + a.depth / 2 > by - b.depth / 2 + EPS;
    }

    /** Carrier volumes and non-payload objects at their current positions. */
    static List<Solid> fixed(CraneCore.Scene scene) {
        // Carrier volumes come first, then every object that is not a payload; payloads are left
        // out so layout can add them one by one as they are placed.
        List<Solid> out = new ArrayList<>();
        for (CraneCore.Obj body : CarrierPlacement.volumes(scene))
            out.add(new Solid(body, body.x, body.y, body.base));
        for (CraneCore.Obj o : scene.objects) if (!o.isPayload()) out.add(new Solid(o, o.x, o.y, o.base));
        return out;
    }

    /** Base intervals between 0 and the ceiling that are not blocked by overlapping solids. */
    static List<double[]> free(double x, double y, CraneCore.Obj o, List<Solid> solids, double ceiling) {
        List<double[]> ranges = new ArrayList<>();
        // A ceiling below zero by more than EPS leaves no room at all, while a slightly negative
        // one is treated as zero, giving the single range [0, 0].
        if (ceiling < -EPS) return ranges;
        ranges.add(new double[]{0, Math.max(0, ceiling)});
        // The object itself is skipped, so a solid list built from the whole scene can include it.
        for (Solid s : solids) if (s.object != o && overlaps(x, y, o, s)) {
            // Bases strictly between lo and hi would make the object's height band cross the
            // solid's: for height 2 and a solid at base 4 with height 3, lo is 2 and hi is 7,
            // splitting [0, 10] into [0, 2] and [7, 10].
            double lo = s.base - o.height, hi = s.base + s.object.height;
            List<double[]> next = new ArrayList<>();
            for (double[] r : ranges) {
                if (hi <= r[0] + EPS || lo >= r[1] - EPS) next.add(r);
                else {
                    // A lower piece is kept only when the band starts inside or above this range,
                    // and an upper piece only when it ends inside it; a band covering the whole
                    // range removes it.
                    if (lo >= r[0] - EPS) next.add(new double[]{r[0], Math.min(r[1], Math.max(r[0], lo))});
                    if (hi <= r[1] + EPS) next.add(new double[]{Math.max(r[0], Math.min(r[1], hi)), r[1]});
                }
            }
            ranges = next;
        }
        return ranges;
    }

    /**
     * Picks the range whose clamp of reference lies closest to reference, which is zero for a
     * range containing it; a later range must beat the best by more than EPS, so ties go to the
     * earlier one. Returns null for an empty list.
     */
    static double[] nearestRange(List<double[]> ranges, double reference) {
        double[] best = null; double distance = Double.POSITIVE_INFINITY;
        for (double[] r : ranges) {
            double d = Math.abs(CraneCore.clamp(reference, r[0], r[1]) - reference);
            if (d < distance - EPS) { distance = d; best = r; }
        }
        return best;
    }

    /** Highest base allowed by the hook and the boom segments crossing the object's footprint. */
    static double ceiling(CraneCore.Scene s, CraneCore.Pose pose, CraneCore.Obj o, double x, double y) {
        CraneCore.Obj p = PlacementGroups.envelope(o);
        double px = x + p.x - o.x, py = y + p.y - o.y;
        double[][] pts = CraneCore.world(s, pose);
        // Point 3 is taken as the boom tip, here and in place; the starting limit for the object's
        // top is 0.35 below the tip with built-in rigging, 1.0 otherwise.
        double max = pts[3][2] - (o.hasBuiltInRigging() ? .35 : 1.0);
        // Each segment between consecutive world points is clipped in plan against the footprint
        // grown by the clearance on every side, using entry and exit parameters per axis.
        for (int i = 1; i < pts.length; i++) {
            double[] a = pts[i - 1], b = pts[i];
            double lo = 0, hi = 1; double[] min = {px - o.clearance, py - p.depth / 2 - o.clearance};
            double[] maxXy = {px + p.width + o.clearance, py + p.depth / 2 + o.clearance};
            boolean hit = true;
            for (int d = 0; d < 2; d++) {
                double v = b[d] - a[d];
                if (Math.abs(v) < EPS) {
                    if (a[d] < min[d] || a[d] > maxXy[d]) { hit = false; break; }
                } else {
                    // Parameter intervals are intersected across x and y; an empty intersection
                    // means the segment passes beside the footprint.
                    double t1 = (min[d] - a[d]) / v, t2 = (maxXy[d] - a[d]) / v;
                    if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
                    lo = Math.max(lo, t1); hi = Math.min(hi, t2);
                    if (lo > hi) { hit = false; break; }
                }
            }
            // The lower of the segment's heights at entry and exit, less at least 0.2, further
            // limits the object's top.
            if (hit) max = Math.min(max, Math.min(a[2] + (b[2] - a[2]) * lo, a[2] + (b[2] - a[2]) * hi)
                    - Math.max(.2, o.clearance));
        }
        // The top limit becomes a base limit by subtracting the object's height, capped at 150.
        return Math.min(150, max - o.height);
    }

    static Placement place(CraneCore.Scene s, CraneCore.Pose pose, CraneCore.Obj o, double requestedBase,
                           double reference, List<Solid> solids) {
        double[] tip = CraneCore.world(s, pose)[3];
        // The object is centred in x under the tip; y is used directly because y is the envelope's
        // centre.
        double x = tip[0] - o.width / 2, y = tip[1];
        double max = ceiling(s, pose, o, x, y);
        List<double[]> ranges = free(x, y, o, solids, max);
        double[] range = nearestRange(ranges, reference);
        // requestedBase is clamped into the free range nearest reference, so a request into a
        // blocked gap snaps to an edge of that range.
        if (range != null) return new Placement(o, x, y, CraneCore.clamp(requestedBase, range[0], range[1]), max, true);
        // With no room under the ceiling, the search reruns with a ceiling of 5000 and clamps
        // reference rather than the request; base 0 is used when even that gives no range.
        double[] fallback = nearestRange(free(x, y, o, solids, 5000), reference);
        return new Placement(o, x, y, fallback == null ? 0 : CraneCore.clamp(reference, fallback[0], fallback[1]), max, false);
    }

    static List<Placement> layout(CraneCore.Scene s, CraneCore.Pose pose) {
        List<Placement> out = new ArrayList<>();
        if (pose == null) return out;
        List<Solid> solids = fixed(s); List<CraneCore.Obj> loads = new ArrayList<>();
        for (CraneCore.Obj o : s.objects) if (o.isPayload()) loads.add(o);
        // Lowest loads are placed first, with id breaking ties so the order is repeatable; each
        // placed load joins the solids, so higher loads stack around it.
        loads.sort(Comparator.comparingDouble((CraneCore.Obj o) -> o.base).thenComparing(o -> o.id));
        for (CraneCore.Obj o : loads) {
            // Current base is both the request and the reference, so each load stays as near to
            // where it was as the gaps allow.
            Placement p = place(s, pose, o, o.base, o.base, solids);
            out.add(p); solids.add(new Solid(o, p.x, p.y, p.base));
        }
        return out;
    }

    /**
     * Returns false if any payload needed the fallback; a null pose yields no placements and
     * returns true.
     */
    static boolean sync(CraneCore.Scene s) {
        boolean accepted = true;
        for (Placement p : layout(s, s.pose)) {
            p.object.x = p.x; p.object.y = p.y; p.object.base = p.base; accepted &= p.fits;
        }
        return accepted;
    }

    static void move(CraneCore.Scene s, CraneCore.Obj o, double requestedBase) {
        if (!o.isPayload() || s.pose == null) return;
        List<Solid> solids = new ArrayList<>();
        for (CraneCore.Obj body : CarrierPlacement.volumes(s))
            solids.add(new Solid(body, body.x, body.y, body.base));
        // Unlike fixed, every other object, payloads included, blocks at its current stored
        // position.
        for (CraneCore.Obj other : s.objects) if (other != o) solids.add(new Solid(other, other.x, other.y, other.base));
        Placement p = place(s, s.pose, o, requestedBase, o.base, solids);
        o.x = p.x; o.y = p.y; o.base = p.base;
    }

    /** Hook height above the highest payload, or a drop below the boom tip when there is no payload. */
    static double hookHeight(CraneCore.Scene s) {
        double top = Double.NEGATIVE_INFINITY;
        for (CraneCore.Obj o : s.objects) if (o.isPayload())
            top = Math.max(top, o.top() + (o.hasBuiltInRigging() ? .35 : .9));
        if (Double.isFinite(top)) return top;
        double tip = CraneCore.world(s, s.pose)[3][2];
        // The drop below the tip is tip minus 0.8, held between 0.4 and 2.2, and the result is
        // never below 0: a tip at 10 gives 7.8, at 2 gives 0.8, and at 1 gives 0.6.
        return Math.max(0, tip - Math.min(2.2, Math.max(.4, tip - .8)));
    }

    private LiftConstraints() {}
}
