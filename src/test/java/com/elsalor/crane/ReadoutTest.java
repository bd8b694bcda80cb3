/*
 * Drives MainActivity under Robolectric through the Editor helpers and checks the exact text the
 * lift readouts show. Each test starts a fresh activity with Editor.start, places objects or opens
 * menus, and calls Editor.idle after every click or selection. That way the posted updates have
 * run before the metric, capacityReadout and result views, or the loadGauge content description,
 * are read. The capacity test also waits with Editor.await for the model switch and then reads the
 * saved project file. The menu test reads the SharedPreferences the arrow-key dialog writes, so
 * the tests check both the screen and what persists.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10-12: lift check readouts, capacity options and the ⋯ menu settings. */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {
    /**
     * Root view in which Editor.find looks up controls by name, such as capacity-mode and
     * allow-capacity-exceed; the activity must already be started.
     */
    static View window(MainActivity app) { return app.getWindow().getDecorView(); }
    static String text(View v) { return ((TextView) v).getText().toString(); }

    @Test public void liftCheckReadsTheLiftAndItsDetail() {
        MainActivity app = Editor.start();
        Editor.add(app, "건물", "높이", "5", "X 위치", "5", "세로 폭", "20");
        // Payload 2000 kg and sling 50 kg plus the fixed 130 kg hook give the 2180 kg total, and
        // 2180 ÷ 2300 × 100 = 94.78% of the 2300 kg rating shown in the gauge.
        Editor.add(app, "2줄걸이 양중물", "object-weight", "2000", "object-sling", "50");
        assertEquals("붐 각도 60° · 회전 0°\n작업반경 10.75m · 붐 높이 23.25m\n건물·장애물 경계부터 거리 5.75m", text(app.metric));
        assertEquals("정격하중 2300kg(2.3ton)\n권상줄 2줄 · G5 기준 가정\n인양물 2000kg(2.0ton)", text(app.capacityReadout));
        assertEquals("제원표 참고상 적합", text(app.result));
        assertTrue(app.loadGauge.getContentDescription().toString().startsWith("하중 사용률 94.78% · 총중량 2180kg(2.2ton) · 후크 130kg(0.1ton) · 줄걸이 50kg"));
        ((View) app.metric.getParent().getParent()).performClick(); Editor.idle();
        AlertDialog d = Editor.dialog();
        Editor.find(d.getWindow().getDecorView(), "현재 수치·참고 안내");
        String detail = text(d.findViewById(android.R.id.message));
        // Each expected fragment is also the assertion message, so a failure names the missing
        // detail line.
        for (String s : new String[]{"건물·장애물 경계부터 거리 5.75m\n제원표 참고상 적합", "5개 허용 각도 · 60°~80°", "정격총하중 2300kg(2.3ton)\n고정 후크 130kg(0.1ton)", "총중량 2180kg(2.2ton)"})
            assertTrue(s, detail.contains(s));
    }

    @Test public void capacityOptionsChangeTheAppliedChart() throws Exception {
        MainActivity app = Editor.start();
        // Grants play rights until one hour (3,600,000 ms) from now, with now as the second
        // argument, before the model picker is opened.
        app.rights.grantPlay(System.currentTimeMillis() + 3_600_000, System.currentTimeMillis());
        app.modelButton.performClick(); Editor.idle();
        View picker = Editor.dialog().getWindow().getDecorView();
        // Typing the filter before reading the adapter makes row 1 the TADANO GR-1000N G4 entry
        // that is then clicked.
        Editor.first(picker, EditText.class).setText("타다노");
        ListView models = Editor.first(picker, ListView.class);
        assertEquals("100ton · 51m · TADANO GR-1000N G4", models.getAdapter().getItem(1));
        // The model change finishes after the click returns, so the test polls until the scene
        // holds the new model id and settles the activity before looking for the capacity-mode
        // spinner.
        shadowOf(models).performItemClick(1); Editor.await(() -> app.scene.model.id.equals("tadano-gr1000n-g4")); Editor.settle(app);
        Spinner mode = Editor.find(window(app), "capacity-mode");
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals("Smart Chart 1 · 전방", mode.getAdapter().getItem(1));
        // Row 1 is Smart Chart 1 front; its 10800 kg rating and its spread, counterweight and ±10°
        // sector text appear only after idling.
        mode.setSelection(1); Editor.idle();
        assertTrue(text(app.capacityReadout).startsWith("정격하중 10800kg"));
        assertTrue(text(app.result).endsWith("적용 제원: Smart Chart 1(전방)\n앞·뒤 최대 8.4m 전개 · CW 4t · 차량 전방 좌우 10°"));
        mode.setSelection(2); Editor.idle();
        // With mode 2, the 2° heavy-load setting of Smart Chart 1, a 9000 kg payload still rates
        // as fitting.
        Editor.add(app, "2줄걸이 양중물", "object-weight", "9000");
        assertEquals("제원표 참고상 적합\n적용 제원: Smart Chart 1(전방 2° · 중하중 장치)\n앞·뒤 최대 8.4m 전개 · CW 4t · 차량 전방 좌우 2°", text(app.result));
        CheckBox exceed = Editor.find(window(app), "allow-capacity-exceed");
        // Allowing the excess and returning to the standard chart keeps the boom at 60° and
        // reports a 1950 kg excess; clearing the box again moves the pose to 65°, where the
        // standard chart fits.
        exceed.performClick(); mode.setSelection(0); Editor.idle();
        assertEquals(60, app.scene.pose.angle, 0);
        assertEquals("제원표 수치상 중량 부족\n적용 제원: 표준 전주\n초과 중량 1950kg(2.0ton)", text(app.result));
        exceed.performClick(); Editor.idle();
        assertEquals(65, app.scene.pose.angle, 0);
        assertEquals("제원표 참고상 적합\n적용 제원: 표준 전주", text(app.result));
        ((CheckBox) Editor.find(window(app), "drawing-labels")).performClick(); Editor.idle();
        // Clearing drawing labels leads to a save, so last-project.json must now hold labels false
        // together with the standard mode and the cleared exceed flag set earlier.
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "last-project.json").toPath()), "UTF-8");
        assertTrue(saved.contains("\"labels\":false") && saved.contains("\"capacityMode\":\"standard\"") && saved.contains("\"allowCapacityExceed\":false"));
    }

    @Test public void menuSettingsApply() {
        MainActivity app = Editor.start();
        Editor.add(app, "2줄걸이 양중물", "object-weight", "2000");
        // A name of one space is refused with the 1–60 character toast.
        AlertDialog d = Editor.menu(app, "작업 이름"); Editor.first(d.getWindow().getDecorView(), EditText.class).setText(" ");
        Editor.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("이름은 1~60자로 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        String sixty = "가".repeat(60);
        // The 61-character name is refused and the padded one is trimmed to exactly sixty
        // characters, so the title ends as sixty.
        for (String name : new String[]{sixty + "가", " " + sixty + " "}) { d = Editor.menu(app, "작업 이름"); Editor.first(d.getWindow().getDecorView(), EditText.class).setText(name); Editor.press(d, AlertDialog.BUTTON_POSITIVE); }
        assertEquals(sixty, app.scene.title);
        // Yards divide metres by 0.9144: 10.75 m gives 11.76 yd and 23.25 m gives 25.43 yd; no
        // building is placed here, so no distance line follows.
        Editor.menu(app, "길이 단위: 미터 → 야드");
        assertEquals("붐 각도 60° · 회전 0°\n작업반경 11.76yd · 붐 높이 25.43yd", text(app.metric));
        Editor.menu(app, "길이 단위: 야드 → 미터");
        assertTrue(text(app.metric).endsWith("작업반경 10.75m · 붐 높이 23.25m"));
        assertEquals(View.VISIBLE, app.spatialControls.getVisibility());
        d = Editor.menu(app, "방향키 설정"); View box = d.getWindow().getDecorView();
        // Two presses of + show 120% within the 50–150% range; after OK, the first child of
        // spatialControls has a text size of 12 sp.
        Editor.click(box, "+"); Editor.click(box, "+");
        assertEquals("방향키 크기 120% (50–150%)", text(Editor.find(box, "controls-percent")));
        Editor.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(12f * app.getResources().getDisplayMetrics().scaledDensity, ((TextView) app.spatialControls.getChildAt(0)).getTextSize(), 0.01);
        d = Editor.menu(app, "방향키 설정"); ((CheckBox) Editor.find(d.getWindow().getDecorView(), "controls-enabled")).setChecked(false);
        Editor.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, app.spatialControls.getVisibility());
        // Both the 120% size and the disabled flag are stored in the drawing-controls preferences,
        // not only applied to the view.
        assertTrue(app.getSharedPreferences("drawing-controls", 0).getInt("percent", 0) == 120 && !app.getSharedPreferences("drawing-controls", 0).getBoolean("enabled", true));
        // No sling is entered here, so the total is 2000 + 130 = 2130 kg. The safety factor is
        // 2300 ÷ 2130 × 100 = 107.98% and the margin is (2300 − 2130) ÷ 2300 × 100 = 7.39%.
        String[] modes = {"안전율 · 정격하중 ÷ 실제 하중 × 100", "하중 여유율 · (정격하중 − 실제 하중) ÷ 정격하중 × 100"}, shown = {"안전율 107.98%", "하중 여유율 7.39%"};
        for (int i = 0; i < 2; i++) {
            d = Editor.menu(app, "하중 비율 표시 기준"); Editor.choose(d, modes[i]); Editor.press(d, AlertDialog.BUTTON_POSITIVE);
            assertTrue(app.loadGauge.getContentDescription().toString().startsWith(shown[i] + " · 총중량 2130kg"));
        }
    }
}
