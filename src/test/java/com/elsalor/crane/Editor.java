/*
 * Boots MainActivity under Robolectric the way the app starts, then drives its views and dialogs.
 * start stores the language, builds the activity, runs the paused main looper past the startup
 * delay, then waits with await and settle until the editor's diagram exists. await and settle
 * alternate between the real worker thread and the main looper, which only runs when idled. The
 * click, choose and press helpers idle the looper after acting, so each test can assert right
 * after the UI work it triggered.
 */
package com.elsalor.crane;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Test helper: starts MainActivity into the editor as the app does, and drives its views and dialogs. */
final class Editor {
    private Editor() {}

    /** Opens the app with a language already chosen, past the splash and member check, into the editor. */
    static MainActivity start(String language) {
        // A null language leaves the stored choice as it is, so a test can see the first-launch
        // language dialog or keep a language chosen in an earlier start.
        if (language != null) AppLanguage.set(RuntimeEnvironment.getApplication(), language);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused looper's clock by 300 ms, so main-thread tasks posted with delays
        // inside that window run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        await(() -> activity.diagram != null);
        settle(activity);
        return activity;
    }
    /**
     * The tests' labels are Korean, so Korean is the default.
     */
    static MainActivity start() { return start("ko"); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /** Runs the main looper until done holds; the worker is a real thread. */
    static void await(BooleanSupplier done) {
        // Polls every 10 ms for at most 30 s. Each pass idles the main looper so the results the
        // worker posts back can run and make done true.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(); try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }
    /** Waits until the worker has run what was posted to it, and the UI what the worker posted back. */
    static void settle(MainActivity activity) {
        // Each round blocks on a no-op submitted to the worker, then idles the UI. Three rounds
        // let worker-to-UI-to-worker hand-offs finish up to that depth.
        for (int i = 0; i < 3; i++) { try { activity.worker.submit(() -> {}).get(); } catch (Exception e) { throw new IllegalStateException(e); } idle(); }
    }

    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    /** Clicks the list item of a dialog (setItems, single or multi choice) whose text is label. */
    static void choose(AlertDialog dialog, String label) {
        ListView list = dialog.getListView();
        // Items are compared through String.valueOf, so both String and other CharSequence items
        // match. Only the first match is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) { shadowOf(list).performItemClick(i); idle(); return; }
        fail("no item " + label);
    }
    static void press(AlertDialog dialog, int which) { dialog.getButton(which).performClick(); idle(); }
    /** The first view under root whose text is text, or whose tag is text. */
    static <T extends View> T find(View root, String text) {
        View found = search(root, text);
        if (found == null) fail("no view " + text);
        @SuppressWarnings("unchecked") T result = (T) found; return result;
    }
    static View search(View view, String text) {
        // Depth-first, parent before children; a matching tag wins over text, and contentEquals
        // also matches styled text.
        if (text.equals(view.getTag()) || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = search(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }
    static void click(View root, String text) { find(root, text).performClick(); idle(); }
    /**
     * Same depth-first order as search, the root included; returns null instead of failing when no
     * view is of kind.
     */
    static <T extends View> T first(View view, Class<T> kind) {
        if (kind.isInstance(view)) return kind.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { T found = first(((ViewGroup) view).getChildAt(i), kind); if (found != null) return found; }
        return null;
    }
    /** Opens the ⋯ menu and picks item; returns the dialog it opened, if any. */
    static AlertDialog menu(MainActivity app, String item) { app.moreButton.performClick(); idle(); choose(dialog(), item); return dialog(); }
    /** ＋ 추가, the type's button, the editor's fields by tag and value, then 적용; returns the editor. */
    static AlertDialog add(MainActivity app, String type, String... fields) {
        click(app.getWindow().getDecorView(), "＋ 추가"); click(dialog().getWindow().getDecorView(), type);
        // fields alternate tag and value, so an odd count runs past the array's end.
        AlertDialog editor = dialog(); for (int i = 0; i < fields.length; i += 2) ((android.widget.EditText) find(editor.getWindow().getDecorView(), fields[i])).setText(fields[i + 1]);
        press(editor, AlertDialog.BUTTON_POSITIVE); settle(app); return editor;
    }
}
