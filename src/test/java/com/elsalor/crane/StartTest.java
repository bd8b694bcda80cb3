/*
 * Walks a first launch on the main looper's clock. The splash root shows its progress bar, the
 * editor then opens with the free model and a six-entry language dialog, and a boom change writes
 * free-project.json and is restored when a second activity starts.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void splashThenFreeModelEditorAsksLanguageAndRestoresTheFreeProject() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("brand-splash", app.root.getTag());
        assertTrue(app.root.getChildAt(1) instanceof ProgressBar);
        // The splash still holds at 200 ms; the further 60 ms lets entry begin, after which the
        // test waits for the diagram to exist.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(app.entered);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        Editor.await(() -> app.diagram != null); Editor.settle(app);
        assertEquals(MainActivity.FREE_MODEL, app.scene.model.id);
        assertTrue(app.modelButton.getText().toString().contains("KATO MR-130Ri"));
        assertTrue(app.result.getText().toString().contains("인양물 중량 입력 필요"));
        AlertDialog language = Editor.dialog();
        assertTrue(language.isShowing() && language.getListView().getCount() == 6);
        Editor.press(language, AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
        app.boomPicker.setSelection(1); Editor.settle(app);
        assertTrue(new File(app.getFilesDir(), "free-project.json").exists());
        MainActivity next = Editor.start(null);
        // The latest dialog is still the first language dialog, so the second start showed no new
        // one.
        assertSame(language, Editor.dialog());
        // Boom row 1 chosen before the restart comes back as b14.7, both in the scene and in the
        // spinner.
        assertEquals("b14.7", next.scene.boom.id);
        assertEquals("원붐 14.7m", next.boomPicker.getSelectedItem());
    }
}
