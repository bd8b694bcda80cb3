/*
 * Reads the crane model catalogue from app assets. The index is parsed once in the constructor;
 * models are loaded by id only if the index lists them, and the last few are kept in memory.
 * Manual models are derived from a fixed seed model chosen by crane type.
 */
package com.elsalor.crane;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogStore {
    private final Context context;
    final JSONArray index;
    /**
     * Insertion order drives eviction; a cache hit does not reorder entries.
     */
    private final Map<String, CraneCore.Model> cache = new LinkedHashMap<>();

    CatalogStore(Context c) throws Exception {
        context = c;
        try (InputStream in = c.getAssets().open("catalog/index.json")) {
            index = new JSONObject(new String(AccessClient.read(in, 2_000_000),
                    StandardCharsets.UTF_8)).getJSONArray("models");
        }
    }

    CraneCore.Model manual(String type, double boom, double tip, double offset) throws Exception {
        // Types "at" and "rt" pick their own seed; any other type string falls through to the
        // third seed id.
        String seed = type.equals("at") ? "liebherr-ltm1070-4-2" :
                (type.equals("rt") ? "kato-sr250ri-v8" : "rgt-195");
        return CraneCore.manualModel(load(seed), type, boom, tip, offset);
    }

    CraneCore.Model loadProject(JSONObject root) throws Exception {
        // When the modelId is "manual", four numbers are read from the "manual" object; any
        // missing key throws.
        return root.getString("modelId").equals("manual") ?
                manual(root.getJSONObject("manual").getString("type"),
                        root.getJSONObject("manual").getDouble("boomLength"),
                        root.getJSONObject("manual").getDouble("auxLength"),
                        root.getJSONObject("manual").getDouble("auxOffset")) :
                load(root.getString("modelId"));
    }

    CraneCore.Model load(String id) throws Exception {
        if (cache.containsKey(id)) return cache.get(id);
        boolean registered = false;
        // Only ids listed in the index are turned into an asset path; anything else is rejected
        // before a file is opened.
        for (int i = 0; i < index.length(); i++)
            if (index.getJSONObject(i).getString("id").equals(id)) registered = true;
        if (!registered) throw new IllegalArgumentException("등록된 모델을 선택해 주세요.");
        try (InputStream in = context.getAssets().open("catalog/" + id + ".json")) {
            CraneCore.Model model = new CraneCore.Model(new JSONObject(new String(
                    AccessClient.read(in, 30_000_000), StandardCharsets.UTF_8)));
            // Once three models are cached, the oldest inserted one is dropped before adding, so
            // the cache never holds more than three.
            if (cache.size() > 2) cache.remove(cache.keySet().iterator().next());
            cache.put(id, model);
            return model;
        }
    }
}
