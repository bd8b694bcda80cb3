/*
 * Drives the drawing through MainActivity on a fixed 411×891 dp screen. It switches between side,
 * plan and 3D tabs, adds objects through the picture list and editor form, selects by tap, deletes
 * by double tap, and moves objects by drag, arrow buttons and pinch. The helpers turn metre
 * positions into pixels using the camera fields of the last drawn frame. draw must therefore run
 * after any change of view, zoom or layout before at, tap or drag are used. The asserts read
 * renderedLabels, selection and scene values after each step.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.time.Duration;
import java.time.Instant;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6-9: the drawing's views, adding, editing and deleting objects, and moving them, through MainActivity. */
@RunWith(RobolectricTestRunner.class) @Config(qualifiers = "w411dp-h891dp")
public class DrawingTest {
    static View window(MainActivity app) { return app.getWindow().getDecorView(); }
    /**
     * Renders into an offscreen bitmap of the view's own size, so a frame is drawn without the
     * screen.
     */
    static void draw(MainActivity app) { DiagramView d = app.diagram; d.draw(new Canvas(Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888))); }
    /** Lets time pass, so the next touch is no second tap. */
    static void later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); }
    /** Dispatches a touch with one pointer per x,y pair. */
    static void touch(MainActivity app, int action, float... xy) {
        // Pointer ids follow the order of the x,y pairs: the first pair is id 0.
        int n = xy.length / 2; MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n]; MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) { ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1]; at[i].pressure = at[i].size = 1; }
        // Down time equals event time; an action may carry a pointer index for POINTER_DOWN or
        // POINTER_UP.
        long now = SystemClock.uptimeMillis(); MotionEvent e = MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
        // Idling afterwards runs any work the touch posted.
        app.diagram.dispatchTouchEvent(e); e.recycle(); Editor.idle();
    }
    /** Screen point of a place in metres (x and y in plan, x and height in side view), by the last drawn camera. */
    static float[] at(MainActivity app, double x, double y) { DiagramView d = app.diagram; boolean plan = d.viewMode == DiagramView.PLAN; return new float[]{(plan ? d.px : d.sx) + (float) x * (plan ? d.planScale : d.sideScale), (plan ? d.py : d.sy) - (float) y * (plan ? d.planScale : d.sideScale)}; }
    /**
     * at uses px, py and planScale in plan, and sx, sy and sideScale in side view, negating y
     * because screen y grows downward: with px 200, py 400 and planScale 10, (3, 2) maps to (230,
     * 380).
     */
    static void tap(MainActivity app, double x, double y) { float[] p = at(app, x, y); touch(app, MotionEvent.ACTION_DOWN, p); touch(app, MotionEvent.ACTION_UP, p); }
    static void drag(MainActivity app, double x, double y, double toX, double toY) {
        // later first, so the press isn't taken as the second tap of an earlier one.
        later(); float[] p = at(app, x, y), q = at(app, toX, toY); touch(app, MotionEvent.ACTION_DOWN, p);
        // Moves halfway, then to the end, then redraws so the camera fields are current for the
        // next helper.
        touch(app, MotionEvent.ACTION_MOVE, (p[0] + q[0]) / 2, (p[1] + q[1]) / 2); touch(app, MotionEvent.ACTION_MOVE, q); touch(app, MotionEvent.ACTION_UP, q); draw(app);
    }
    static void type(View form, String tag, String text) { ((EditText) Editor.find(form, tag)).setText(text); }
    /**
     * The first object with that name, or null.
     */
    static CraneCore.Obj named(MainActivity app, String name) { return app.scene.objects.stream().filter(o -> o.name.equals(name)).findFirst().orElse(null); }

    @Test public void tabsDrawSidePlanAnd3DBehindItsRight() throws Exception {
        MainActivity app = Editor.start(); draw(app);
        // The side view opens first.
        assertEquals(DiagramView.SIDE, app.diagram.viewMode); assertTrue(app.diagram.renderedLabels.contains("붐 높이 23.25m"));
        Editor.click(window(app), "평면도"); draw(app);
        assertEquals(DiagramView.PLAN, app.diagram.viewMode); assertTrue(app.diagram.renderedLabels.contains("작업반경 10.75m"));
        Editor.click(window(app), "3D 입체도"); draw(app);
        // Without GL the view draws the 3D scene itself: carrier, upper, boom and hook meshes, and no adding there.
        assertTrue(app.diagram.three); assertNull(app.diagram.surface); assertFalse(app.addButton.isEnabled());
        // containsAll checks that these four meshes are present; others may be too.
        assertTrue(app.diagram.sharedFrame.instances.stream().map(i -> i.mesh.assetName).collect(Collectors.toList()).containsAll(java.util.Arrays.asList("kato-mr130ri-carrier", "kato-mr130ri-upper", "unit-beam", "unit-hook")));
        assertTrue(app.diagram.renderedLabels.contains("작업반경 10.75m"));
        // A member plan with the simulator but not view3d opens a paid model: 3D falls back to the side view, and its tab shows the gate.
        app.rights.grantMember(new JSONObject().put("expiresAt", Instant.ofEpochMilli(System.currentTimeMillis() + 3_600_000).toString()).put("features", new JSONArray().put("simulation")), System.currentTimeMillis());
        app.modelButton.performClick(); Editor.idle(); ListView list = Editor.first(Editor.dialog().getWindow().getDecorView(), ListView.class);
        // Clicks every item whose label contains the searched text; the next asserts expect that
        // model to load.
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().contains("LTM")) shadowOf(list).performItemClick(i);
        // The model changes while the side view stays.
        Editor.settle(app); assertEquals("liebherr-ltm1070-4-2", app.scene.model.id); assertEquals(DiagramView.SIDE, app.diagram.viewMode);
        Editor.click(window(app), "3D 입체도");
        // The tab opens the gate instead of switching, so the view stays the side view.
        assertTrue(app.subscriptionDialog.isShowing()); assertEquals(DiagramView.SIDE, app.diagram.viewMode);
    }

    @Test public void addShowsPicturesThenTheEditorAddsOrRefuses() {
        MainActivity app = Editor.start(); Editor.click(window(app), "평면도");
        Editor.click(window(app), "＋ 추가"); View types = Editor.dialog().getWindow().getDecorView();
        // Index 1 of getCompoundDrawables is the top drawable, so every type's button must carry a
        // picture above its label.
        for (String name : CraneCore.NAMES) assertNotNull(name, ((BitmapDrawable) ((android.widget.Button) Editor.find(types, name)).getCompoundDrawables()[1]).getBitmap());
        Editor.click(types, "컨테이너"); AlertDialog editor = Editor.dialog(); View form = editor.getWindow().getDecorView();
        type(form, "object-name", "자재 컨테이너"); type(form, "object-group", "야적"); type(form, "object-direction", "90"); Editor.click(form, "#467ac0");
        ((CheckBox) Editor.find(form, "object-show-size")).setChecked(false); type(form, "X 위치", "20"); type(form, "Y 위치", "-6"); type(form, "object-clearance", "1.5"); type(form, "높이", "0");
        // A height of 0 is refused before anything is added.
        Editor.press(editor, AlertDialog.BUTTON_POSITIVE);
        // The refusal shows a toast, keeps the editor open and adds no object.
        assertEquals("높이: 0.1~150 범위로 입력해 주세요.", ShadowToast.getTextOfLatestToast()); assertTrue(editor.isShowing()); assertTrue(app.scene.objects.isEmpty());
        type(form, "높이", "4"); Editor.press(editor, AlertDialog.BUTTON_POSITIVE);
        assertFalse(editor.isShowing()); CraneCore.Obj o = app.scene.objects.get(0);
        assertEquals("자재 컨테이너|야적|#467ac0|false", o.name + "|" + o.groupId + "|" + o.color + "|" + o.showSize);
        // The drawing's tint turns a white picture pixel into the chosen colour itself.
        ColorMatrix tint = new ColorMatrix(); ((ColorMatrixColorFilter) ObjectColors.filter(o.color)).getColorMatrix(tint); float[] m = tint.getArray();
        // Each colour row's first three entries must sum to the chosen channel: 0x46 is 70/255 ≈
        // 0.2745, so a white pixel (1,1,1) becomes exactly #467ac0.
        for (int i = 0; i < 3; i++) assertEquals(new int[]{0x46, 0x7a, 0xc0}[i] / 255f, m[5 * i] + m[5 * i + 1] + m[5 * i + 2], 1e-6);
        // Width 6 and depth 2.5 were not typed, so they are the container's defaults.
        assertArrayEquals(new double[]{90, 4, 0, 6, 2.5, 20, -6, 1.5}, new double[]{o.rotationDeg, o.height, o.base, o.width, o.depth, o.x, o.y, o.clearance}, 1e-9);
        assertEquals("자재 컨테이너 · 편집", app.editButton.getText().toString());
        // A lifted load with weight and sling hangs on the hook line and becomes the payload.
        Editor.add(app, "2줄걸이 양중물", "object-weight", "1500", "object-sling", "40");
        CraneCore.Obj load = named(app, "2줄걸이 양중물"); double[] tip = CraneCore.world(app.scene, app.scene.pose)[3];
        // Payload 1500 plus sling 40 gives 1540.
        assertTrue(load.isPayload()); assertEquals(tip[0], load.cx(), 1e-9); assertEquals(1540, app.scene.payload + app.scene.sling, 1e-9);
        // 1500 kg is shown with its ton value 1.5.
        assertTrue(app.capacityReadout.getText().toString().endsWith("인양물 1500kg(1.5ton)"));
    }

    @Test public void tapSelectsForEditingAndDoubleTapDeletes() {
        MainActivity app = Editor.start(); Editor.click(window(app), "평면도");
        Editor.add(app, "정육면체 박스", "X 위치", "10", "Y 위치", "8"); CraneCore.Obj box = app.scene.objects.get(0);
        // A tap on empty ground clears the selection and hides the edit button.
        draw(app); later(); tap(app, 0, -8); assertNull(app.diagram.selected); assertEquals(View.GONE, app.editButton.getVisibility());
        // One metre right of the box's x lies on the box; later() keeps the two taps apart.
        later(); tap(app, 11, 8);
        assertSame(box, app.diagram.selected); assertEquals("정육면체 박스 · 편집", app.editButton.getText().toString());
        app.editButton.performClick(); Editor.idle(); AlertDialog editor = Editor.dialog();
        type(editor.getWindow().getDecorView(), "object-name", "박스 A"); type(editor.getWindow().getDecorView(), "높이", "3"); Editor.press(editor, AlertDialog.BUTTON_POSITIVE);
        // The label shows the new name and the size with the new height 3.
        draw(app); assertTrue(app.diagram.renderedLabels.contains("박스 A\n3×2×2m")); assertEquals("박스 A · 편집", app.editButton.getText().toString());
        // In 3D a tap picks the box from the drawn scene; a second tap opens its editor, whose 삭제 removes it.
        Editor.click(window(app), "3D 입체도"); draw(app); later();
        // The pixel of the box's top centre comes from the 3D frame; the selection is cleared so
        // the first tap must select again.
        double[] p = app.diagram.sharedFrame.pixel(new double[]{box.cx(), box.y, box.top()}); app.diagram.selected = null;
        // Two taps with no later() between them count as a double tap.
        for (int i = 0; i < 2; i++) { touch(app, MotionEvent.ACTION_DOWN, (float) p[0], (float) p[1]); touch(app, MotionEvent.ACTION_UP, (float) p[0], (float) p[1]); }
        assertSame(box, app.diagram.selected); editor = Editor.dialog(); assertTrue(editor.isShowing());
        // The neutral button is 삭제.
        Editor.press(editor, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(app.scene.objects.isEmpty()); assertEquals(View.GONE, app.editButton.getVisibility());
    }

    @Test public void dragPinchAndArrowsMoveObjectsGroupsAndBoom() {
        MainActivity app = Editor.start(); Editor.click(window(app), "평면도");
        Editor.add(app, "정육면체 박스", "object-name", "A", "object-group", "G", "X 위치", "10", "Y 위치", "10");
        Editor.add(app, "정육면체 박스", "object-name", "B", "object-group", "G", "X 위치", "14", "Y 위치", "10");
        Editor.add(app, "정육면체 박스", "object-name", "C", "X 위치", "15.2", "Y 위치", "14");
        Editor.add(app, "정육면체 박스", "object-name", "D", "X 위치", "4", "Y 위치", "0");
        CraneCore.Obj a = named(app, "A"), b = named(app, "B"), c = named(app, "C"), d = named(app, "D"); draw(app);
        // A dragged 2.9 m right ends 0.3 m short of C's edge: 자석 이동 snaps it there, and B of its group moves along.
        drag(app, 11, 10, 13.9, 10); assertEquals(13.2, a.x, 1e-6); assertEquals(17.2, b.x, 1e-6); assertEquals(15.2, c.x, 0);
        // With the magnet off, the next drag is not snapped.
        Editor.click(window(app), "drawing-magnet"); assertFalse(app.scene.magnet);
        // A 2.3 m drag moves A and B from y 10 to 12.3 and leaves x as it was.
        drag(app, 14.2, 10, 14.2, 12.3); assertEquals(12.3, a.y, 1e-4); assertEquals(12.3, b.y, 1e-4); assertEquals(13.2, a.x, 1e-6);
        Editor.click(window(app), "spatial-x+"); Editor.click(window(app), "spatial-rotate-left");
        // x+ moves A from 13.2 to 13.7 and rotate-left turns it 5°; B turns with its group, C
        // doesn't.
        assertEquals(13.7, a.x, 1e-6); assertEquals(5, a.rotationDeg, 0); assertEquals(5, b.rotationDeg, 0); assertEquals(0, c.rotationDeg, 0);
        // D steps toward the carrier: the second step stops at its side, the third is refused with a message.
        later(); tap(app, 5, 0); assertSame(d, app.diagram.selected);
        // Two steps from 4 reach 3.094, stopping at the carrier's side with no toast.
        Editor.click(window(app), "spatial-x-"); Editor.click(window(app), "spatial-x-"); assertEquals(3.094, d.x, 1e-3); assertNull(ShadowToast.getTextOfLatestToast());
        // The third step is refused with a toast and D stays where it is.
        Editor.click(window(app), "spatial-x-"); assertEquals("크레인 또는 배치 범위와 겹칩니다.", ShadowToast.getTextOfLatestToast()); assertEquals(3.094, d.x, 1e-3);
        // Two fingers spreading zoom the plan.
        double scale = app.diagram.planCamera.scale; later(); touch(app, MotionEvent.ACTION_DOWN, 150, 300);
        // POINTER_DOWN with index 1 adds the second finger, 100 px to the right.
        touch(app, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 150, 300, 250, 300);
        // The fingers spread from 100 px apart to 300 px apart.
        for (int i = 1; i <= 5; i++) touch(app, MotionEvent.ACTION_MOVE, 150 - 20 * i, 300, 250 + 20 * i, 300);
        touch(app, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 300, 350, 300); touch(app, MotionEvent.ACTION_UP, 50, 300);
        // The spread tripled, so the zoom must exceed 1.5 times the starting scale.
        assertTrue(app.diagram.planCamera.scale > scale * 1.5);
        // The boom, tapped near its tip, swings in plan and rises in side view.
        draw(app); later(); tap(app, 10, 0); assertTrue(app.diagram.boomSelected);
        Editor.click(window(app), "spatial-swing-left"); Editor.click(window(app), "측면도"); Editor.click(window(app), "spatial-boom-up");
        // The readout is also the assert message, so a failure shows it.
        assertTrue(app.metric.getText().toString(), app.metric.getText().toString().startsWith("붐 각도 65° · 회전 359°"));
    }
}
