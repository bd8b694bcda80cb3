/*
 * Keeps two independent grants: a Play end time that unlocks every key of ALL, and a member end
 * time together with the member's own feature set. has first requires the key to be in ALL, then
 * asks whether either grant is still running at the given now. Callers pass the clock in, so
 * expiry is decided at each query rather than by a timer.
 */
package com.elsalor.crane;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rights from a Play subscription (every key of ALL) and from a member session (its listed
 * features). Expired rights grant nothing; a key outside ALL is never granted.
 */
final class AccessState {
    static final Set<String> ALL = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("simulation", "view3d", "projectSave", "reportExport")));
    final Set<String> member = new LinkedHashSet<>();
    /**
     * 0 means no grant; an end at or before now reads as expired, so an end exactly equal to now
     * already grants nothing.
     */
    long memberEnd, playEnd;

    /** Replaces member rights with the session's features, if its expiresAt is after now. */
    void grantMember(JSONObject session, long now) {
        // Cleared first, so an expired session or one without features removes earlier member
        // rights instead of keeping them.
        clearMember();
        long end = AccessRules.end(session); JSONArray features = session.optJSONArray("features");
        if (end <= now || features == null) return;
        // Unknown names are dropped: ["simulation","other"] keeps only simulation.
        for (int i = 0; i < features.length(); i++) if (ALL.contains(features.optString(i))) member.add(features.optString(i));
        memberEnd = end;
    }
    void clearMember() { member.clear(); memberEnd = 0; }
    void grantPlay(long expiresAtMs, long now) { playEnd = expiresAtMs > now ? expiresAtMs : 0; }
    void clearPlay() { playEnd = 0; }
    boolean playActive(long now) { return playEnd > now; }
    boolean memberHas(String key, long now) { return memberEnd > now && member.contains(key); }
    boolean has(String key, long now) { return ALL.contains(key) && (playActive(now) || memberHas(key, now)); }
}
