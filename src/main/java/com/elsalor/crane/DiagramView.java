/*
 * Renders a crane lift scene and turns touch gestures into edits of that scene, as either a 2D
 * side or plan drawing or a 3D view built by SharedScene. Each 2D draw fits a PlotCamera to the
 * plot and caches the screen origin and scale (sx/sy/sideScale or px/py/planScale); objectRect,
 * hit testing and drags then reuse those cached values, so touch handling relies on the most
 * recent draw. The 3D draw stores its SharedScene in sharedFrame, and taps later pick objects from
 * that same frame. Touch handling moves objects, the bearing or the pose, pans or orbits the
 * camera, or opens an editor on double tap. After each change it calls the Listener and
 * invalidates the view.
 */
package com.elsalor.crane;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DiagramView extends View {
    /**
     * changed(pose) receives true only when the finished gesture was an object or boom drag
     * (dragKind 1 or 2), and false for pinch ends and intermediate moves. edit(object) fires on a
     * double tap.
     */
    interface Listener { void changed(boolean pose); void edit(CraneCore.Obj object); }
    /**
     * SIDE and PLAN also double as the values of mode and as the switch in camera(). SPATIAL only
     * sets three.
     */
    static final int SIDE = 0, PLAN = 1, SPATIAL = 2;
    static final int INK = Color.rgb(25, 60, 66), TEAL = Color.rgb(42, 124, 137), GOLD = Color.rgb(228, 174, 53), GRID = Color.rgb(222, 232, 233);

    final CraneCore.Scene scene;
    final Listener listener;
    /**
     * The last 3D frame drawn; ACTION_UP uses it for picking and holdSpatialView copies its fit
     * bounds.
     */
    SharedScene sharedFrame;
    int viewMode = SIDE;
    boolean three;
    double yaw = -42, pitch = 28;
    /**
     * dragKind codes set on ACTION_DOWN: 0 none, 1 object drag, 2 boom drag, 3 3D orbit, 4 2D
     * camera pan.
     */
    boolean dragging; int mode, dragKind;
    CraneCore.Obj selected;
    long lastTap;
    CraneCore.Obj tapped;
    /**
     * Screen position of world origin (0,0) in the side view, cached by draw2D for objectRect and
     * touch mapping.
     */
    float sx, sy;
    /**
     * Screen position of world origin in the plan view, cached the same way.
     */
    float px, py;
    /**
     * Pixels per metre of the last side and plan draws; a drag divides screen deltas by these to
     * get metres.
     */
    float sideScale, planScale;
    final RectF side = new RectF(), plan = new RectF();
    /**
     * When non-null, 3D frames are handed to this surface instead of being painted on the canvas,
     * and drawScene skips the background fill.
     */
    SceneSurface surface;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    DiagramView(Context context, CraneCore.Scene scene, Listener listener) {
        super(context);
        this.scene = scene; this.listener = listener;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setContentDescription(AppLanguage.text("작업 배치도. 건물.장애물을 끌어 이동하고 두 번 눌러 이름과 치수를 편집합니다."));
        setFocusable(true);
        // Pinch zooms the 3D orbit or the active 2D camera around the gesture focus.
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                // In 3D the current fit is frozen first so zooming does not re-fit; a factor of
                // 2.5 applied to zoom 2 gives 5, clamped to 4.
                if (three) { holdSpatialView(); zoom = CraneCore.clamp(zoom * d.getScaleFactor(), 0.65, 4); }
                else camera().zoomAt(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                invalidate(); return true;
            }
            // Starting a pinch cancels any drag and any pending double tap.
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { pinching = true; dragKind = 0; tapped = null; lastTap = 0L; return true; }
        });
    }

    /**
     * Switching views drops any gesture in progress so a drag started in one view does not
     * continue in another.
     */
    void setMode(int next) { viewMode = next; three = next == SPATIAL; dragKind = 0; pinching = false; invalidate(); }

    /**
     * A positive renderDensity replaces the display density, so the same dp sizes scale to a
     * different output resolution.
     */
    float dp(float value) { return (renderDensity > 0 ? renderDensity : getResources().getDisplayMetrics().density) * value; }
    void text(Canvas c, String s, float x, float y, float sp, int color) {
        p.setStyle(Paint.Style.FILL); p.setColor(color); p.setTextSize(dp(sp)); p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        NativeText.draw(c, SceneText.text(scene, s), x, y, p);
    }
    void line(Canvas c, float ax, float ay, float bx, float by, int color, float thickness) {
        p.setStyle(Paint.Style.STROKE); p.setColor(color); p.setStrokeWidth(dp(thickness)); p.setStrokeCap(Paint.Cap.ROUND); c.drawLine(ax, ay, bx, by, p); p.setStyle(Paint.Style.FILL);
    }
    void box(Canvas c, RectF rect, int fill, int stroke) {
        p.setStyle(Paint.Style.FILL); p.setColor(fill); c.drawRect(rect, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1)); p.setColor(stroke); c.drawRect(rect, p); p.setStyle(Paint.Style.FILL);
    }
    /**
     * Text of every label drawn in the current pass, cleared at the start of drawScene.
     */
    final List<String> renderedLabels = new ArrayList<>();
    // Plot rectangle that confines label boxes; null means the whole view.
    RectF labelBounds;
    /**
     * Boxes already taken by labels in the current pass; label() avoids them and drawScene clears
     * them.
     */
    final List<RectF> labelAreas = new ArrayList<>();
    // Confine the note to the owning plot and place it without overlapping another note.
    void label(Canvas c, String s, float x, float y, int color) {
        String rendered = SceneText.text(scene, s); renderedLabels.add(rendered);
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); p.setTextSize(dp(11)); p.setStyle(Paint.Style.FILL); p.setColor(color);
        // Wrap long labels to the plot width; the box height follows the wrapped layout.
        RectF bounds = labelBounds != null ? labelBounds : new RectF(0, 0, getWidth(), getHeight());
        float maxW = Math.max(dp(30), bounds.width() - dp(24));
        // Width is the widest line plus 2 dp, capped at maxW, so StaticLayout wraps only lines
        // that exceed the plot width.
        float width = 0; for (String part : rendered.split("\n")) width = Math.max(width, p.measureText(part)); width = Math.min(maxW, width + dp(2));
        StaticLayout layout = NativeText.layout(rendered, p, width);
        float w = width + dp(12), h = layout.getHeight() + dp(8);
        // Clamp the box inside the bounds with a 6 dp inset, and keep it at least 36 dp below the
        // top, below the axis title area.
        float left = Math.max(bounds.left + dp(6), Math.min(bounds.right - w - dp(6), x));
        float top = Math.max(bounds.top + dp(36), Math.min(bounds.bottom - h - dp(6), y));
        RectF area = new RectF(left, top, left + w, top + h);
        // Prefer the requested position if it is already clear,
        // then try a bounded number of vertical slots. Rendering
        // still proceeds if no clear slot is found.
        for (int attempt = 0; attempt < 8; attempt++) {
            boolean hit = false;
            for (RectF occupied : labelAreas) if (RectF.intersects(area, occupied)) { hit = true; break; }
            if (!hit) break;
            // Candidate offsets alternate up and down with growing distance, always measured from
            // the first top: with h = 30 and dp(3) = 3 they are -33, +33, -66, +66, and so on,
            // each clamped into the bounds.
            float shift = (dp(3) + h) * ((attempt / 2) + 1) * (attempt % 2 == 0 ? 1 : -1);
            float next = Math.max(bounds.top + dp(36), Math.min(bounds.bottom - h - dp(6), top - shift));
            area.offsetTo(left, next);
        }
        // The final box is recorded even if it still overlaps, so later labels avoid it.
        labelAreas.add(new RectF(area));
        // A translucent white plate behind the text keeps it legible over grid and objects.
        p.setColor(0xC4FFFFFF); c.drawRoundRect(area, dp(4), dp(4), p);
        c.save(); c.translate(area.left + dp(6), area.top + dp(4)); layout.draw(c); c.restore();
    }
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); drawScene(canvas, getWidth(), getHeight(), three); }

    // Draws the 2D side/plan view or the 3D scene; a 3D surface paints its own background.
    void drawScene(Canvas canvas, int width, int height, boolean threeD) {
        boolean reusableThreeDimensional = threeD && surface != null;
        if (!reusableThreeDimensional) canvas.drawColor(0xFFF5F9F9);
        // Collision and label records are per draw, so they reset before anything is drawn.
        labelAreas.clear();
        renderedLabels.clear(); labelBounds = null;
        // Without a crane model only the background is drawn.
        if (scene.model == null) return;
        if (threeD) {
            draw3D(canvas, width, height);
        } else {
            float margin = dp(2);
            side.setEmpty(); plan.setEmpty();
            (viewMode == PLAN ? plan : side).set(margin, margin, width - margin, height - margin);
            draw2D(canvas, viewMode == PLAN ? plan : side, viewMode == PLAN);
        }
    }


    /**
     * Set while drawing for a report: selection highlights, 3D hints and the spatial-fit freeze
     * are skipped, and cam.fit receives false.
     */
    boolean reportRendering;
    // Export framing for the 3D scene; also hides the interactive hints and highlights.
    boolean exportFit;
    /**
     * Each 2D view keeps its own camera, so pan and zoom in one view do not affect the other.
     */
    final PlotCamera sideCamera = new PlotCamera();
    final PlotCamera planCamera = new PlotCamera();
    PlotCamera camera() { return viewMode == PLAN ? planCamera : sideCamera; }
    // Remembered 3D fit bounds, reused for later draws until resetFit().
    double[] spatialFitBounds;
    /**
     * Copies the 3D fit bounds only once; later draws pass the copy back to SharedScene until
     * resetFit clears it.
     */
    void holdSpatialView() { if (spatialFitBounds == null && sharedFrame != null) spatialFitBounds = sharedFrame.fitBounds.clone(); }
    /**
     * Marks each camera that has already been fitted as user-adjusted, which is how the fitted
     * plan and side framing are kept.
     */
    void holdCurrentView() { if (sideCamera.fitted) sideCamera.userAdjusted = true; if (planCamera.fitted) planCamera.userAdjusted = true; holdSpatialView(); }
    double zoom = 1; float lastPanX, lastPanY; boolean pinching; float focusX, focusY; ScaleGestureDetector pinch;
    /**
     * Clears all stored framing and the 3D zoom, so the next draw fits afresh.
     */
    void resetFit() { sideCamera.reset(); planCamera.reset(); spatialFitBounds = null; zoom = 1; invalidate(); }
    final List<String> axisTicks = new ArrayList<>();
    float renderDensity;
    void draw2D(Canvas c, RectF frame, boolean plan) {
        box(c, frame, Color.WHITE, GRID);
        // Reserve margins for the axis numbers and titles; plot content is clipped to `plot`.
        RectF plot = new RectF(frame.left + dp(42), frame.top + dp(27), frame.right - dp(12), frame.bottom - dp(35));
        // Labels drawn during this plot are confined to the plot rectangle.
        labelBounds = plot;
        PlotCamera cam = plan ? planCamera : sideCamera;
        // Fit is requested on every draw with the current plot bounds; the last argument is false
        // only for report rendering.
        cam.fit(scene, plan, plot.left, plot.top, plot.right, plot.bottom, !reportRendering);
        float scale = (float) cam.scale;
        double unit = scene.yards ? LengthUnits.METRES_PER_YARD : 1.0;
        // Five display units in metres: 5 m, or five yards converted to metres when the scene uses
        // yards.
        double tickMeters = unit * 5.0;
        float ox = (float) cam.x(0);
        float oy = (float) cam.y(0);
        // These cached values feed objectRect, at() and the drag code.
        if (plan) { planScale = (float) scale; px = ox; py = oy; } else { sideScale = (float) scale; sx = ox; sy = oy; }
        // Label step in display units: a multiple of five, at least about 20 dp apart.
        double stepUnits = Math.max(5.0, Math.ceil(dp(20) / (scale * unit) / 5.0) * 5.0);
        double minX = cam.worldX(plot.left), maxX = cam.worldX(plot.right);
        // Screen y grows downward, so the plot bottom maps to the lowest world y.
        double minY = cam.worldY(plot.bottom), maxY = cam.worldY(plot.top);
        // Fine grid per unit when it is dense enough, stronger lines every five units.
        axisTicks.clear();
        c.save(); c.clipRect(plot);
        // The per-unit grid is drawn only when one unit spans at least 3 dp, otherwise it would
        // blur into a fill.
        if (scale * unit >= dp(3)) {
            // The 1e-8 tolerance keeps the last line despite floating-point accumulation.
            for (double x = Math.ceil(minX / unit) * unit; x <= maxX + 1e-8; x += unit) line(c, (float) cam.x(x),
                    plot.top, (float) cam.x(x), plot.bottom, 0x5595ADB4, 0.35f);
            for (double y = Math.ceil(minY / unit) * unit; y <= maxY + 1e-8; y += unit) line(c, plot.left,
                    (float) cam.y(y), plot.right, (float) cam.y(y), 0x5595ADB4, 0.35f);
        }
        for (double x = Math.ceil(minX / tickMeters) * tickMeters; x <= maxX + 1e-8; x += tickMeters) line(c, (float) cam.x(x),
                plot.top, (float) cam.x(x), plot.bottom, 0xFFCAD9DC, 0.7f);
        for (double y = Math.ceil(minY / tickMeters) * tickMeters; y <= maxY + 1e-8; y += tickMeters) line(c, plot.left,
                (float) cam.y(y), plot.right, (float) cam.y(y), 0xFFCAD9DC, 0.7f);
        // Axis lines through the world origin, drawn inside the clip.
        line(c, plot.left, oy, plot.right, oy, 0xFFA6BDC3, 1f); line(c, ox, plot.top, ox, plot.bottom, 0xFFA6BDC3, 1f);
        for (CraneCore.Obj obj : scene.objects) drawObject2D(c, obj, plan, (float) scale, ox, oy, frame);
        // The pose is evaluated on each draw, so the boom, tip and labels reflect the current
        // scene.
        drawCarrier2D(c, plan, (float) scale, ox, oy); CraneCore.Result result = CraneCore.evaluate(scene, scene.pose);
        if (result.points != null) {
            double[][] pts = result.points;
            // Plan view uses point component 1 (y) and side view component 2 (height); screen y
            // subtracts because world up is screen up.
            for (int i = 1; i < pts.length; i++) { float ax = ox + (float) pts[i - 1][0] * (float) scale, ay = oy - (float) pts[i - 1][plan ? 1 : 2] * (float) scale;
                float bx = ox + (float) pts[i][0] * (float) scale, by = oy - (float) pts[i][plan ? 1 : 2] * (float) scale;
                // boomSideThickness is in metres, so multiplying by scale and dividing by dp(1)
                // gives a dp width for line(). Each segment is an ink outline with a 0.6 dp
                // thinner colour core, gold for the first segment.
                float thickness = (float) (CraneCore.boomSideThickness(scene.model,i)*scale/dp(1)); line(c, ax, ay, bx, by, INK, Math.max(0.8f,thickness)); line(c, ax, ay, bx, by, i == 1 ? GOLD : TEAL, Math.max(0.35f,thickness-0.6f)); }
            // Point index 3 is treated as the boom tip, here and in draw3D.
            float tx = ox + (float) pts[3][0] * (float) scale, ty = oy - (float) pts[3][plan ? 1 : 2] * (float) scale;
            // The tip dot turns red when the evaluation reports the lift as not clear.
            p.setColor(result.clear ? TEAL : 0xFFC95240); c.drawCircle(tx, ty, dp(4), p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.3f)); c.drawCircle(tx, ty, dp(9), p); p.setStyle(Paint.Style.FILL);
            if (plan) line(c, ox, oy, tx, ty, 0x88668899, 1);
            else { p.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(4)}, 0)); line(c, tx, ty, tx, oy, 0x99708891, 0.8f); p.setPathEffect(null);
                // A hook mark is drawn at the hook height on the tip's vertical, below the dashed
                // drop line to ground.
                float hy = oy - (float) LiftConstraints.hookHeight(scene) * (float) scale; line(c, tx, ty, tx, hy, INK, 1); line(c, tx, hy, tx + dp(4), hy + dp(4), INK, 1.5f); }
            // Side view rigging from the hook: one line for built-in rigging, otherwise two slings.
            if (!plan) {
                float hy = oy - (float) LiftConstraints.hookHeight(scene) * (float) scale;
                for (CraneCore.Obj obj : scene.objects) {
                    if (!obj.isPayload()) continue;
                    RectF r = objectRect(obj, false);
                    float cx = (r.left + r.right) / 2;
                    // Built-in rigging is one line to the top centre; otherwise two slings reach
                    // points 22% in from each top corner.
                    if (obj.hasBuiltInRigging()) { line(c, tx, hy, cx, r.top, TEAL, 0.9f); }
                    else {
                        line(c, tx, hy, r.left + r.width() * 0.22f, r.top, 0xFFA57932, 1);
                        line(c, tx, hy, r.right - r.width() * 0.22f, r.top, 0xFFA57932, 1);
                    }
                }
            }
            // Boom tip callout: working radius in plan, boom height in side view.
            if (scene.labels) label(c, (plan ? "작업반경 " : "붐 높이 ") + LengthUnits.length(scene, plan ? result.radius : result.height)+"", tx + dp(10), ty - dp(28), INK);
        }
        // Restores the clip so axis numbers and titles can be drawn in the margins.
        c.restore();
        // Axis lines, numbers and titles are drawn outside the plot clip.
        line(c, plot.left, plot.top, plot.left, plot.bottom, 0xFFA6BDC3, 0.8f);
        line(c, plot.left, plot.bottom, plot.right, plot.bottom, 0xFFA6BDC3, 0.8f);
        axisNumbers(c, cam, plot, true, minX, maxX, unit, stepUnits);
        axisNumbers(c, cam, plot, false, minY, maxY, unit, stepUnits);
        // Vehicle front and rear captions sit 4 m each side of the origin; which side is front
        // flips with the model type.
        if (plan) { double front = scene.model.type.equals("rt") ? 1 : -1; text(c, "차량 전방", (float) cam.x(front * 4) - dp(20), (float) cam.y(0) - dp(8), 9, INK); text(c, "차량 후방", (float) cam.x(-front * 4) - dp(20), (float) cam.y(0) - dp(8), 9, INK); }
        String units = scene.yards ? "yd" : "m";
        text(c, (plan ? "Y" : "높이 Y") + " (" + units + ")" + (plan ? "" : " · 우측 고정 측면"), frame.left + dp(6), frame.top + dp(15), 9, TEAL);
        text(c, "X (" + units + ")", plot.right - dp(36), frame.bottom - dp(4), 9, TEAL);
    }
    // Sets the paint for the tick number and returns its box at the tick position.
    RectF axisNumberBounds(PlotCamera cam, RectF plot, boolean horizontal, double value, double unit) {
        // Values that are multiples of 5 (within 1e-7) are major and drawn bold and larger;
        // near-zero values print as 0 so -0 never appears.
        boolean major=Math.abs(value/5-Math.rint(value/5))<1e-7; String text=CraneCore.fmt(Math.abs(value)<1e-8?0:value);
        p.setStyle(Paint.Style.FILL); p.setTypeface(Typeface.create("sans-serif",major?Typeface.BOLD:Typeface.NORMAL)); p.setTextSize(dp(major?10:7)); p.setColor(major?INK:0x88536D75);
        // Horizontal numbers are centred under their tick; vertical numbers are right-aligned 5 dp
        // left of the plot.
        float w=p.measureText(text), x=horizontal?(float)cam.x(value*unit)-w/2:plot.left-w-dp(5), y=(horizontal?plot.bottom+dp(14):(float)cam.y(value*unit)+dp(3));
        // Font ascent/descent box around the baseline, padded by 1 dp.
        return new RectF(x-dp(1), y+p.ascent()-dp(1), x+w+dp(1), y+p.descent()+dp(1));
    }
    void axisNumbers(Canvas c, PlotCamera cam, RectF plot, boolean horizontal, double lower, double upper, double unit, double stepUnits) {
        // Per-unit labels are only tried when one unit spans at least 5 dp on screen.
        double first = lower / unit, last = upper / unit; boolean everyUnit = cam.scale * unit >= dp(5);
        // One-unit labels are used only when none of them overlap; otherwise fall back to the wider step.
        if (everyUnit) {
            RectF previous = null;
            // Only neighbouring labels are compared; the first collision switches the whole axis
            // to stepUnits.
            for (double value=Math.ceil(first); value<=last+1e-8; value++) {
                RectF bounds=axisNumberBounds(cam,plot,horizontal,value,unit);
                if (previous!=null&&RectF.intersects(previous,bounds)) { everyUnit=false; break; }
                previous=bounds;
            }
        }
        double step = everyUnit ? 1 : stepUnits; List<RectF> occupied = new ArrayList<>();
        // Even with the chosen step, any label that overlaps one already placed is skipped.
        for (double value = Math.ceil(first / step) * step; value <= last + 1e-8; value += step) {
            RectF bounds=axisNumberBounds(cam,plot,horizontal,value,unit); boolean hit=false;
            for (RectF prior:occupied) if (RectF.intersects(prior,bounds)){hit=true;break;} if(hit)continue;occupied.add(bounds);
            double shown = Math.abs(value) < 1e-8 ? 0 : value;
            String text = CraneCore.fmt(shown);
            // Record the tick that is actually drawn, after overlap removal.
            axisTicks.add((horizontal ? "X:" : "Y:") + text);
            // The baseline is recovered from the padded box: top minus ascent plus the 1 dp pad.
            c.drawText(text, bounds.left + dp(1), bounds.top - p.ascent() + dp(1), p);
        }
        // axisNumberBounds may leave the paint bold, so the normal typeface is restored for later
        // text.
        p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
    RectF objectRect(CraneCore.Obj o, boolean plan) {
        // In plan view x runs from o.x to o.x + width, and y is centred on o.y with half the depth
        // each side.
        if (plan) return new RectF(px + (float) o.x * planScale, py - (float) (o.y + o.depth / 2) * planScale, px + (float) (o.x + o.width) * planScale, py - (float) (o.y - o.depth / 2) * planScale);
        // Side view uses the object's cross-section span along the bearing.
        double[] span = CraneCore.sideBounds(o, scene.bearing, 0);
        // Vertical extent runs from base to top(); screen y is the origin minus height times
        // scale.
        return new RectF(sx + (float) span[0] * sideScale, sy - (float) o.top() * sideScale, sx + (float) span[1] * sideScale, sy - (float) o.base * sideScale);
    }
    RectF clearanceRect(CraneCore.Obj o, boolean plan) {
        // The plan halo is the object rectangle grown by the clearance in every direction, before
        // rotation.
        if (plan) { RectF r = objectRect(o, true); r.inset((float) -o.clearance * planScale, (float) -o.clearance * planScale); return r; }
        double[] span = CraneCore.sideBounds(o, scene.bearing, o.clearance);
        // The side halo grows the span and top by the clearance, but its bottom never goes below
        // ground (base - clearance clamped at 0).
        return new RectF(sx + (float) span[0] * sideScale, sy - (float) (o.top() + o.clearance) * sideScale, sx + (float) span[1] * sideScale, sy - (float) Math.max(0, o.base - o.clearance) * sideScale);
    }
    void drawObject2D(Canvas c, CraneCore.Obj o, boolean plan, float scale, float ox, float oy, RectF frame) {
        RectF rect = objectRect(o, plan); c.save();
        // Plan objects rotate around their own centre; at() applies the inverse rotation to
        // touches.
        if (plan) c.rotate((float) -o.rotationDeg, rect.centerX(), rect.centerY());
        // In side view, an object with no section along the current bearing is drawn faded and
        // labelled as off the working line.
        boolean outsideLine = !plan && CraneCore.section(o, scene.bearing) == null;
        // The colour filter tints the shared object bitmaps to the object's colour.
        p.setColor(Color.WHITE); p.setAlpha(outsideLine ? 90 : 255); p.setStyle(Paint.Style.FILL); p.setFilterBitmap(true); p.setColorFilter(ObjectColors.filter(o.color));
        if (o.type.equals("building")) {
            // Buildings are drawn as a translucent fill and an outline instead of a bitmap; an
            // empty colour string uses a default teal-grey.
            p.setColorFilter(null); p.setColor(o.color.isEmpty() ? 0xFF628793 : Color.parseColor(o.color)); p.setAlpha(outsideLine ? 24 : 42); c.drawRect(rect, p);
            p.setAlpha(outsideLine ? 90 : 210); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.3f)); c.drawRect(rect, p);
            // Window grid on building faces large enough in the side view.
            if (!plan && rect.width() > dp(25) && rect.height() > dp(30)) {
                // One window column per 24 dp and one row per 26 dp, each between 1 and 5: a 100
                // by 60 dp face gets 4 columns and 2 rows.
                int columns = Math.min(5, Math.max(1, (int) (rect.width() / dp(24)))), rows = Math.min(5, Math.max(1, (int) (rect.height() / dp(26))));
                p.setAlpha(outsideLine ? 30 : 90); p.setStrokeWidth(dp(0.7f));
                for (int col = 0; col < columns; col++) for (int row = 0; row < rows; row++) {
                    float x = rect.left + (col + 0.25f) / columns * rect.width(), y = rect.top + (row + 0.25f) / rows * rect.height();
                    c.drawRect(x, y, x + rect.width() * 0.4f / columns, y + rect.height() * 0.4f / rows, p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        } else { c.drawBitmap(SharedModels.get(getContext()).image("object-" + o.type + (plan ? "-plan" : "-side")), null, rect, p); }
        p.setColorFilter(null); p.setAlpha(255);
        // In side view the dashed clearance halo is shown only when the clearance-widened section
        // meets the working line.
        if (o.clearance > 0 && (plan || CraneCore.section(o,scene.bearing,o.clearance)!=null)) { RectF halo = clearanceRect(o, plan); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(0.7f)); p.setColor(0x99B98532); p.setPathEffect(new DashPathEffect(new float[]{dp(4), dp(3)}, 0)); c.drawRect(halo, p); p.setPathEffect(null); p.setStyle(Paint.Style.FILL); }
        // The whole placement group of the selected object is highlighted, and only when not
        // rendering for a report.
        if (!reportRendering && (selected == o || (selected != null && PlacementGroups.same(selected, o)))) { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(1.8f)); p.setColor(0xFFDF8C43); c.drawRect(rect, p); p.setStyle(Paint.Style.FILL); }
        c.restore();
        if(scene.labels && o.showSize) {
            String size = LengthUnits.dimensions(scene, o);
            String object = SceneText.objectLabel(o) + (outsideLine?" · 작업선 밖":"");
            float y = o.isPayload() ? rect.bottom + dp(4) : rect.top + dp(2);
            // Payload labels go below the object unless fewer than 40 dp remain above the plot
            // bottom, in which case they move above it.
            if (o.isPayload() && y + dp(40) > labelBounds.bottom) y = rect.top - dp(42);
            // The label never starts above the axis title band.
            y = Math.max(frame.top + dp(34), y);
            String load = (o.isPayload()&&Double.isFinite(o.weight)?"\n인양물 "+CraneCore.mass(o.weight):"") + (o.isPayload()&&Double.isFinite(o.slingWeight)?"\n줄걸이 "+CraneCore.mass(o.slingWeight):"");
            label(c, object + "\n" + size + load, rect.left + dp(2), y, INK);
        }
    }
    void drawCarrier2D(Canvas c, boolean plan, float scale, float ox, float oy) { SharedModels.get(getContext()).carrier(c,scene,plan,scale,ox,oy,p); }
    void draw3D(Canvas c, int width, int height) {
        // A fresh frame is built on every 3D draw from the current yaw, pitch, zoom and any frozen
        // fit bounds.
        SharedModels models=SharedModels.get(getContext()); sharedFrame=new SharedScene(models,scene,width,height,yaw,pitch,zoom,dp(1),exportFit,spatialFitBounds);
        // After the first interactive draw, the fit used is frozen so later edits do not re-frame
        // the 3D view.
        if (!reportRendering) holdSpatialView();
        // Overlay text and lines are still drawn on the canvas when a surface shows the frame.
        SharedScene frame=sharedFrame; if(surface==null)frame.draw(c,p); else surface.show(frame);
        CraneCore.Result result=CraneCore.evaluate(scene,scene.pose); p.setStyle(Paint.Style.FILL);
        if (!reportRendering && !exportFit) text(c,"드래그 회전 · 두 손가락 확대", dp(10), dp(51),10,0xFF69828C);
        // Without the hint line, the grid caption moves up to 18 dp.
        text(c,"격자 5×5 " + LengthUnits.symbol(scene), dp(10), dp(reportRendering ? 18 : 68),9,0xFF69828C);
        // Interactive view only: outline the selected group and, when picked, the boom skeleton.
        if (!reportRendering && !exportFit) {
            p.setStyle(Paint.Style.STROKE); p.setColor(0xCCD27636); p.setStrokeWidth(dp(1.5f));
            if (selected != null)
                for (CraneCore.Obj obj : PlacementGroups.members(scene, selected)) frame.outline(c, p, obj);
            // The boom skeleton is outlined only after a 3D tap picked the boom.
            if (boomSelected && result.points != null) for (int i=1;i<result.points.length;i++) { double[] a=result.points[i-1],b=result.points[i]; frame.line(c,p,a[0],a[1],a[2],b[0],b[1],b[2]); }
            p.setStyle(Paint.Style.FILL);
        }
        // Two dashed guides: a vertical from the tip down to entryTop, and a ground line from the
        // origin to below the tip, lifted 0.03 m so it is not hidden by the ground.
        if (result.points != null) { double[] tip=result.points[3]; p.setColor(0xAACD773D); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(0.8f)); p.setPathEffect(new DashPathEffect(new float[]{dp(4),dp(3)},0)); frame.line(c,p, tip[0],tip[1],tip[2], tip[0],tip[1],result.entryTop); frame.line(c,p, 0,0,0.03, tip[0],tip[1],0.03); p.setPathEffect(null);
            // When an entry distance exists, a line at entryTop runs from the entry point along
            // the bearing to the tip.
            if(Double.isFinite(result.entry)){double bear=CraneCore.rad(scene.bearing);p.setColor(0xFFCC783F);frame.line(c,p,result.entryNear*Math.cos(bear),result.entryNear*Math.sin(bear),result.entryTop+0.02,tip[0],tip[1],result.entryTop+0.02);} p.setStyle(Paint.Style.FILL); }
        if(scene.labels) {
            double side = scene.model.type.equals("rt") ? 1 : -1;
            // Front and rear captions are projected 5 m along x, with the side flipped by model
            // type as in the plan view.
            for(int sign:new int[]{-1,1}){double[] u=frame.project(sign*side*5,0,0.1);text(c,sign>0?"차량 전방":"차량 후방",(float)(frame.cx+u[0]*frame.scale),(float)(frame.cy+u[1]*frame.scale),10,INK);}
            // Each object label is anchored at its centre x, on its front face (y - depth/2), at
            // 55% of its height.
            for(CraneCore.Obj obj:scene.objects){if(!obj.showSize)continue;double[] u=frame.project(obj.cx(),obj.y-obj.depth/2,obj.base+obj.height*0.55);label(c,SceneText.objectLabel(obj)+"\n"+LengthUnits.dimensions(scene,obj)+(obj.isPayload()&&Double.isFinite(obj.weight)?"\n인양물 "+CraneCore.mass(obj.weight):"")+(obj.isPayload()&&Double.isFinite(obj.slingWeight)?"\n줄걸이 "+CraneCore.mass(obj.slingWeight):""),(float)(frame.cx+u[0]*frame.scale),(float)(frame.cy+u[1]*frame.scale),INK);}
            // The boom height label sits 29 dp above the projected tip; the radius label is pinned
            // to the bottom left.
            if(result.points!=null){double[] u=frame.project(result.points[3][0],result.points[3][1],result.points[3][2]);label(c,"붐 높이 " + LengthUnits.length(scene,result.height) + "",(float)(frame.cx+u[0]*frame.scale),(float)(frame.cy+u[1]*frame.scale)-dp(29),INK);label(c,"작업반경 " + LengthUnits.length(scene,result.radius) + "",dp(8),height-dp(29),INK);
            // The boundary-distance label is pinned at 53% of the width along the bottom, next to
            // the radius label.
            if(Double.isFinite(result.entry))label(c,"건물·장애물 경계부터 거리\n"+LengthUnits.length(scene,result.entry) + "",width*0.53f,height-dp(29),TEAL);}
        }
    }


    /**
     * True when the current selection is the boom rather than an object; it enables the 3D
     * skeleton outline.
     */
    boolean boomSelected;
    /**
     * Searches from the last object to the first, so the one drawn on top wins. Plan touches are
     * rotated back into the object's unrotated frame, and every rectangle gets 7 dp of extra slop.
     */
    CraneCore.Obj at(float x,float y,boolean plan){for(int i=scene.objects.size()-1;i>=0;i--){CraneCore.Obj candidate=scene.objects.get(i);RectF r=objectRect(candidate,plan);float localX=x,localY=y;if(plan){double a=CraneCore.rad(candidate.rotationDeg);double ux=x-r.centerX(),uy=y-r.centerY();localX=r.centerX()+(float)(Math.cos(a)*ux-Math.sin(a)*uy);localY=r.centerY()+(float)(Math.sin(a)*ux+Math.cos(a)*uy);}r.inset(-dp(7),-dp(7));if(r.contains(localX,localY))return candidate;}return null;}
    /**
     * Object position and camera angles at ACTION_DOWN; drags apply offsets to these so small
     * moves do not accumulate error.
     */
    double oldX,oldY,oldBase,oldYaw,oldPitch;
    float downX,downY;
    /**
     * Reports the click as handled so accessibility clicks are consumed.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!isEnabled()) return false;
        float x = e.getX(), y = e.getY(); int action = e.getActionMasked(); pinch.onTouchEvent(e);
        // With two or more pointers, the midpoint of the first two pans the 2D camera. The gesture
        // then counts as a pinch, and drags and pending double taps are cancelled.
        if (e.getPointerCount() > 1) { float cx=(e.getX(0)+e.getX(1))/2f, cy=(e.getY(0)+e.getY(1))/2f; if(action==MotionEvent.ACTION_POINTER_DOWN){focusX=cx;focusY=cy;} if(action==MotionEvent.ACTION_MOVE&&!three){camera().pan(cx-focusX,cy-focusY);invalidate();} focusX=cx;focusY=cy; pinching=true;dragKind=0;tapped=null;lastTap=0L; if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true); return true; }
        // After a pinch, single-pointer events are ignored until the finger lifts; lifting then
        // reports a non-pose change.
        if (pinching) { if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { pinching=false; dragKind=0; if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(false); listener.changed(false);} return true; }

        if (action == MotionEvent.ACTION_DOWN) {
            // Records where the press started; mode fixes which 2D view the drag maps through for
            // the rest of the gesture.
            downX=lastPanX=x; downY=lastPanY=y; oldYaw=yaw; oldPitch=pitch; dragging=false; dragKind=0; mode=(viewMode==PLAN)?PLAN:SIDE;
            if (three) dragKind = 3; else {
                // In 2D, an object under the finger starts an object drag. Otherwise a press
                // within 18 dp of any boom segment (using the cached scales) starts a boom drag.
                boomSelected=false; selected=at(x,y,mode==PLAN); if(selected!=null){oldX=selected.x;oldY=selected.y;oldBase=selected.base;dragKind=1;} else if(scene.pose!=null){double[][] points=CraneCore.world(scene,scene.pose);float boomScale=mode==PLAN?planScale:sideScale,ox=mode==PLAN?px:sx,oy=mode==PLAN?py:sy;for(int i=1;i<points.length;i++){float ax=ox+(float)points[i-1][0]*boomScale,ay=oy-(float)points[i-1][mode==PLAN?1:2]*boomScale,bx=ox+(float)points[i][0]*boomScale,by=oy-(float)points[i][mode==PLAN?1:2]*boomScale;if(distance(x,y,ax,ay,bx,by)<dp(18))dragKind=2;}}
                // A 2D press on empty space becomes a camera pan.
                boomSelected=dragKind==2; if(dragKind==0)dragKind=4;
            }
            // The parent is kept from intercepting, so scrolling containers do not steal the
            // gesture.
            if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true); invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            // Movement under 4 dp still counts as a tap, which the up handler needs for double-tap
            // detection.
            if (Math.hypot(x-downX,y-downY)>dp(4)) dragging = true;
            // Yaw turns one degree per 2 dp and pitch one degree per 3 dp, clamped to 10..85: 100
            // px at density 2 turns yaw by 25 degrees.
            if (dragKind == 3) { holdSpatialView(); yaw = oldYaw + (x-downX)/dp(2); pitch = CraneCore.clamp(oldPitch + (y-downY)/dp(3), 10, 85); }
            // Plan/side camera pan follows the pointer.
            if (dragKind == 4 && dragging) { camera().pan(x-lastPanX,y-lastPanY); lastPanX=x; lastPanY=y; }
            if (dragKind == 1 && dragging) {
                // The position before this move event is saved, so the group later moves by this
                // event's step only.
                double oldObjectX=selected.x,oldObjectY=selected.y,oldObjectBase=selected.base;
                // Movement scale is determined by the active drawing view.
                float objectScale=mode==PLAN?planScale:sideScale; double ddx=(x-downX)/objectScale, ddy=-(y-downY)/objectScale;
                // Payloads only change height through LiftConstraints.move. Plan drags set x and y
                // within ±250 m; side drags set x and base (0 to 150 m) and keep y.
                if(selected.isPayload()) LiftConstraints.move(scene,selected,oldBase+ddy); else if(mode==PLAN){selected.x=CraneCore.clamp(oldX+ddx,-250,250);selected.y=CraneCore.clamp(oldY+ddy,-250,250);}else{selected.x=CraneCore.clamp(oldX+ddx,-250,250);selected.y=CraneCore.clamp(oldY,-250,250);selected.base=CraneCore.clamp(oldBase+ddy,0,150);}
                // Payloads don't snap; other objects snap, then the step is applied to their whole placement group.
                if(!selected.isPayload()){CraneCore.snap(scene,selected,dp(8)/objectScale,mode==PLAN);double dx=selected.x-oldObjectX,dy=selected.y-oldObjectY,db=selected.base-oldObjectBase;selected.x=oldObjectX;selected.y=oldObjectY;selected.base=oldObjectBase;PlacementGroups.move(scene,selected,dx,dy,db);}
                listener.changed(false);
            }
            // Boom drag: bearing in plan view, nearest available pose in side view
            // (skipped when the side view is nearly edge-on to the bearing).
            if (dragKind == 2 && dragging) { if(mode==PLAN) scene.bearing=(Math.round(Math.toDegrees(Math.atan2(py-y,x-px)))+360)%360; else{double cos=Math.cos(CraneCore.rad(scene.bearing));if(Math.abs(cos)<0.02)return true;double horizontal=(x-sx)/cos+scene.model.pivotOffset*sideScale;double vertical=sy-y-scene.model.pivotHeight*sideScale;CraneCore.Pose pose=CraneCore.nearest(scene.available(),Math.toDegrees(Math.atan2(vertical,horizontal)));if(pose!=null)scene.pose=pose;} listener.changed(false); }
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent()!=null) getParent().requestDisallowInterceptTouchEvent(false);
            // A 3D tap picks the object or boom under the finger; an empty tap clears the selection.
            if(action==MotionEvent.ACTION_UP&&!dragging&&three&&sharedFrame!=null){String id=sharedFrame.pick(x,y);selected=null;boomSelected="__boom".equals(id);for(CraneCore.Obj candidate:scene.objects)if(candidate.id.equals(id))selected=candidate;}
            // A second tap on the same object within 450 ms opens its editor.
            if (action==MotionEvent.ACTION_UP&&!dragging&&selected!=null&&(dragKind==1||dragKind==3)) { long now=SystemClock.uptimeMillis(); if(tapped==selected&&now-lastTap<450){listener.edit(selected);lastTap=0L;tapped=null;}else{lastTap=now;tapped=selected;} performClick(); }
            else { tapped=null;lastTap=0L;} listener.changed(dragKind==1||dragKind==2); dragKind=0; invalidate(); return true;
        }
        // Other actions are consumed without effect.
        return true;
    }
    /**
     * Distance from point p to segment a-b: the projection is clamped to the segment, and a
     * near-zero segment uses a. For a (0,0), b (10,0) and p (5,3) the result is 3; for p (15,4) it
     * is hypot(5,4), about 6.4.
     */
    static float distance(float px,float py,float ax,float ay,float bx,float by){float vx=bx-ax,vy=by-ay,along=vx*vx+vy*vy<0.01f?0:Math.max(0,Math.min(1,((px-ax)*vx+(py-ay)*vy)/(vx*vx+vy*vy)));return (float)Math.hypot(px-ax-along*vx,py-ay-along*vy);}
}
