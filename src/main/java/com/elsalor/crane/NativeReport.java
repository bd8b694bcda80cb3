/*
 * Renders a crane lift scene into a four-page review report. The report is written as a PDF, or as
 * one PNG or JPEG per page, in the app's cache, and the files can be passed to a share chooser.
 * The constructor works on a Scene restored from the caller's JSON and loads the logo the header
 * draws. Each export path validates and sorts the page numbers, then calls page for each one.
 * Pages 1 to 3 draw the review headline and an offscreen DiagramView render, and page 4 flows
 * notes into columns. One shared Paint carries typeface, size and colour between the drawing
 * helpers.
 */
package com.elsalor.crane;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.text.StaticLayout;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

final class NativeReport {
  /**
   * Bold point size for the review headline on the drawing pages.
   */
  static final float REVIEW_FONT_SIZE = 22.5f;
  final Context context;
  final CraneCore.Scene scene;
  /**
   * Snapshot of the live 3D view. When null, 3D renders use the same export fit as the other
   * views.
   */
  final ViewState currentView;
  /**
   * When true, the header draws a cropped logo loaded from assets instead of the app symbol.
   */
  final boolean memberBrand;
  /**
   * Read once at construction and passed to LoadMetric.review for both the headline and the notes.
   */
  final String loadMetricMode;
  Bitmap logo;
  /**
   * Shared by every helper, and each one sets typeface, size and colour before drawing. Helpers
   * must not rely on state left by an earlier call.
   */
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

  /**
   * Captures a DiagramView's camera, fit bounds and size so drawing(int) can reproduce the same 3D
   * framing later.
   */
  static final class ViewState {
    final double[] fitBounds;
    final double yaw, pitch, zoom;
    final int width, height;
    final float density;
    ViewState(DiagramView source) {
      // Cloned so that later writes to the source view's array cannot change the snapshot.
      this.fitBounds = source.spatialFitBounds == null ? null : source.spatialFitBounds.clone();
      this.yaw = source.yaw; this.pitch = source.pitch; this.zoom = source.zoom;
      // Clamped to at least 1 so the aspect-ratio scale in drawing never divides by zero for a
      // view that has not been laid out.
      this.width = Math.max(1, source.getWidth()); this.height = Math.max(1, source.getHeight());
      this.density = source.dp(1f);
    }
  }

  /**
   * Convenience constructors that default to no captured view and the app brand.
   */
  NativeReport(Context context, CraneCore.Scene scene) {
    this(context, scene, null);
  }

  NativeReport(Context context, CraneCore.Scene scene, ViewState currentView) {
    this(context, scene, currentView, false);
  }

