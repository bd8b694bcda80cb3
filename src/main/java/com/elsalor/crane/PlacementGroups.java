/*
 * Moves, rotates and edits scene objects as groups: non-payload objects sharing a non-empty group
 * id travel together. Each candidate position is tried on a copy before any member changes. In
 * this geometry y and cx() are the footprint centre and x is the left edge. editTransform builds
 * on move and rotate and restores a backup when an edit is not accepted.
 */
package com.elsalor.crane;

import java.util.ArrayList;
import java.util.List;

final class PlacementGroups {
    private PlacementGroups() {}

    /**
     * Payloads never group, and an empty group id counts as ungrouped, so two ungrouped objects
     * are never the same group.
     */
    static boolean same(CraneCore.Obj left, CraneCore.Obj right) {
        return !left.isPayload() && !right.isPayload()
                && !left.groupId.isEmpty()
                && left.groupId.equals(right.groupId);
    }

    /**
     * Returns the selected object and its group mates in scene order; a payload or ungrouped
     * selection yields only itself.
     */
    static List<CraneCore.Obj> members(CraneCore.Scene scene, CraneCore.Obj selected) {
        List<CraneCore.Obj> out = new ArrayList<>();
        for (CraneCore.Obj item : scene.objects) if (item == selected || same(item, selected)) out.add(item);
        return out;
    }

    /**
     * Translates the point to the item's centre, then rotates it by minus the item's rotation; z
     * passes through unchanged. Example: at 90°, a point 1 m along +x from the centre becomes
     * local (0, -1).
     */
    static double[] local(CraneCore.Obj item, double[] point) {
        double radians = CraneCore.rad(item.rotationDeg), dx = point[0] - item.cx(), dy = point[1] - item.y;
        return new double[] { Math.cos(radians) * dx + Math.sin(radians) * dy, -dx * Math.sin(radians) + Math.cos(radians) * dy, point[2] };
    }

    /**
     * Gives the four footprint corners, each side grown by pad, in a fixed winding order and
     * rotated about the centre.
     */
    static double[][] corners(CraneCore.Obj item, double pad) {
        double[][] out = new double[4][];
        int[][] local = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        double radians = CraneCore.rad(item.rotationDeg), cos = Math.cos(radians), sin = Math.sin(radians);
        int i = 0;
        for (int[] corner : local) {
            double x = corner[0] * (item.width / 2 + pad), y = corner[1] * (item.depth / 2 + pad);
            out[i++] = new double[] { item.cx() + x * cos - y * sin, item.y + x * sin + y * cos };
        }
        return out;
    }

    /**
     * Probe copies let trial positions be tested without touching the scene object.
     */
    static CraneCore.Obj copy(CraneCore.Obj source) {
        CraneCore.Obj out = new CraneCore.Obj(source.type, 0.0, 0);
        out.id = source.id; out.name = source.name; out.groupId = source.groupId;
        out.rotationDeg = source.rotationDeg; out.x = source.x; out.y = source.y; out.base = source.base;
        out.height = source.height; out.width = source.width; out.depth = source.depth; out.weight = source.weight;
        out.slingWeight = source.slingWeight; out.clearance = source.clearance; out.lifting = source.lifting;
        out.showSize = source.showSize;
        return out;
    }

    /**
     * Returns the axis-aligned box around a rotated footprint. An unrotated object is returned
     * itself, not a copy, so callers must not change the result. Example: a footprint 4 m wide and
     * 2 m deep at 90° gives width 2 and depth 4.
     */
    static CraneCore.Obj envelope(CraneCore.Obj source) {
        if (source.rotationDeg % 360 == 0) return source;
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
        for (double[] point : corners(source, 0)) {
            minX = Math.min(minX, point[0]); maxX = Math.max(maxX, point[0]);
            minY = Math.min(minY, point[1]); maxY = Math.max(maxY, point[1]);
        }
        CraneCore.Obj out = copy(source); out.x = minX; out.y = (minY + maxY) / 2;
        out.width = maxX - minX; out.depth = maxY - minY; out.rotationDeg = 0;
        return out;
    }

    /**
     * Allowed range is within 250 m of the origin on each horizontal axis, with a base from 0 to
     * 150 m.
     */
    static boolean bounded(CraneCore.Obj item) {
        return Math.abs(item.x) <= 250 && Math.abs(item.y) <= 250
                && item.base >= 0 && item.base <= 150;
    }

