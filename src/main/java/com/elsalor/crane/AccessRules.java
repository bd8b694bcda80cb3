/*
 * Turns a session answer's expiresAt text into epoch milliseconds and compares it with the
 * caller's clock. A missing key, or text such as "soon", gives 0, so it counts as already ended.
 */
package com.elsalor.crane;

import java.time.Instant;

import org.json.JSONObject;

/** Rules for the member server's answers. */
final class AccessRules {
    /** A verify answer grants an active subscription while its expiresAt is after now. */
    static boolean subscription(JSONObject session, long now) { return end(session) > now; }

    /** The answer's expiresAt (ISO-8601 instant) in ms; 0 when missing or malformed. */
    static long end(JSONObject session) {
        try { return Instant.parse(session.getString("expiresAt")).toEpochMilli(); } catch (Exception e) { return 0; }
    }
}
