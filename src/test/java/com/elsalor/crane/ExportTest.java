/*
 * Covers project files, the report and its outputs, the model chart PDF and restore checks. The
 * app's document pickers are answered through the shadow activity, with files in the cache folder.
 * The Printer shadow keeps the print adapter so the test can call onLayout and onWrite itself. The
 * PDFs are checked as text: pages counts page objects, and the footers such as "(2 / 4)" show
 * which report pages are present.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExportTest.Printer.class)
public class ExportTest {
    /**
     * Replaces PrintManager.print. It only stores the adapter and returns no job, and nothing is
     * printed.
     */
    @Implements(PrintManager.class) public static class Printer {
        static PrintDocumentAdapter adapter;
        /**
         * The field is static, so it keeps the last adapter from any test until the next print
         * call replaces it.
         */
        @Implementation protected PrintJob print(String name, PrintDocumentAdapter given, PrintAttributes attributes) { adapter = given; return null; }
    }

    /** FileProvider keeps the first test's cache folder in a static map; each test has its own. */
    @Before public void freshFileProvider() { ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear(); }

    /**
     * PDF and JSON are both read as UTF-8 text. The ASCII page markers and footers survive that
     * decoding even where binary streams do not.
     */
    static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
    /** Answers the document picker the app opened with request code with file, and waits for the copy. */
    static File answer(MainActivity app, int request, File file) {
        // Takes and removes the next request, so each picker has to be answered once and in order.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // In these tests 202 is the save request (create document) and any other code is the load
        // request (open document).
        assertEquals(request == 202 ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT, started.intent.getAction());
        // The result points the app at a plain file URI. The app's copy runs through the worker,
        // and settle waits for it.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Editor.settle(app);
        return file;
    }
    /** Opens 검토서 출력 or 공유, picks kind, unticks the given page rows, and presses button. */
    static void export(MainActivity app, String menu, String kind, int button, String... untick) {
        Editor.click(app.getWindow().getDecorView(), app.t(menu));
        Editor.choose(Editor.dialog(), app.t(kind));
        AlertDialog pages = Editor.dialog();
        for (String row : untick) Editor.choose(pages, app.t(row));
        Editor.press(pages, button); Editor.settle(app);
    }
    /**
     * Splitting with limit -1 keeps trailing empty pieces, so the count is the number of pieces
     * less one. For example, "a/Type/Page/b/Type/Page/" gives 3 pieces, which is 2 pages. The
     * trailing slash keeps the "/Type/Pages" tree node from being counted.
     */
    static int pages(String pdf) { return pdf.split("/Type/Page/", -1).length - 1; }

    @Test public void projectFileSavesLoadsAndAutosaves() throws Exception {
        MainActivity app = Editor.start();
        Editor.menu(app, "작업 이름");
        AlertDialog name = Editor.dialog();
        ((EditText) Editor.find(name.getWindow().getDecorView(), "작업 배치도")).setText("남측 양중");
        Editor.press(name, AlertDialog.BUTTON_POSITIVE);
        Editor.menu(app, "작업 파일 저장");
        JSONObject saved = new JSONObject(read(answer(app, 202, new File(app.getCacheDir(), "chosen.json"))));
        assertEquals("저장했습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("crane-native-project", saved.getString("format"));
        assertEquals("남측 양중", saved.getString("title"));
        assertEquals(MainActivity.FREE_MODEL, saved.getString("modelId"));
        File chosen = new File(app.getCacheDir(), "open.json");
        // A bearing of 400 is outside 0 to 360, so the next load must be refused.
        Files.write(chosen.toPath(), saved.put("title", "북측 양중").put("bearing", 400).toString().getBytes(StandardCharsets.UTF_8));
        Editor.menu(app, "작업 불러오기"); answer(app, 201, chosen);
        assertEquals("회전각: 0~360 범위로 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        // The refused load left the renamed title and the bearing of 0 in place.
        assertEquals("남측 양중", app.scene.title);
        assertEquals(0, app.scene.bearing, 0);
        Files.write(chosen.toPath(), saved.put("bearing", 90).toString().getBytes(StandardCharsets.UTF_8));
        Editor.menu(app, "작업 불러오기"); answer(app, 201, chosen);
        assertEquals("북측 양중", app.scene.title);
        assertEquals(90, app.scene.bearing, 0);
        // A fresh start reads the autosave, so the last accepted load had been written there.
        MainActivity next = Editor.start();
        assertEquals("북측 양중", next.scene.title);
        assertEquals(90, next.scene.bearing, 0);
        // With paid access at the start, the newer autosave (here the free model's) comes back.
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get(); ModelTest.grant(paid);
        // The activity is built by hand so that access is granted before the startup tasks run in
        // idleFor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); Editor.await(() -> paid.diagram != null); Editor.settle(paid);
        assertEquals("북측 양중", paid.scene.title);
    }

    @Test public void reportSavesPrintsAndShares() throws Exception {
        MainActivity app = Editor.start();
        // Pages 2 and 3 are unticked, so only pages 1 and 4 are saved.
        export(app, "검토서 출력", "PDF 저장", AlertDialog.BUTTON_POSITIVE, "2페이지 · 평면도·제원", "3페이지 · 3D 입체도·제원");
        String pdf = read(answer(app, 202, new File(app.getCacheDir(), "chosen.pdf")));
        assertTrue(pdf.startsWith("%PDF"));
        assertEquals(2, pages(pdf));
        // The footer total stays 4 even though only two pages were written.
        assertTrue(pdf.contains("(1 / 4)") && pdf.contains("(4 / 4)") && !pdf.contains("2 / 4") && pdf.contains("CRANE NOTE · 작업 배치도 · 측면도"));
        export(app, "검토서 출력", "인쇄", AlertDialog.BUTTON_NEUTRAL);
        PrintDocumentAdapter adapter = Printer.adapter;
        int[] count = {0};
        // Layout reports all four report pages. The page choice only applies in onWrite.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() { @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { count[0] = info.getPageCount(); } }, null);
        assertEquals(4, count[0]);
        File printed = new File(app.getCacheDir(), "printed.pdf"); PageRange[][] written = {null};
        try (ParcelFileDescriptor target = ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            // PageRange is zero-based, so ranges 1 and 3 ask for report pages 2 and 4.
            adapter.onWrite(new PageRange[] {new PageRange(1, 1), new PageRange(3, 3)}, target, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() { @Override public void onWriteFinished(PageRange[] pages) { written[0] = pages; } });
        }
        pdf = read(printed);
        assertEquals(2, pages(pdf));
        assertTrue(pdf.contains("(2 / 4)") && pdf.contains("(4 / 4)") && !pdf.contains("1 / 4") && !pdf.contains("3 / 4"));
        // The callback gets back the ranges exactly as they were requested.
        assertEquals("[PageRange[1 - 1], PageRange[3 - 3]]", Arrays.toString(written[0]));
        // With pages 1 to 3 unticked, only page 4 is shared.
        export(app, "공유", "PDF 공유", AlertDialog.BUTTON_POSITIVE, "1페이지 · 측면도·제원", "2페이지 · 평면도·제원", "3페이지 · 3D 입체도·제원");
        Intent chooser = shadowOf(app).getNextStartedActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // 42 is the length of this prefix: the FileProvider authority followed by the exports
        // path.
        assertEquals("content://com.elsalor.crane.files/exports/", uri.toString().substring(0, 42));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) { pdf = new String(AccessClient.read(in, 10_000_000), StandardCharsets.UTF_8); }
        assertEquals(1, pages(pdf));
        assertTrue(pdf.contains("(4 / 4)"));
        // With no rows unticked, JPEG sharing sends one image per page.
        export(app, "공유", "사진(JPEG) 공유", AlertDialog.BUTTON_NEUTRAL);
        send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> images = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(4, images.size());
        assertEquals(4, send.getClipData().getItemCount());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        for (Uri image : images) try (InputStream in = app.getContentResolver().openInputStream(image)) { byte[] jpeg = AccessClient.read(in, 10_000_000); assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8); }
        assertTrue(images.get(3).getPath().endsWith("_4_적용조건.jpg"));
        MainActivity english = Editor.start("en");
        export(english, "검토서 출력", "PDF 저장", AlertDialog.BUTTON_NEUTRAL);
        pdf = read(answer(english, 202, new File(english.getCacheDir(), "english.pdf")));
        assertEquals(4, pages(pdf));
        // (?s) lets the dot match newlines, and the class covers every precomposed Hangul
        // syllable, so no Korean text may appear anywhere in the file.
        assertFalse(pdf.matches("(?s).*[\\uAC00-\\uD7A3].*"));
    }

    @Test public void modelChartPdfSavesAndManualModelHasNone() throws Exception {
        MainActivity app = Editor.start();
        Editor.menu(app, "선택 모델 PDF");
        // peek leaves the request in place, so answer can still take it.
        Intent picker = shadowOf(app).peekNextStartedActivityForResult().intent;
        assertEquals("application/pdf", picker.getType());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).endsWith("_제원표.pdf"));
        File saved = answer(app, 202, new File(app.getCacheDir(), "chart.pdf"));
        // The saved file must equal the bundled chart asset byte for byte.
        assertArrayEquals(AccessClient.read(app.getAssets().open("catalog-pdf/kato-mr130ri.pdf"), 50_000_000), Files.readAllBytes(saved.toPath()));
        // Grants access through app.rights before opening the manual boom editor.
        app.rights.grantPlay(System.currentTimeMillis() + 3_600_000, System.currentTimeMillis());
        app.manualBoomButton.performClick(); Editor.idle();
        Editor.press(Editor.dialog(), AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
        assertTrue(app.scene.model.manual);
        Editor.menu(app, "선택 모델 PDF");
        assertEquals("직접 선택 모델에는 제원표 PDF가 없습니다.", ShadowToast.getTextOfLatestToast());
        // The chart menu opens no picker for a manual model.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
    }

    /** Each file differs from a good one in one field; restore refuses it with its message and the scene keeps its state. */
    @Test public void restoreRefusesBadFilesAndKeepsTheScene() throws Exception {
        // Tests restore directly on the core classes, with no activity.
        CraneCore.Model model = new CatalogStore(RuntimeEnvironment.getApplication()).load(MainActivity.FREE_MODEL);
        CraneCore.Scene scene = new CraneCore.Scene(); scene.select(model); scene.title = "남측 양중";
        CraneCore.Obj wall = new CraneCore.Obj("building", 0, 0); wall.id = "wall"; scene.objects.add(wall);
        // many holds 23 objects, more than restore accepts, as its expected message shows.
        String good = scene.json().toString(), many = "[" + String.join(",", java.util.Collections.nCopies(23, "{}")) + "]";
        String[][] cases = {
            {"version", "8", "작업 파일 형식 또는 제원 출처가 다릅니다."},
            {"sourceSha256", "\"00\"", "작업 파일 형식 또는 제원 출처가 다릅니다."},
            {"boomId", "\"b99\"", "붐 구성 확인"},
            {"auxId", "\"x\"", "보조 붐 확인"},
            {"bearing", "360.5", "회전각: 0~360 범위로 입력해 주세요."},
            {"payloadKg", "0", "인양물 중량: 0~4200000 범위로 입력해 주세요."},
            {"title", "\"줄\\n바꿈\"", "작업 이름 확인"},
            {"objects", many, "저장 파일의 구축물 수를 확인해 주세요."},
            {"objects", "[" + wall.json() + "," + wall.json() + "]", "중복 구축물"},
            {"objects", "[" + wall.json().put("x", 251) + "]", "X 위치: -250~250 범위로 입력해 주세요."},
            {"allowCapacityExceed", "\"yes\"", "제원초과 작업 허용 설정 확인"},
            {"capacityMode", "\"front-special\"", "방향별 제원 선택 확인"}};
        for (String[] bad : cases) {
            // JSONTokener parses each replacement as JSON, so "8" becomes a number, the quoted
            // cases become strings and the array cases become JSONArrays.
            JSONObject file = new JSONObject(good).put(bad[0], new org.json.JSONTokener(bad[1]).nextValue());
            // fail throws AssertionError, not IllegalArgumentException. It escapes the catch and
            // fails the test with the field's name.
            try { scene.restore(file, model); fail(bad[0]); } catch (IllegalArgumentException e) { assertEquals(bad[2], e.getMessage()); }
            // The whole serialized scene must match the good one, so a refused restore leaves no
            // partial change.
            assertEquals(good, scene.json().toString());
        }
        // Kept: an unknown pose restores as no pose; a version 2 file moves the margin onto its buildings.
        scene.restore(new JSONObject(good).put("poseId", "gone").put("version", 2).put("margin", 3), model);
        // The unknown pose id "gone" restores as no pose and does not throw.
        assertNull(scene.pose);
        // The version 2 file's margin of 3 lands on the building's clearance.
        assertEquals(3, scene.objects.get(0).clearance, 0);
        assertEquals(0, scene.margin, 0);
    }

    @Test public void pageChoiceAndPrintSelection() throws Exception {
        // validatePages sorts and removes duplicates, so [3, 1, 3] becomes [1, 3].
        assertEquals(Arrays.asList(1, 3), NativeReport.validatePages(Arrays.asList(3, 1, 3)));
        // An empty list, page 0 and pages past 4 are all refused.
        for (List<Integer> bad : Arrays.asList(new ArrayList<Integer>(), Arrays.asList(0, 1), Arrays.asList(4, 5)))
            try { NativeReport.validatePages(bad); fail(); } catch (IllegalArgumentException expected) {}
        // An argument of 0 gives all four pages.
        assertEquals(Arrays.asList(1, 2, 3, 4), NativeReport.selectedPages(0));
        CraneCore.Scene scene = new CraneCore.Scene(); scene.select(new CatalogStore(RuntimeEnvironment.getApplication()).load(MainActivity.FREE_MODEL));
        // Pages asked for as [4, 2] still come out in page order, 2 before 4.
        String pdf = read(new NativeReport(RuntimeEnvironment.getApplication(), scene).pdf(Arrays.asList(4, 2)));
        assertEquals(2, pages(pdf));
        assertTrue(pdf.indexOf("(2 / 4)") > 0 && pdf.indexOf("(2 / 4)") < pdf.indexOf("(4 / 4)"));
        List<Integer> chosen = Arrays.asList(1, 2, 4);
        // Print ranges index into the chosen list. With chosen [1, 2, 4], range 1 to 2 covers
        // positions 1 and 2, which are pages 2 and 4.
        assertEquals(Arrays.asList(2, 4), MainActivity.printSelection(chosen, new PageRange[] {new PageRange(1, 2)}));
        // The overlapping ranges 0 to 1 and 1 to 9 give each page once, and positions past the
        // list's end are ignored.
        assertEquals(chosen, MainActivity.printSelection(chosen, new PageRange[] {new PageRange(0, 1), new PageRange(1, 9)}));
        // Range 3 to 5 lies past the three chosen pages, and range 2 to 2 gives page 4.
        assertEquals(Arrays.asList(4), MainActivity.printSelection(chosen, new PageRange[] {new PageRange(3, 5), new PageRange(2, 2)}));
        // ALL_PAGES returns the whole chosen list.
        assertEquals(chosen, MainActivity.printSelection(chosen, new PageRange[] {PageRange.ALL_PAGES}));
    }
}
