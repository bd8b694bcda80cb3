/*
 * Translates the app's Korean text into the saved language by substituting phrases. init loads the
 * table once, sorts the rows by Korean length, reads the saved code, and builds from/to for that
 * column only. text answers from a cache and calls translate on a miss; translate splits the
 * string around the longest matching phrase and recurses on both sides. Because table and column
 * are static, init must run before text, code or confirmationLabel. set saves a code and reruns
 * init, which also empties the cache.
 */
package com.elsalor.crane;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The chosen UI language and the translation of the app's Korean text. assets/translations.tsv
 * has a header line, then one phrase a line with one tab-separated column per code of CODES,
 * Korean first; an empty cell leaves that phrase in Korean.
 */
final class AppLanguage {
    private AppLanguage() {}

    static final String[] CODES = {"ko", "en", "ja", "es", "hi", "ar"};
    static final String[] NAMES = {"한국어", "English", "日本語", "Español", "हिन्दी", "العربية"};
    static List<String[]> table;
    /**
     * Index into both CODES and each table row; 0 is Korean and turns translation off.
     */
    static int column;
    // Phrases of the current language with a translation, longest Korean first.
    static String[] from = {}, to = {};
    static final Map<String, String> cache = new HashMap<>();

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("language", Context.MODE_PRIVATE); }

    /** Loads the table once and the saved language, Korean until one is chosen. */
    static void init(Context c) {
        if (table == null) try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getAssets().open("translations.tsv"), StandardCharsets.UTF_8))) {
            List<String[]> rows = new ArrayList<>(); in.readLine();
            for (String line; (line = in.readLine()) != null; ) rows.add(line.split("\t", -1));
            // Longest Korean first, so translate meets a phrase before any shorter phrase
            // contained in it.
            rows.sort((a, b) -> b[0].length() - a[0].length()); table = rows;
        } catch (Exception e) { throw new IllegalStateException(e); }
        // An unknown saved code gives indexOf -1, which Math.max turns into 0, Korean.
        column = Math.max(0, Arrays.asList(CODES).indexOf(prefs(c).getString("code", "ko")));
        List<String> keys = new ArrayList<>(), values = new ArrayList<>();
        // Rows too short for the column, or with an empty cell, are left out, so those phrases
        // stay Korean.
        for (String[] row : table) if (column > 0 && column < row.length && !row[column].isEmpty()) { keys.add(row[0]); values.add(row[column]); }
        from = keys.toArray(new String[0]); to = values.toArray(new String[0]); cache.clear();
    }
    static boolean hasSelection(Context c) { return prefs(c).contains("code"); }
    static void set(Context c, String code) { prefs(c).edit().putString("code", code).apply(); init(c); }
    static String code() { return CODES[column]; }
    static String[] codes() { return CODES.clone(); }
    static String[] nativeNames() { return NAMES.clone(); }
    static int selectedIndex() { return column; }
    static boolean isRtl() { return code().equals("ar"); }
    static String menuLabel() { return text("언어"); }
    static String confirmationLabel(String code) {
        int i = Arrays.asList(CODES).indexOf(code);
        // Reads the table for any code, not just the current one. Korean (i = 0) or an unknown
        // code (i = -1) falls through to the Korean word.
        for (String[] row : table) if (row[0].equals("확인") && i > 0 && i < row.length && !row[i].isEmpty()) return row[i];
        return "확인";
    }

    /** The text in the current language, phrase by phrase; what has no phrase is kept as it is. */
    static String text(String s) {
        if (column == 0) return s;
        String done = cache.get(s);
        if (done != null) return done;
        // Drawing passes ever new numbers, so the cache is emptied rather than left to grow.
        if (cache.size() > 2000) cache.clear();
        cache.put(s, done = translate(s, 0));
        return done;
    }

    // The longest phrase found is replaced, then the parts before and after it are done with the
    // phrases not longer than it, so translated text, numbers and tokens are never matched.
    static String translate(String s, int first) {
        boolean korean = false;
        // Only text containing a Hangul syllable (U+AC00 to U+D7A3) is searched. Numbers, units
        // and already translated pieces come back at once, and this also ends the recursion.
        for (int i = 0; i < s.length() && !korean; i++) korean = s.charAt(i) >= '\uAC00' && s.charAt(i) <= '\uD7A3';
        if (!korean) return s;
        for (int i = first; i < from.length; i++) {
            int at = s.indexOf(from[i]);
            // Both sides search from i, the index of the phrase just found; in the sorted order
            // that means only phrases no longer than it, and the inserted translation itself is
            // never searched again.
            if (at >= 0) return translate(s.substring(0, at), i) + to[i] + translate(s.substring(at + from[i].length()), i);
        }
        return s;
    }
}