    static boolean move(CraneCore.Scene scene, CraneCore.Obj selected, double dx, double dy, double dz) {
        // A payload only changes height, through LiftConstraints, and the call always reports
        // success.
        if (selected.isPayload()) {
            LiftConstraints.move(scene, selected, selected.base + dz);
            return true;
        }
        List<CraneCore.Obj> group = members(scene, selected);
        // CarrierPlacement.stop may shorten each member's full move. The smallest fraction reached
        // on any requested axis becomes the shared scale, so the group moves rigidly. Example: dx
        // 2 m stopped after 0.5 m gives scale 0.25.
        double scale = 1;
        for (CraneCore.Obj original : group) {
            CraneCore.Obj probe = copy(original);
            probe.x += dx; probe.y += dy; probe.base += dz;
            CarrierPlacement.stop(scene, probe, original.x, original.y, original.base);
            double[][] deltas = {
                    { dx, probe.x - original.x }, { dy, probe.y - original.y },
                    { dz, probe.base - original.base }
            };
            for (double[] delta : deltas) if (Math.abs(delta[0]) > 1e-9) {
                scale = Math.min(scale, Math.max(0, delta[1] / delta[0]));
            }
        }
        // Every member is checked at the scaled move; one failure rejects the move before anything
        // is written.
        for (CraneCore.Obj original : group) {
            CraneCore.Obj probe = copy(original);
            probe.x += dx * scale; probe.y += dy * scale; probe.base += dz * scale;
            if (!bounded(probe) || CarrierPlacement.overlaps(scene, probe)) return false;
        }
        for (CraneCore.Obj item : group) { item.x += dx * scale; item.y += dy * scale; item.base += dz * scale; }
        // Members are already shifted here, but a near-zero scale still returns false so callers
        // treat the move as blocked.
        return scale > 1e-8;
    }

    static boolean rotate(CraneCore.Scene scene, CraneCore.Obj selected, double degrees) {
        List<CraneCore.Obj> group = members(scene, selected);
        double centerX = selected.cx(), centerY = selected.y;
        List<CraneCore.Obj> last = new ArrayList<>();
        // The turn is split into steps of at most one degree, and every intermediate pose is
        // checked, so a collision part-way rejects it. Example: 90.5° gives 91 steps.
        int steps = Math.max(1, (int) Math.ceil(Math.abs(degrees)));
        for (int step = 1; step <= steps; step++) {
            double angle = degrees * step / steps, radians = CraneCore.rad(angle);
            double cos = Math.cos(radians), sin = Math.sin(radians);
            last.clear();
            for (CraneCore.Obj original : group) {
                CraneCore.Obj copy = copy(original);
                double localX = original.cx() - centerX, localY = original.y - centerY;
                copy.x = centerX + localX * cos - localY * sin - original.width / 2;
                copy.y = centerY + localX * sin + localY * cos; copy.rotationDeg = (original.rotationDeg + angle + 360) % 360;
                if (!bounded(copy) || (!original.isPayload() && CarrierPlacement.overlaps(scene, copy))) return false;
                last.add(copy);
            }
        }
        // Only the final step's copies are applied, matched to group by index.
        for (int i = 0; i < group.size(); i++) {
            CraneCore.Obj source = last.get(i), target = group.get(i);
            target.x = source.x; target.y = source.y; target.rotationDeg = source.rotationDeg;
        }
        return true;
    }

    static boolean editTransform(CraneCore.Scene scene, CraneCore.Obj original, CraneCore.Obj edited) {
        List<CraneCore.Obj> group = members(scene, original);
        List<CraneCore.Obj> backup = new ArrayList<>();
        for (CraneCore.Obj item : group) backup.add(copy(item));
        boolean applied = false;
        try {
            double dx = edited.x - original.x, dy = edited.y - original.y, dz = edited.base - original.base;
            if (Math.abs(dx) + Math.abs(dy) + Math.abs(dz) > 1e-8 && !move(scene, original, dx, dy, dz)) return false;
            // Picks the shortest signed turn in [-180, 180). Example: 350° to 10° gives (10 - 350
            // + 540) % 360 - 180 = 20.
            double spin = ((edited.rotationDeg - original.rotationDeg + 540) % 360) - 180;
            if (Math.abs(spin) > 1e-8 && !rotate(scene, original, spin)) return false;
            // The move may have been shortened, so edited takes the position actually reached
            // before its own size is checked.
            edited.x = original.x; edited.y = original.y; edited.base = original.base;
            if (!bounded(edited) || CarrierPlacement.overlaps(scene, edited)) return false;
            applied = true;
            return true;
        } finally {
            // Undo partial moves or rotations unless the whole edit was accepted
            if (!applied) for (int i = 0; i < group.size(); i++) {
                CraneCore.Obj saved = backup.get(i); group.get(i).x = saved.x;
                group.get(i).y = saved.y; group.get(i).base = saved.base; group.get(i).rotationDeg = saved.rotationDeg;
            }
        }
    }
}
