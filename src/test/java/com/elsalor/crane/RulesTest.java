/*
 * Checks the rule functions behind the readouts without the editor UI: CraneCore.evaluate over
 * scenes built from catalog models and from poses parsed from JSON, the LoadMetric ratio formulas
 * and stored mode, and LengthUnits formatting and yard input. The evaluate test clears one failing
 * condition at a time on the same scene, so the order of its asserts records which status outranks
 * which. That order runs: placement space, building interference, approach limit, work direction,
 * direction and radius chart, payload input, weight shortfall, held value, then fit.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under jobs 10-12: evaluate's status order, load metric modes, length units. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static Context context() { return RuntimeEnvironment.getApplication(); }
    /**
     * Loads the named model through CatalogStore and selects it on a new scene; after select the
     * scene already has a pose, which the truck crane test uses as it is.
     */
    static CraneCore.Scene scene(String model) throws Exception { CraneCore.Scene s = new CraneCore.Scene(); s.select(new CatalogStore(context()).load(model)); return s; }
    /** A 60° rating of 2300 kg with a 130 kg hook, changed by the given flags. */
    static CraneCore.Pose pose(String flags) throws Exception {
        // The flags are spliced inside the object literal, so each must begin with a comma;
        // org.json accepts the unquoted keys and the single-quoted id.
        return new CraneCore.Pose(new JSONObject("{id:'t',angle:60,gross:2300,limit:2300,hook:130,fits:true" + flags + "}"));
    }
    static CraneCore.Obj obj(String type, double x, double y, double width, double depth, double height) {
        // Position and size are set after construction and base is forced to 0, so every test
        // object stands on the ground.
        CraneCore.Obj o = new CraneCore.Obj(type, 0, 0); o.x = x; o.y = y; o.width = width; o.depth = depth; o.height = height; o.base = 0; return o;
    }
    static String status(CraneCore.Scene s) { return CraneCore.evaluate(s, s.pose).status; }

    @Test public void evaluateReportsTheFirstFailingCheck() throws Exception {
        CraneCore.Scene s = scene("kato-mr130ri");
        // The boom swings to +Y: a 30 m payload cannot hang under the 23.25 m tip, and a 20 m
        // building stands across the boom; the chart is rear-only, not comparable, no payload.
        s.bearing = 90; s.pose = pose(",rearOnly:true");
        // The load is 2 × 2 m at the origin and 30 m tall; the building is 2 × 2 m at (−1, 6) and
        // 20 m tall.
        CraneCore.Obj load = obj("load-2", 0, 0, 2, 2, 30), building = obj("building", -1, 6, 2, 2, 20);
        s.objects.add(load); s.objects.add(building);
        assertEquals("양중·인양물 배치 공간 부족 · 붐 또는 배치 변경", status(s));
        load.height = 2;
        assertEquals("건물·장애물 간섭 · 각도 또는 배치 변경", status(s));
        // Lowered to 10 m the building misses the boom, but not its 2 m approach limit.
        building.height = 10; building.clearance = 2;
        assertEquals("붐 접근 한도 침범 · 각도 또는 배치 변경", status(s));
        building.clearance = 0;
        // With no clearance left, nothing physical fails, so the rear-only chart at bearing 90 is
        // what stops the check.
        assertEquals("작업 방향 원본 조건 확인 필요", status(s));
        s.bearing = 360; s.objects.remove(building);
        // At bearing 360 with the building removed, the rear-only pose still lacks a chart value
        // it can compare.
        assertEquals("해당 방향·반경 제원 확인 필요", status(s));
        // Adding a net value lets the chart stand, so the missing payload becomes the first
        // failure.
        s.pose = pose(",rearOnly:true,net:2170");
        assertEquals("인양물 중량 입력 필요", status(s));
        // 2000 kg + 200 kg sling + 130 kg hook exceeds 2300 kg, which outranks a held value.
        s.pose = pose(",held:true"); s.payload = 2000; s.sling = 200;
        CraneCore.Result r = CraneCore.evaluate(s, s.pose);
        // The excess is 2000 + 200 + 130 − 2300 = 30 kg.
        assertEquals("제원표 수치상 중량 부족", r.status); assertEquals(30, r.excessKg, 1e-9);
        // With the sling weight unknown, the shortfall is no longer reported and the held flag
        // decides the status.
        s.sling = Double.NaN;
        assertEquals("마지막 기재값 유지 · 정격용량 미확인", status(s));
        // The sling is still NaN here, yet a numeric pose reports a fit.
        s.pose = pose(",numeric:true"); r = CraneCore.evaluate(s, s.pose);
        assertTrue(r.fit); assertEquals("제원표 참고상 적합", r.status);
    }

    @Test public void frontRatingsOfTheTruckCraneShowInTheReview() throws Exception {
        CraneCore.Scene s = scene("rgt-195"); s.payload = 1000;
        // Bearing 220° still takes the front limit and 221° the rear-side limit, which puts the
        // edge of the ±40° front sector between them.
        s.bearing = 220; CraneCore.Result r = CraneCore.evaluate(s, s.pose);
        assertEquals(s.pose.front.limit, r.limit, 0);
        assertTrue(CraneCore.reviewText(s, r).endsWith("적용 제원: 전방 · 전방 ±40° 사용자 기준"));
        s.bearing = 221; r = CraneCore.evaluate(s, s.pose);
        assertEquals(s.pose.limit, r.limit, 0);
        assertTrue(CraneCore.reviewText(s, r).endsWith("적용 제원: 후측방 · 전방 ±40° 사용자 기준"));
    }

    @Test public void loadMetricModes() throws Exception {
        // Utilisation is 8 ÷ 10 × 100 = 80, the factor is 10 ÷ 8 × 100 = 125, and the margin is
        // (10 − 12) ÷ 10 × 100 = −20, so an overload gives a negative margin rather than an error.
        assertEquals(80, LoadMetric.percent(8, 10, "utilization"), 1e-9);
        assertEquals(125, LoadMetric.percent(8, 10, "factor"), 1e-9);
        assertEquals(-20, LoadMetric.percent(12, 10, "margin"), 1e-9);
        // A zero actual load in factor mode, a zero rating in margin mode and a negative load in
        // utilisation mode each give NaN.
        assertTrue(Double.isNaN(LoadMetric.percent(0, 10, "factor")) && Double.isNaN(LoadMetric.percent(8, 0, "margin")) && Double.isNaN(LoadMetric.percent(-1, 10, "utilization")));
        LoadMetric.save(context(), "factor"); assertEquals("factor", LoadMetric.mode(context()));
        // An unknown stored mode reads back as utilization.
        LoadMetric.save(context(), "percent"); assertEquals("utilization", LoadMetric.mode(context()));
        // 2000 + 170 + 130 hook = 2300 kg, exactly the rating, so the factor is 100% and the
        // margin is 0%.
        CraneCore.Scene s = scene("kato-mr130ri"); s.pose = pose(",numeric:true"); s.payload = 2000; s.sling = 170;
        CraneCore.Result r = CraneCore.evaluate(s, s.pose);
        assertEquals("안전율 100%", LoadMetric.text(s, r, "factor"));
        assertEquals("제원표 참고상 적합 (하중 여유율 0%)", LoadMetric.review(s, r, "margin"));
        // Without the numeric flag the ratio cannot be computed, yet the total text still shows
        // 2300 kg.
        s.pose = pose(""); r = CraneCore.evaluate(s, s.pose);
        assertEquals("하중 사용률 산정 불가", LoadMetric.text(s, r, "utilization"));
        assertEquals("총중량 2300kg(2.3ton)", LoadMetric.totalText(s, r));
    }

    @Test public void lengthUnits() throws Exception {
        CraneCore.Scene s = new CraneCore.Scene();
        CraneCore.Obj o = obj("box", 0, 0, 3, 2, 1);
        // Metres print with at most two decimals; 9.144 m is exactly 10 yd.
        assertEquals("9.14m", LengthUnits.length(s, 9.144));
        assertEquals("원붐 23.5m", LengthUnits.catalogLabel(s, "원붐 23.5m"));
        s.yards = true;
        assertEquals("10yd", LengthUnits.length(s, 9.144));
        // Each side of the 3 × 2 × 1 m box is divided by 0.9144, so for example 1 m gives 1.09 yd.
        assertEquals("1.09×2.19×3.28yd", LengthUnits.dimensions(s, o));
        // 0.83612736 m² is 0.9144², so it prints as 1 yd².
        assertEquals("1yd²", LengthUnits.area(s, 0.83612736));
        // In catalog labels only metre lengths are converted, with or without a space before m: 10
        // m gives 10.94 yd and 5.4 m gives 5.91 yd, while the mm and m² values stay as written.
        assertEquals("원붐 10.94yd · 7.1mm · 2m² · 5.91yd", LengthUnits.catalogLabel(s, "원붐 10m · 7.1mm · 2m² · 5.4 m"));
        // With the true flag the field shows 1 m in yards to six decimals (1 ÷ 0.9144 = 1.093613),
        // yet metres returns exactly 1 before any edit, not 1.093613 × 0.9144.
        LengthUnits.Input in = new LengthUnits.Input(context(), true, 1);
        assertEquals("1.093613", in.getText().toString());
        assertEquals(1, in.metres(false), 0);
        // Ten typed yards give 10 × 0.9144 = 9.144 m.
        in.setText("10"); assertEquals(9.144, in.metres(false), 1e-12);
        // Blank text gives NaN only when metres is told to allow a blank; with false, the same
        // text throws NumberFormatException.
        in.setText(" "); assertTrue(Double.isNaN(in.metres(true)));
        assertThrows(NumberFormatException.class, () -> in.metres(false));
    }
}
