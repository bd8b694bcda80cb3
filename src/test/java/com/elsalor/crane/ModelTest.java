/*
 * Tests model choice on a started editor. search opens the model sheet, filters it and reads its
 * rows. pick then clicks a row, and grant gives play access so gated choices go through. The tests
 * check the subscription gate, the boom and jib pickers, the manual model editor and its range
 * checks, and the readouts after each change. They also check CatalogStore loading and caching,
 * and the Model parser's rule on directional ratings.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {
    /** Opens the model list from the model button, types query and returns the labels shown. */
    static List<String> search(MainActivity app, String query) {
        // Each call opens a fresh sheet, which then is the latest dialog.
        app.modelButton.performClick(); Editor.idle();
        View sheet = Editor.dialog().getWindow().getDecorView();
        Editor.first(sheet, EditText.class).setText(query); Editor.idle();
        ListView list = Editor.first(sheet, ListView.class); List<String> labels = new ArrayList<>();
        // The manual-choice row stays at index 0 whatever the query is.
        for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(String.valueOf(list.getAdapter().getItem(i)));
        return labels;
    }
    static void pick(MainActivity app, String query, int row) {
        // Row 0 is the manual choice and row 1 is the first match.
        search(app, query); shadowOf(Editor.first(Editor.dialog().getWindow().getDecorView(), ListView.class)).performItemClick(row); Editor.settle(app);
    }
    /**
     * Grants access through app.rights, with times taken from the current clock.
     */
    static void grant(MainActivity app) { app.rights.grantPlay(System.currentTimeMillis() + 3_600_000, System.currentTimeMillis()); }
    static String text(TextView v) { return v.getText().toString(); }

    @Test public void modelListSearchesAndLoadsEachCatalogModelBehindTheGate() {
        MainActivity app = Editor.start();
        assertEquals(List.of("직접 선택", "13ton · 23.5m · KATO MR-130Ri", "19.5ton · 27m · RGT-195", "25ton · 30.5m · KATO SR-250Ri V8",
                "70ton · 50m · LIEBHERR LTM 1070-4.2", "100ton · 51m · TADANO GR-1000N G4"), search(app, ""));
        // The Korean query matches models whose labels are in Latin letters, so the search matches
        // more than the label text.
        assertEquals(List.of("직접 선택", "13ton · 23.5m · KATO MR-130Ri", "25ton · 30.5m · KATO SR-250Ri V8"), search(app, "카토"));
        assertEquals(List.of("직접 선택", "70ton · 50m · LIEBHERR LTM 1070-4.2"), search(app, "립헬"));
        // "25 톤", with a space and the Korean word for ton, matches the "25ton" label.
        assertEquals(List.of("직접 선택", "25ton · 30.5m · KATO SR-250Ri V8"), search(app, "25 톤"));
        pick(app, "타다노", 1);
        // Picking a gated model without access shows the subscription dialog and keeps the free
        // model.
        assertTrue(app.subscriptionDialog.isShowing());
        assertEquals(MainActivity.FREE_MODEL, app.scene.model.id);
        app.subscriptionDialog.dismiss(); grant(app);
        // Each row holds the query, the expected model id, the boom picker's items and the jib
        // picker's items, joined with "|".
        String[][] models = {{"타다노", "tadano-gr1000n-g4", "원붐 12.8m|원붐 51m", "보조 붐 없음"}, {"립헬", "liebherr-ltm1070-4-2", "원붐 11.5m|원붐 50m", "보조 붐 없음"},
                {"rgt", "rgt-195", "원붐 8.5m|원붐 27m", "보조 붐 없음"}, {"sr-250", "kato-sr250ri-v8", "원붐 9.35m|원붐 30.5m", "보조 붐 없음"},
                {"130", "kato-mr130ri", "원붐 5.5m|원붐 14.7m|원붐 23.5m", "보조 붐 없음|7.1m · 꺾임 15°"}};
        for (String[] m : models) {
            pick(app, m[0], 1);
            assertEquals(m[1], app.scene.model.id);
            // The button text ends with the model name minus its trailing tonnage, such as " ·
            // 13ton".
            assertTrue(text(app.modelButton).endsWith(app.scene.model.name.replaceAll(" · [0-9.]+ton$", "")));
            assertEquals(m[2], items(app.boomPicker)); assertEquals(m[3], items(app.auxPicker));
            assertTrue(text(app.metric).startsWith("붐 각도 60° · 회전 0°\n작업반경 "));
            assertTrue(text(app.capacityReadout).startsWith("정격하중 "));
            assertTrue(text(app.result).startsWith("인양물 중량 입력 필요"));
        }
    }
    /**
     * Joins a spinner's labels with "|" so they can be compared as one string.
     */
    static String items(Spinner s) { List<String> l = new ArrayList<>(); for (int i = 0; i < s.getAdapter().getCount(); i++) l.add(String.valueOf(s.getAdapter().getItem(i))); return String.join("|", l); }

    @Test public void manualModelChecksRangesAndBuildsEachTypeBehindTheGate() {
        MainActivity app = Editor.start();
        pick(app, "", 0);
        assertTrue(app.subscriptionDialog.isShowing());
        app.subscriptionDialog.dismiss(); grant(app);
        // Each run holds the type spinner's position, its label, the model type and the visual id
        // that type maps to.
        String[][] runs = {{"0", "AT", "at", "liebherr-ltm1070-4-2"}, {"1", "RT", "rt", "kato-sr250ri-v8"}, {"2", "트럭식", "truck", "rgt-195"}};
        for (String[] run : runs) {
            // The first run opens the manual editor from row 0. Later runs reopen it through the
            // manual jib button.
            if (run[0].equals("0")) pick(app, "", 0); else { app.manualAuxButton.performClick(); Editor.idle(); }
            AlertDialog dialog = Editor.dialog(); View sheet = dialog.getWindow().getDecorView();
            Spinner type = Editor.find(sheet, "manual-type"); type.setSelection(Integer.parseInt(run[0]));
            EditText boom = Editor.find(sheet, "manual-boom"), aux = Editor.find(sheet, "manual-aux"), offset = Editor.find(sheet, "manual-offset");
            if (run[0].equals("0")) {
                // 200.5 m is above the 200 m boom limit, so the dialog stays open and shows the
                // range message.
                boom.setText("200.5"); Editor.press(dialog, AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
                assertTrue(dialog.isShowing());
                assertNotNull(Editor.find(sheet, "입력 범위를 확인해 주세요.\n원붐 1m~200m · 보조 붐 0m~100m · 0~90°"));
            }
            boom.setText("42.5"); aux.setText("12"); offset.setText("90");
            Editor.press(dialog, AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
            assertFalse(dialog.isShowing());
            assertEquals("manual|" + run[2] + "|" + run[3], app.scene.model.id + "|" + app.scene.model.type + "|" + app.scene.model.visualId);
            assertEquals("직접 선택 · " + run[1] + " 임의 모델", text(app.modelButton));
            assertEquals("원붐 42.5m · 수정", text(app.manualBoomButton));
            assertEquals("보조 12m / 90°", text(app.manualAuxButton));
            // A manual model hides the catalog boom picker.
            assertEquals(View.GONE, app.boomPicker.getVisibility());
            assertTrue(text(app.capacityReadout).startsWith("임의 모델 · 하중 검증 없음"));
        }
    }

    @Test public void boomAndJibPickersGoToThePoseNearestSixty() {
        MainActivity app = Editor.start();
        // Item 1 is the 7.1 m jib. The pose is set to 60°.
        app.auxPicker.setSelection(1); Editor.settle(app);
        assertEquals("jib-7.1-15", app.scene.aux.id);
        assertTrue(text(app.metric).startsWith("붐 각도 60°"));
        assertTrue(text(app.capacityReadout).startsWith("정격하중 1050kg"));
        // The shortest boom has no jib, so the jib becomes none, and 50° is the angle the pose
        // lands on.
        app.boomPicker.setSelection(0); Editor.settle(app);
        assertEquals("b5.5|none", app.scene.boom.id + "|" + app.scene.aux.id);
        assertTrue(text(app.metric).startsWith("붐 각도 50°"));
        assertTrue(text(app.capacityReadout).startsWith("정격하중 12600kg"));
    }

    static JSONObject asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("catalog/" + name + ".json")) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
    }
    @Test public void catalogStoreRules() throws Exception {
        Context c = RuntimeEnvironment.getApplication(); CatalogStore store = new CatalogStore(c);
        // The index file and an unknown id both get the same refusal.
        for (String id : new String[]{"index", "nothing"}) try { store.load(id); fail(id); } catch (IllegalArgumentException e) { assertEquals("등록된 모델을 선택해 주세요.", e.getMessage()); }
        CraneCore.Model a = store.load("kato-mr130ri"), b = store.load("rgt-195");
        store.load("kato-sr250ri-v8");
        assertSame(a, store.load("kato-mr130ri"));
        store.load("tadano-gr1000n-g4");
        assertSame(b, store.load("rgt-195"));
        // Cache trace: a survives the third load and a repeat hit, but after a fourth distinct
        // model it is loaded again, while b, loaded after it, is still cached. Eviction here
        // follows load order, not last use.
        assertNotSame(a, store.load("kato-mr130ri"));
        assertEquals("liebherr-ltm1070-4-2", store.manual("at", 30, 0, 0).visualId);
        assertEquals("kato-sr250ri-v8", store.manual("rt", 30, 0, 0).visualId);
        assertEquals("rgt-195", store.manual("truck", 30, 0, 0).visualId);
        // Any type other than at, rt and truck is refused.
        try { store.manual("crawler", 30, 0, 0); fail(); } catch (IllegalArgumentException e) { assertEquals("장비 형식을 확인해 주세요.", e.getMessage()); }
    }

    @Test public void frontChartModelNeedsEverySpecialRating() throws Exception {
        // The untouched asset parses without error.
        new CraneCore.Model(asset("tadano-gr1000n-g4"));
        for (String key : new String[]{"special", "heavy"}) {
            JSONObject json = asset("tadano-gr1000n-g4");
            // Removes one rating from the fourth pose of the second boom's first jib.
            json.getJSONArray("booms").getJSONObject(1).getJSONArray("jibs").getJSONObject(0).getJSONArray("poses").getJSONObject(3).remove(key);
            try { new CraneCore.Model(json); fail(key); } catch (org.json.JSONException e) { assertEquals("Incomplete directional catalog", e.getMessage()); }
            json.put("id", "other");
            // With the id changed, the copy missing heavy builds, so the heavy check depends on
            // the model id. The copy missing special is not checked again.
            if (key.equals("heavy")) assertNotNull(new CraneCore.Model(json));
        }
    }
}
