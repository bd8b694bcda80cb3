/*
 * Exercises placement on the free model through the core helpers, without an activity. Payloads
 * hang under the boom tip above obstacles and below the boom, and the carrier's volumes stop or
 * push objects. Groups move and turn together, and the magnet snaps to edges, the grid and tops.
 * scene and obj set up the state that each test then changes field by field.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Placement rules on the free model (carrier x -3.472..3.094, y ±2.571, top 2.771; boom tip at 10.75 m, 60°). */
@RunWith(RobolectricTestRunner.class)
public class PlacementTest {
    static CraneCore.Scene scene() throws Exception { CraneCore.Scene s = new CraneCore.Scene(); s.select(new CatalogStore(RuntimeEnvironment.getApplication()).load("kato-mr130ri")); return s; }
    /**
     * Sets the position after construction and adds the object to the scene.
     */
    static CraneCore.Obj obj(CraneCore.Scene s, String type, double x, double y, double base) { CraneCore.Obj o = new CraneCore.Obj(type, 0, 0); o.x = x; o.y = y; o.base = base; s.objects.add(o); return o; }

    @Test public void payloadsHangUnderTheTipBetweenObstaclesAndBoom() throws Exception {
        // Point 3 of the world pose is used as the boom tip.
        CraneCore.Scene s = scene(); double[] tip = CraneCore.world(s, s.pose)[3];
        // With no payload, the hook sits 2.2 below the tip.
        assertEquals(tip[2] - 2.2, LiftConstraints.hookHeight(s), 1e-9);
        CraneCore.Obj box = obj(s, "box", tip[0] - 1, 0, 0); box.height = 6;
        CraneCore.Obj load = obj(s, "load-2", 0, 5, 12);
        // Lowered, it lands on the box top under the hook; raised, the boom over its 2 m footprint, less 0.2, caps its top.
        LiftConstraints.move(s, load, 0); assertArrayEquals(new double[]{tip[0] - 1, 0, 6}, new double[]{load.x, load.y, load.base}, 1e-9);
        LiftConstraints.move(s, load, 100); assertEquals(tip[2] - Math.tan(CraneCore.rad(60)) - .2 - 2, load.base, 1e-9);
        // With a payload hung, the hook sits 0.35 above its top.
        assertEquals(load.top() + .35, LiftConstraints.hookHeight(s), 1e-9);
        // Under a raised box it stays below it: the free range nearest its current base wins.
        box.base = 8; box.height = 2; load.base = 0; LiftConstraints.move(s, load, 15); assertEquals(6, load.base, 1e-9);
        // Layout places the lower load first; the next sits on it. A tonbag pile has no built-in rigging.
        box.base = 0; box.height = 6; load.base = 1; CraneCore.Obj pile = obj(s, "tonbag-pile", 0, 0, 0);
        // sync returns true when every payload fits.
        assertTrue(LiftConstraints.sync(s)); assertEquals(6, pile.base, 1e-9); assertEquals(6 + pile.height, load.base, 1e-9);
        assertEquals(load.top() + .35, LiftConstraints.hookHeight(s), 1e-9); s.objects.remove(load); assertEquals(pile.top() + .9, LiftConstraints.hookHeight(s), 1e-9);
        // No room left under the boom: the lift is blocked.
        box.height = 20; assertFalse(LiftConstraints.sync(s)); CraneCore.Result r = CraneCore.evaluate(s, s.pose);
        assertTrue(r.liftBlocked); assertEquals("양중·인양물 배치 공간 부족 · 붐 또는 배치 변경", r.status);
    }

    @Test public void carrierVolumesStopAndPushObjects() throws Exception {
        CraneCore.Scene s = scene(); List<CraneCore.Obj> v = CarrierPlacement.volumes(s);
        // The carrier has three volumes, and at bearing 0 the second starts at x -2.193.
        assertEquals(3, v.size()); assertEquals(-2.193, v.get(1).x, 1e-9);
        s.bearing = 90; v = CarrierPlacement.volumes(s);
        // Bearing 90 moves and resizes the second volume, while the first keeps x -3.472.
        assertEquals(-1.248, v.get(1).x, 1e-9); assertEquals(2.157, v.get(1).width, 1e-9); assertEquals(-3.472, v.get(0).x, 1e-9);
        s.bearing = 0; CraneCore.Obj o = obj(s, "box", 3.094, 0, 0);
        // Touching the face at 3.094 does not overlap. At x 3 it overlaps, and at base 3.573 it
        // clears the volumes.
        assertFalse(CarrierPlacement.overlaps(s, o)); o.x = 3; assertTrue(CarrierPlacement.overlaps(s, o)); o.base = 3.573; assertFalse(CarrierPlacement.overlaps(s, o));
        // Pushed past the nearest face with a 1 cm gap; grouped objects and payloads are left alone.
        o.base = 0; o.x = 2; assertTrue(CarrierPlacement.resolve(s, o)); assertEquals(3.104, o.x, 1e-9);
        // normalize reports no change and leaves the grouped object at x 2.
        o.x = 2; o.groupId = "g"; assertFalse(CarrierPlacement.normalize(s)); assertEquals(2, o.x, 0);
        // A move toward the carrier stops at its side, one above the upper is not stopped, one from inside stays.
        o.groupId = ""; o.x = 0; CarrierPlacement.stop(s, o, 6, 0, 0); assertEquals(3.094, o.x, 1e-4);
        o.x = 0; o.base = 4; CarrierPlacement.stop(s, o, 6, 0, 4); assertEquals(0, o.x, 1e-9);
        o.x = 1; o.base = 0; CarrierPlacement.stop(s, o, 2, 0, 0); assertEquals(2, o.x, 0);
    }

