/*
 * Checks AppLanguage through its static state, so each test first calls use to load the table and
 * choose a language; use(null) only loads and keeps any saved choice. The expected texts come from
 * assets/translations.tsv and follow it.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest {
    static Context use(String code) { Context c = RuntimeEnvironment.getApplication(); AppLanguage.init(c); if (code != null) AppLanguage.set(c, code); return c; }

    @Test public void numbersUnitsTokensAndNamesStay() {
        use("en");
        assertEquals("Boom angle 60° · Swing 0°\nWorking radius 12.5m · Boom height 30m",
                AppLanguage.text("붐 각도 60° · 회전 0°\n작업반경 12.5m · 붐 높이 30m"));
        assertEquals("\uE0001\uE001 · Edit", AppLanguage.text("\uE0001\uE001 · 편집"));
        CraneCore.Scene scene = new CraneCore.Scene();
        // Text passed through SceneText.literal stays Korean while the rest is translated.
        assertEquals("건물 · Edit", SceneText.text(scene, SceneText.literal("건물") + " · 편집"));
        assertEquals("Hoist line 4 parts · G5 basis assumed", AppLanguage.text("권상줄 4줄 · G5 기준 가정"));
    }

    @Test public void longestPhraseWinsAndUnknownTextStays() {
        use("en");
        // The longer phrase is matched before any shorter one inside it.
        assertEquals("No jib · edit", AppLanguage.text("보조 붐 없음 · 수정"));
        assertEquals("Main boom length: 1~200 (allowed range).", AppLanguage.text("원붐 길이: 1~200 범위로 입력해 주세요."));
        // Korean with no known phrase is returned unchanged.
        assertEquals("알 수 없는 문구 7", AppLanguage.text("알 수 없는 문구 7"));
        use("ko");
        assertEquals("보조 붐 없음 · 수정", AppLanguage.text("보조 붐 없음 · 수정"));
    }

    @Test public void choiceIsSavedAndArabicIsRtl() {
        Context c = use(null);
        assertFalse(AppLanguage.hasSelection(c));
        assertEquals("ko", AppLanguage.code());
        assertFalse(AppLanguage.isRtl());
        // init runs again to show that the choice is read back from preferences.
        use("ar"); AppLanguage.init(c);
        assertTrue(AppLanguage.hasSelection(c) && AppLanguage.isRtl());
        assertEquals(5, AppLanguage.selectedIndex());
        assertEquals("اللغة", AppLanguage.menuLabel());
        // Reads the Spanish column even though Arabic is current; Korean gives the word itself.
        assertEquals("Aceptar", AppLanguage.confirmationLabel("es"));
        assertEquals("확인", AppLanguage.confirmationLabel("ko"));
    }
}
