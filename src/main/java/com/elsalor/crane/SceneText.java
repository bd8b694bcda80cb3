/*
 * Builds display strings so that user-entered names pass through AppLanguage.text untranslated
 * while fixed text is translated. literal() wraps a value in U+E100…U+E101 markers. text() swaps
 * each marked span for a numbered U+E000/U+E001 token, translates the rest, then puts the original
 * spans back.
 */
package com.elsalor.crane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SceneText {
    private SceneText() {}

    static String objectName(CraneCore.Obj object) {
        // A name is localized only when it equals the NAMES entry at the same index as the
        // object's type in TYPES; any other name is returned unchanged.
        int index = Arrays.asList(CraneCore.TYPES).indexOf(object.type);
        return index >= 0 && CraneCore.NAMES[index].equals(object.name)
            ? AppLanguage.text(object.name)
            : object.name;
    }

    // Wraps the value in private-use markers so text() passes it through untranslated.
    static String literal(String value) {
        // Markers are stripped from inside the value so that none can end the span early.
        return "\uE100" + value.replace("\uE100", "").replace("\uE101", "") + "\uE101";
    }

    static String objectLabel(CraneCore.Obj object) {
        return literal(objectName(object));
    }

    static String title(CraneCore.Scene scene) {
        // The default title stays bare so text() translates it; any other title is kept literal.
        return "작업 배치도".equals(scene.title) ? scene.title : literal(scene.title);
    }

    static String text(CraneCore.Scene scene, String source) {
        if (source == null) return "";
        List<String> values = new ArrayList<>();
        Matcher names = Pattern
            .compile("\uE100(.*?)\uE101", Pattern.DOTALL).matcher(source);
        StringBuffer encoded = new StringBuffer();
        while (names.find()) {
            String token = "\uE000" + values.size() + "\uE001";
            values.add(names.group(1));
            names.appendReplacement(encoded, Matcher.quoteReplacement(token));
        }
        names.appendTail(encoded);
        String result = AppLanguage.text(encoded.toString());
        for (int i = 0; i < values.size(); i++) result = result.replace("\uE000" + i + "\uE001", values.get(i));
        return result;
    }

}