    @Test public void groupsMoveAndTurnAsOne() throws Exception {
        CraneCore.Scene s = scene();
        CraneCore.Obj a = obj(s, "box", 6, 0, 0), b = obj(s, "box", 10, 5, 0), c = obj(s, "box", 10, -5, 0), load = obj(s, "load-2", 6, 0, 0);
        a.groupId = b.groupId = load.groupId = "g";
        assertFalse(PlacementGroups.same(a, load)); assertEquals(2, PlacementGroups.members(s, a).size());
        // A stopped by the carrier after 2.906 of 4 m: B moves just as far, C stays.
        assertTrue(PlacementGroups.move(s, a, -4, 0, 0)); assertEquals(3.094, a.x, 1e-4); assertEquals(7.094, b.x, 1e-4); assertEquals(10, c.x, 0);
        // The move is refused because A is already against the face, and neither box moves.
        assertFalse(PlacementGroups.move(s, a, 300, 0, 0)); assertEquals(3.094, a.x, 1e-4); assertEquals(7.094, b.x, 1e-4);
        // Turning 180° about A's centre swings B through the carrier: refused even though the end pose is free.
        a.x = 12; b.x = 12; b.y = 10;
        // The refused turn leaves B's angle and position unchanged.
        assertFalse(PlacementGroups.rotate(s, a, 180)); assertEquals(0, b.rotationDeg, 0); assertEquals(10, b.y, 0);
        // A turn of -90 is stored as 270.
        assertTrue(PlacementGroups.rotate(s, a, -90)); assertEquals(270, b.rotationDeg, 1e-9); assertEquals(23, b.cx(), 1e-9); assertEquals(0, b.y, 1e-9);
    }

    @Test public void magnetSnapsToNearestEdgeGridAndTops() throws Exception {
        CraneCore.Scene s = scene(); CraneCore.Obj o = obj(s, "box", 12.9, 10, 0), c = obj(s, "box", 15.2, 14, 0), d = obj(s, "box", 10.7, 30, 0);
        // Edges within the threshold (capped at 0.5 m) meet: the nearer of C's (0.3 m) and D's (0.2 m) wins.
        CraneCore.snap(s, o, 1, true); assertEquals(12.7, o.x, 1e-9); s.objects.remove(d);
        o.x = 12.9; CraneCore.snap(s, o, 1, true); assertEquals(13.2, o.x, 1e-9); assertEquals(10, o.y, 0);
        // Within its own group it snaps to the 0.5 m grid instead, only when 0.16 m or nearer.
        o.x = 12.9; o.groupId = c.groupId = "g"; CraneCore.snap(s, o, 1, true); assertEquals(13, o.x, 1e-9);
        // From 12.7 the grid lines are 0.2 and 0.3 away, both past 0.16, so the object does not
        // move.
        o.x = 12.7; CraneCore.snap(s, o, 1, true); assertEquals(12.7, o.x, 1e-9);
        // Y edges: not within a threshold raised to 0.12 m, then in plan only; side view snaps the base to a top or the ground.
        o.groupId = ""; o.x = 20; o.y = 12.3; CraneCore.snap(s, o, 0.01, true); assertEquals(12.3, o.y, 1e-9);
        o.base = 2.3; CraneCore.snap(s, o, 1, false); assertEquals(12.3, o.y, 1e-9); assertEquals(2, o.base, 1e-9);
        o.base = .3; CraneCore.snap(s, o, 1, false); assertEquals(0, o.base, 1e-9);
        CraneCore.snap(s, o, 1, true); assertEquals(12, o.y, 1e-9);
        // With the magnet off, nothing snaps.
        s.magnet = false; o.x = 12.9; CraneCore.snap(s, o, 1, true); assertEquals(12.9, o.x, 0);
        // A payload follows the hook line instead.
        CraneCore.Obj load = obj(s, "load-2", 0, 0, 0); CraneCore.snap(s, load, 1, true); assertEquals(CraneCore.world(s, s.pose)[3][0], load.cx(), 1e-9);
    }
}
