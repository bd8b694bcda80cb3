/*
 * Checks the language flow: the first start asks for a language, English survives a restart, and
 * the menu can switch to Arabic. english finds the English labels and checks the readouts the
 * default model shows at start.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
    static void english(MainActivity app) {
        View root = app.getWindow().getDecorView();
        // find fails the test if any of these labels is missing.
        for (String label : new String[]{"Side view", "Plan view", "3D view", "＋ Add", "Report", "Share", "Show values", "Allow over-capacity work"}) Editor.find(root, label);
        assertEquals("Main boom 23.5m", app.boomPicker.getSelectedItem());
        assertEquals("No jib", app.auxPicker.getSelectedItem());
        assertEquals("Boom angle 60° · Swing 0°\nWorking radius 10.75m · Boom height 23.25m", app.metric.getText().toString());
        assertTrue(app.capacityReadout.getText().toString().startsWith("Rated load 2300kg"));
        assertEquals("Enter the load weight", app.result.getText().toString());
    }

    @Test public void firstLaunchAsksAndEnglishStaysAfterRestart() {
        // With no language stored, this start shows the language dialog.
        MainActivity app = Editor.start(null);
        AlertDialog first = Editor.dialog();
        assertEquals("Language · 언어 · 日本語 · Idioma · भाषा · اللغة", org.robolectric.Shadows.shadowOf(first).getTitle().toString());
        // The dialog cannot be cancelled, so a language has to be chosen.
        assertFalse(org.robolectric.Shadows.shadowOf(first).isCancelable());
        Editor.choose(first, "English");
        assertEquals("OK", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Editor.press(first, AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
        english(app);
        MainActivity again = Editor.start(null);
        // The second start shows no new dialog, so the latest dialog is still the first one.
        assertSame(first, ShadowDialog.getLatestDialog());
        english(again);
        // The menu item switches to Arabic, which runs right to left.
        Editor.click(again.getWindow().getDecorView(), "⋯"); Editor.choose(Editor.dialog(), "Language");
        Editor.choose(Editor.dialog(), "العربية"); Editor.press(Editor.dialog(), AlertDialog.BUTTON_POSITIVE);
        Editor.find(again.getWindow().getDecorView(), "منظر جانبي");
        // After the switch to Arabic, the result text uses the first-strong text direction with
        // right to left as the fallback.
        assertEquals(View.TEXT_DIRECTION_FIRST_STRONG_RTL, again.result.getTextDirection());
    }
}