  NativeReport(Context context, CraneCore.Scene scene, ViewState currentView, boolean memberBrand) {
    this.context = context; this.currentView = currentView; this.memberBrand = memberBrand;
    loadMetricMode = LoadMetric.mode(context);
    // Report drawing works on this restored copy rather than the caller's object. Any restore
    // failure is rethrown as IllegalArgumentException.
    this.scene = new CraneCore.Scene();
    try { this.scene.restore(scene.json(), scene.model); }
    catch (Exception error) { throw new IllegalArgumentException("출력 상태를 저장하지 못했습니다.", error); }

    if (memberBrand) {
      try (InputStream input = context.getAssets().open("brand.png")) {
        logo = BitmapFactory.decodeStream(input);
      } catch (IOException error) {
        throw new IllegalStateException("예시웍스 로고를 불러오지 못했습니다.", error);
      }
    } else {
      logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.crane_note_symbol);
    }
    // BitmapFactory decoders return null when data cannot be decoded, so this check covers both
    // branches.
    if (logo == null) throw new IllegalStateException("출력 로고를 불러오지 못했습니다.");
  }

  /**
   * Builds cache/exports/title_date+suffix, with characters that file names disallow replaced by
   * underscores. For example, the title "A/B: lift" becomes "A_B_ lift". The date uses the
   * Asia/Seoul zone, so same-day exports with the same suffix overwrite each other.
   */
  File file(String suffix) throws IOException {
    File dir = new File(context.getCacheDir(), "exports");
    if (!dir.exists() && !dir.mkdirs()) throw new IOException("저장 폴더 오류");
    String base = scene.title.replaceAll("[\\\\/:*?\"<>|]", "_");
    return new File(dir, base + "_" + LocalDate.now(ZoneId.of("Asia/Seoul")) + suffix);
  }

  /**
   * Passes a string through SceneText.text for this scene. text() applies it, while readyText
   * expects strings that have already been passed through.
   */
  String t(String value) { return SceneText.text(scene, value); }

  void text(Canvas canvas, String value, float x, float y, float size, int color) {
    readyText(canvas, t(value), x, y, size, color);
  }

  // 이미 번역된 문자열을 그리며, 오른쪽 여백을 넘으면 글자 크기를 줄입니다.
  void readyText(Canvas canvas, String prepared, float x, float y, float size, int color) {
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(size); paint.setColor(color);
    // The right edge sits at x 817 on the 842-wide page, and the limit never drops below 20. For
    // example, at x=728 the limit is 89; text measuring 178 at size 10 would shrink to 5, which is
    // then clamped to 7.
    float limit = Math.max(20f, 817f - x);
    if (paint.measureText(prepared) > limit) paint.setTextSize(Math.max(7f, size * limit / paint.measureText(prepared)));
    NativeText.draw(canvas, prepared, x, y, paint);
  }

  /**
   * Draws the translated text wrapped to the given width in ink colour and returns
   * NativeText.wrapped's value. The callers here ignore that value.
   */
  float wrapped(Canvas canvas, String value, float x, float y, float width, float size) {
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(size); paint.setColor(DiagramView.INK);
    return NativeText.wrapped(canvas, t(value), x, y, width, paint);
  }

  /**
   * true selects the 3D view; false selects the side view.
   */
  Bitmap drawing(boolean spatial) throws Exception { return drawing(spatial ? DiagramView.SPATIAL : DiagramView.SIDE); }

  // mode: 0=측면도, 1=평면도, 2=3D. 3D는 현재 화면 시점이 있으면 그대로 이어받습니다.
  Bitmap drawing(int mode) throws Exception {
    DiagramView view = new DiagramView(context, scene, new DiagramView.Listener() {
      @Override public void changed(boolean pose) {}
      @Override public void edit(CraneCore.Obj object) {}});
    // The default render is 1800×800 at density 1.8 with exportFit on, so the view frames the
    // whole scene itself.
    int w = 1800, h = 800;
    view.renderDensity = 1.8f;
    view.exportFit = true;
    view.reportRendering = true;
    // A captured 3D view keeps the screen's aspect ratio and camera. For example, a 1080×1920
    // screen gives scale min(1.667, 0.4167)=0.4167, so the render is 450×800. Density is scaled by
    // the same factor.
    if (mode == DiagramView.SPATIAL && currentView != null) {
      double scale = Math.min(1800.0 / currentView.width, 800.0 / currentView.height);
      w = Math.max(1, (int) Math.round(currentView.width * scale));
      h = Math.max(1, (int) Math.round(currentView.height * scale));
      view.renderDensity = (float) (currentView.density * scale);
      view.exportFit = false;
      view.yaw = currentView.yaw; view.pitch = currentView.pitch; view.zoom = currentView.zoom;
      view.spatialFitBounds = currentView.fitBounds == null ? null : currentView.fitBounds.clone();
    }
    view.setMode(mode);
    // Measure and layout must run before draw because this view is never attached to a window.
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    view.layout(0, 0, w, h);
    Bitmap rendered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(rendered));
    // Renders that already fill 1800×800 are returned as they are. Others are centred on a filled
    // 1800×800 bitmap so every picture has the same shape; a 450×800 render lands at x 675.
    if (w == 1800 && h == 800) return rendered;
    Bitmap output = Bitmap.createBitmap(1800, 800, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    canvas.drawColor(0xfff3f8f9);
    canvas.drawBitmap(rendered, (1800 - w) / 2f, (800 - h) / 2f, paint);
    rendered.recycle();
    return output;
  }

  /**
   * Draws the square logo with the wordmark to its right, all scaled from size. The attribution
   * flag adds a smaller caption line underneath.
   */
  void craneNoteBrand(Canvas canvas, float x, float y, float size, boolean attribution) {
    canvas.drawBitmap(logo, null, new RectF(x, y, x + size, y + size), paint);
    float textX = x + size + size * 0.13f;
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextSize(size * 0.37f); paint.setColor(0xff0c4355);
    NativeText.draw(canvas, "CRANE NOTE", textX, y + size * 0.58f, paint);
    if (attribution) {
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      paint.setTextSize(size * 0.115f); paint.setColor(0xff718b96);
      NativeText.draw(canvas, "Design by exampleworks in ROK Korea",
          textX, y + size * 0.82f, paint);
    }
  }

  /**
   * Pages up to 3 are subtitled with the view name for pageIndex - 1, matching the mode that
   * page() renders. Page 4 gets a fixed subtitle.
   */
  void header(Canvas canvas, int pageIndex) {
    canvas.drawColor(Color.WHITE);
    if (memberBrand) {
      // A fixed source rectangle of the logo bitmap is scaled into both a header box and a footer
      // box.
      canvas.drawBitmap(logo, new Rect(215, 195, 1715, 615), new RectF(18, 14, 128, 45), paint);
      text(canvas, "https://exampleworks.example/", 135, 38, 12, DiagramView.TEAL);
      canvas.drawBitmap(logo, new Rect(215, 195, 1715, 615), new RectF(594, 569, 654, 586), paint);
      text(canvas, "exampleworks.example", 663, 582, 9, DiagramView.TEAL);
    } else {
      craneNoteBrand(canvas, 18, 4, 57, true);
      craneNoteBrand(canvas, 630, 562, 29, false);
    }
    String kind = memberBrand ? "예시웍스" : "CRANE NOTE";
    String subtitle = pageIndex <= 3 ? SceneText.title(scene) + " · " + viewName(pageIndex - 1)
        : "적용 조건과 현장 확인";
    text(canvas, kind + " · " + subtitle, 25, 84, 20, DiagramView.INK);
    text(canvas, "참고용 · " + scene.model.name, 25, 108, 11, DiagramView.INK);
    text(canvas, LocalDate.now(ZoneId.of("Asia/Seoul")).toString(), 728, 38, 10, DiagramView.INK);
    text(canvas, "CRANE NOTE · beta0.7.007", 25, 582, 9, DiagramView.TEAL);
    // The total always reads 4, even when only some pages are exported.
    text(canvas, pageIndex + " / 4", 785, 582, 9, DiagramView.INK);
  }

  /**
   * Lays out the review text 792 wide, red when overweight, and shifts it so the first baseline
   * sits at y 132. It returns the bottom of the last line. For example, with baseline 21 and
   * bottom 58 it returns 169, and page then starts the picture at 179.
   */
  float reviewHeadline(Canvas canvas, CraneCore.Result result) {
    paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
    paint.setTextSize(REVIEW_FONT_SIZE);
    paint.setColor(result.overweight ? 0xffaa392a : DiagramView.INK);
    String review = t(LoadMetric.review(scene, result, loadMetricMode));
    StaticLayout layout = NativeText.layout(review, paint, 792);
    float first = 132;
    canvas.save();
    canvas.translate(25, first - layout.getLineBaseline(0));
    layout.draw(canvas);
    canvas.restore();
    return first + layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineBaseline(0);
  }

  void page(Canvas canvas, int pageNumber, int mode) throws Exception {
    header(canvas, pageNumber);
    // Evaluated once per page; r feeds the headline, the distances and the totals on both kinds of
    // page.
    CraneCore.Result r = CraneCore.evaluate(scene, scene.pose);
    if (pageNumber <= 3) {
      float drawingTop = Math.max(145, reviewHeadline(canvas, r) + 10);
      Bitmap picture = drawing(pageNumber - 1);
      float maxWidth = 792;
      // The picture fits 792 wide and between drawingTop and y 497, but is never shorter than 180,
      // and is centred on x 421. For example, with top 179 an 1800×800 picture scales by 0.3975 to
      // 715.5×318 at x 63.25.
      float maxHeight = Math.max(180, 497 - drawingTop);
      float scale = Math.min(maxWidth / picture.getWidth(), maxHeight / picture.getHeight());
      float pictureWidth = picture.getWidth() * scale, pictureHeight = picture.getHeight() * scale;
      float pictureX = 421 - pictureWidth / 2;
      canvas.drawBitmap(picture, null, new RectF(pictureX, drawingTop, pictureX + pictureWidth, drawingTop + pictureHeight), paint);
      // drawing() makes a new bitmap on every call, so it is recycled as soon as it has been
      // drawn.
      picture.recycle();
      text(canvas, "작업반경 " + LengthUnits.length(scene, r.radius) + "    붐 높이 " + LengthUnits.length(scene, r.height) + "    건물·장애물 경계부터 거리 " + LengthUnits.length(scene, r.entry), 25, 514, 11, DiagramView.INK);
      String boom = LengthUnits.length(scene, scene.boom.length);
      String angle = scene.pose == null ? "각도 미선택" : CraneCore.fmt(scene.pose.angle) + "°";
      String bearing = CraneCore.fmt(CraneCore.swingAngle(scene.bearing)) + "°";
      text(canvas, "붐 " + boom + " · " + angle + " · " + LengthUnits.catalogLabel(scene, AppLanguage.text(scene.aux.name)) + " · 회전 " + bearing, 25, 531, 10, DiagramView.INK);
      // Capacity lines need a selected pose. Without one, only the distance and boom lines appear.
      if (scene.pose != null) {
        String limit;
        // Manual models show no load figure. Held ratings show the last listed value, and all
        // other ratings show the rated gross load.
        if (scene.model.manual) limit = "임의 모델 · 하중 검증 제공 안 함";
        else limit = CraneCore.rating(scene, scene.pose).held
            ? "마지막 기재값 " + CraneCore.mass(CraneCore.rating(scene, scene.pose).limit)
            : "정격총하중 " + CraneCore.mass(CraneCore.rating(scene, scene.pose).gross);
        wrapped(canvas, "03  " + limit + " · 인양물 " + CraneCore.mass(scene.payload), 25, 547, 465, 10);
        String review = CraneCore.reviewText(scene, r);
        // 검토 문구의 둘째 줄부터 오른쪽 칸에 표시합니다.
        if (review.contains("\n")) wrapped(canvas, review.substring(review.indexOf("\n") + 1), 505, 547, 300, 9);
        wrapped(canvas, LoadMetric.components(scene)
          + " · " + LoadMetric.totalText(scene, r)
          + (CraneCore.reevingText(CraneCore.rating(scene, scene.pose)).isEmpty() ? "" : " · " + CraneCore.reevingText(CraneCore.rating(scene, scene.pose))),
          25, 560, 580, 9);
      }
      // Drawing pages end here; everything below builds page 4.
      return;
    }
    // Notes are collected in display order: fixed warnings, source, pose-dependent load details,
    // chart conditions, filtered aux notes, then one line per object.
    List<String> notes = new ArrayList<>();
    notes.add(CraneCore.WARNING);
    notes.add("붐 접근 한도는 설정한 건물·장애물에만 적용합니다. 없음은 추가 한도 0m이며, 물체 자체의 간섭은 계속 검토합니다.");
    notes.add("아우트리거 최대 전개 · 평탄하고 단단한 지반 · 권상줄·후크·보조 붐 구성과 현장 여건을 실제 작업 전에 확인해야 합니다.");
    notes.add(scene.model.manual
        ? CraneCore.MANUAL_NOTICE
        : "제원 원본: " + scene.model.pdf + " · "
            + (scene.pose == null ? "" : CraneCore.rating(scene, scene.pose).page + "쪽")
            + " · 도면 기준점과 크레인 외형은 참고 모델링입니다.");
    if (scene.pose != null && !scene.model.manual) {
      notes.add("고정 후크 " + CraneCore.mass(CraneCore.rating(scene, scene.pose).hook)
          + " · 줄걸이 " + (Double.isFinite(scene.sling)
          ? CraneCore.mass(scene.sling) : "미입력")
          + " · " + LoadMetric.totalText(scene, r)
          + " · " + LoadMetric.review(scene, r, loadMetricMode));
      if (!CraneCore.reevingText(CraneCore.rating(scene, scene.pose)).isEmpty())
        notes.add(CraneCore.reevingText(CraneCore.rating(scene, scene.pose)));
      if (scene.allowCapacityExceed)
        notes.add("제원초과 작업 허용 선택 · 중량에 따른 각도 선택 제한 해제");
      if (CraneCore.rating(scene, scene.pose).held)
        notes.add("선택 각도의 정격용량이 아니라 원본의 마지막 기재값입니다. 고각도에서 실제 용량을 확정하지 않습니다.");
    }
    notes.add(scene.model.manual
        ? "차체·아우트리거·붐 기준점은 형식별 예시이며 실제 설치 치수를 제공하지 않습니다."
        : "아우트리거 외곽: " + LengthUnits.length(scene, scene.model.footWidth)
            + " × " + LengthUnits.length(scene, scene.model.footLength)
            + " · 면적 " + LengthUnits.area(scene, scene.model.footWidth * scene.model.footLength)
            + ". 미확인 치수는 원본 확인 필요.");
    if (scene.model.frontChart != null) {
      notes.add("적용 제원: " + CraneCore.chartLabel(scene));
      if (!scene.capacityMode.equals("standard"))
        notes.add(CraneCore.frontCondition(scene));
      if (!scene.capacityMode.equals("standard") && !scene.aux.id.equals("none"))
        notes.add("보조 붐 전방 특별 제원은 원본 검증 전이며 해당 구간의 용량을 제공하지 않습니다.");
    }
    // True only with a front chart in non-standard mode, a selected pose, and a rating object
    // other than the pose itself.
    boolean frontRating = scene.model.frontChart != null
        && !scene.capacityMode.equals("standard")
        && scene.pose != null && CraneCore.rating(scene, scene.pose) != scene.pose;
    // With a front chart, two range notes are skipped. The 360° note is skipped only when
    // frontRating holds.
    for (String note : scene.aux.notes) {
      if (scene.model.frontChart != null && (
          note.equals("선택 붐각이 원본의 작동각 범위를 벗어났습니다.")
              || note.equals("원본 하중표의 반경 범위를 벗어났습니다.")
              || (frontRating && note.equals("등록된 원본 표는 360˚ 조건입니다."))))
        continue;
      notes.add(note);
    }
    for (CraneCore.Obj object : scene.objects) {
      notes.add(SceneText.objectLabel(object) + (object.isPayload() ? " · 양중·인양물 (후크 고정)" : "") + " · 높이×가로×세로 " + LengthUnits.dimensions(scene, object) + " · 바닥 " + LengthUnits.length(scene, object.base) + " · X " + LengthUnits.number(scene, object.x) + " / Y " + LengthUnits.length(scene, object.y) + " · 붐 접근 한도 " + (object.clearance > 0 ? LengthUnits.length(scene, object.clearance) : "없음"));
    }
    // Dry runs try sizes from 10 down to 6 in steps of 0.5, and the notes are drawn at the first
    // size that fits. If even 6 overflows, the export fails with an IOException.
    float size = 10f;
    while (size >= 6f && !flow(null, notes, size)) size -= 0.5f;
    if (size < 6f) throw new IOException("안내 문구가 페이지를 초과합니다. 구축물 수를 줄여 주세요.");
    flow(canvas, notes, size);
  }

  /**
   * Places bulleted notes in columns 248 wide and 271 apart, starting at y 134. A new column
   * starts once y passes 550. Lines advance by 1.65×size, with an extra 0.6×size between notes. A
   * null canvas only measures, which is how page picks a size.
   */
  boolean flow(Canvas canvas, List<String> notes, float size) {
    float x = 25, y = 134; int column = 0; float columnWidth = 248;
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(size);
    for (String note : notes) {
      List<String> lines = NativeText.lines("• " + t(note), paint, columnWidth);
      for (String line : lines) {
        if (y > 550) { column++; x = 25 + column * 271; y = 134; }
        // A third column move means the notes did not fit in columns 0 to 2.
        if (column > 2) return false;
        if (canvas != null) readyText(canvas, line, x, y, size, DiagramView.INK);
        y += size * 1.65f;
      }
      y += size * .6f;
    }
    return true;
  }

  /**
   * Any mode other than 3D or plan is labelled as the side view.
   */
  String viewName(int mode) { return mode == DiagramView.SPATIAL ? "3D" : mode == DiagramView.PLAN ? "평면도" : "측면도"; }

  /**
   * 0 selects all four pages. Any other value becomes a single-page list that validatePages
   * range-checks later.
   */
  static List<Integer> selectedPages(int selectedPage) {
    return selectedPage == 0 ? Arrays.asList(1, 2, 3, 4) : Collections.singletonList(selectedPage);
  }

  static List<Integer> validatePages(List<Integer> pages) {
    if (pages == null || pages.isEmpty())
      throw new IllegalArgumentException("출력할 페이지를 하나 이상 선택해 주세요.");
    // Sorts the pages and drops duplicates, so [3,1,3] becomes [1,3].
    TreeSet<Integer> selected = new TreeSet<>(pages);
    if (selected.first() < 1 || selected.last() > 4)
      throw new IllegalArgumentException("출력 페이지는 1~4페이지입니다.");
    return new ArrayList<>(selected);
  }

  // 페이지 선택만 반영하며 두 번째 인자는 쓰지 않습니다.
  File pdf(int selectedPage, boolean separate) throws Exception {
    return pdf(selectedPages(selectedPage));
  }

  /**
   * The mode argument is not used; only the page selection matters.
   */
  File pdf(int selectedPage, int ignoredMode) throws Exception {
    return pdf(selectedPages(selectedPage));
  }

  /**
   * Each selected page becomes a 842×595 PDF page numbered consecutively, so a page-4-only export
   * is a one-page document.
   */
  File pdf(List<Integer> selectedPages) throws Exception {
    List<Integer> pages = validatePages(selectedPages);
    File target = file("_검토서.pdf");
    PdfDocument document = new PdfDocument();
    try {
      int outputPage = 0;
      for (int pageNumber : pages) {
        PdfDocument.Page output = document.startPage(
            new PdfDocument.PageInfo.Builder(842, 595, ++outputPage).create());
        // finishPage runs even if drawing throws, and the outer finally closes the document. The
        // file is written only after every page has finished.
        try { page(output.getCanvas(), pageNumber, pageNumber - 1); }
        finally { document.finishPage(output); }
      }
      try (OutputStream stream = new FileOutputStream(target)) {
        document.writeTo(stream);
      }
    } finally {
      document.close();
    }
    return target;
  }

  List<File> png(int selectedPage, boolean separate) throws Exception {
    return png(selectedPages(selectedPage));
  }

  List<File> png(int selectedPage, int ignoredMode) throws Exception {
    return png(selectedPages(selectedPage));
  }

  List<File> png(List<Integer> selectedPages) throws Exception {
    return images(selectedPages, Bitmap.CompressFormat.PNG, ".png", 100);
  }

  List<File> jpeg(List<Integer> selectedPages) throws Exception {
    return images(selectedPages, Bitmap.CompressFormat.JPEG, ".jpg", 95);
  }

  /**
   * Each page uses a 1684×1190 bitmap, twice the PDF size, and the canvas is scaled by 2 so page()
   * keeps PDF coordinates.
   */
  private List<File> images(List<Integer> selectedPages, Bitmap.CompressFormat format,
      String extension, int quality) throws Exception {
    List<File> files = new ArrayList<>();
    for (int pageNumber : validatePages(selectedPages)) {
      File target = file("_" + pageNumber + "_"
          + (pageNumber <= 3 ? viewName(pageNumber - 1) : "적용조건") + extension);
      Bitmap image = Bitmap.createBitmap(1684, 1190, Bitmap.Config.ARGB_8888);
      try {
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        canvas.scale(2, 2);
        page(canvas, pageNumber, pageNumber - 1);
        try (OutputStream stream = new FileOutputStream(target)) {
          // compress reports failure by returning false, which is turned into an IOException here.
          // The bitmap is recycled either way, and the file is listed only after it is written.
          if (!image.compress(format, quality, stream))
            throw new IOException("이미지 저장 실패");
        }
      } finally {
        image.recycle();
      }
      files.add(target);
    }
    return files;
  }

  /**
   * Converts the files to content URIs under the packageName + ".files" FileProvider authority.
   * One file uses ACTION_SEND; several use ACTION_SEND_MULTIPLE.
   */
  static void share(Context context, List<File> files, String mimeType) {
    if (files == null || files.isEmpty())
      throw new IllegalArgumentException("출력할 페이지를 하나 이상 선택해 주세요.");
    ArrayList<Uri> uris = new ArrayList<>();
    for (File file : files) {
      uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file));
    }
    Intent intent = new Intent(files.size() == 1
        ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
        .setType(mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    // 모든 URI를 ClipData에 담아 읽기 권한을 함께 넘깁니다.
    ClipData clip = new ClipData(AppLanguage.text("내보내기"), new String[]{mimeType},
        new ClipData.Item(uris.get(0)));
    for (int i = 1; i < uris.size(); i++) clip.addItem(new ClipData.Item(uris.get(i)));
    intent.setClipData(clip);
    Intent chooser = Intent.createChooser(intent, AppLanguage.text("저장 또는 공유"));
    // The clip is set on the chooser as well, so the read grant reaches the app picked there.
    chooser.setClipData(clip);
    chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(chooser);
  }
}
