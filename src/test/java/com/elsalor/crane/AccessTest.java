/*
 * Tests the access classes without the activity. AccessState and AccessRules are checked against a
 * fixed clock, AccessClient against a local HttpServer that accepts only the password "pw" and
 * only the cookie "sid=abc", and read against its size limit. session builds answers shaped like
 * the member server's and is shared with AccessJobTest.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccessTest {
    /**
     * A fixed instant keeps expiry checks independent of the machine clock; HOUR is one hour in
     * ms.
     */
    static final long NOW = 1_800_000_000_000L, HOUR = 3_600_000L;

    static JSONObject session(long end, String... features) throws Exception {
        // Instant.toString gives the ISO-8601 UTC text that AccessRules.end parses back to the
        // same ms.
        return new JSONObject().put("features", new JSONArray(features)).put("expiresAt", Instant.ofEpochMilli(end).toString());
    }

    @Test public void rightsExpireAndStaySeparate() throws Exception {
        AccessState rights = new AccessState();
        // "other" is outside ALL, so only simulation is granted.
        rights.grantMember(session(NOW + HOUR, "simulation", "other"), NOW);
        assertTrue(rights.memberHas("simulation", NOW) && rights.has("simulation", NOW));
        assertFalse(rights.has("view3d", NOW) || rights.has("other", NOW) || rights.playActive(NOW));
        // The end is exclusive: at exactly NOW + HOUR the member grant is over.
        assertFalse(rights.has("simulation", NOW + HOUR));
        rights.grantPlay(NOW + HOUR, NOW);
        // Play grants view3d even though the member set doesn't list it.
        assertTrue(rights.has("view3d", NOW) && !rights.memberHas("view3d", NOW));
        assertFalse(rights.has("other", NOW) || rights.playActive(NOW + HOUR));
        // An end before now is stored as 0, so nothing is granted.
        rights.clearPlay(); rights.grantPlay(NOW - 1, NOW);
        assertFalse(rights.has("view3d", NOW));
        // An expired session also clears the member rights granted earlier.
        rights.grantMember(session(NOW - 1, "simulation"), NOW);
        assertTrue(rights.member.isEmpty());
        assertTrue(AccessRules.subscription(session(NOW + 1), NOW));
        // These fail because the session ends exactly at NOW, because the date can't be parsed,
        // and because expiresAt is missing.
        assertFalse(AccessRules.subscription(session(NOW), NOW) || AccessRules.subscription(new JSONObject().put("expiresAt", "soon"), NOW) || AccessRules.subscription(new JSONObject(), NOW));
    }

    @Test public void clientKeepsRefusalAndCookie() throws Exception {
        HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/v1/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), path = exchange.getRequestURI().getPath(), cookie = exchange.getRequestHeaders().getFirst("Cookie");
            int status = 200; String answer = "{}";
            // The cookie carries attributes so the test can check that only "sid=abc" is kept.
            if (path.endsWith("/login") && body.contains("\"password\":\"pw\"")) { exchange.getResponseHeaders().set("Set-Cookie", "sid=abc; Path=/; HttpOnly"); answer = "{\"features\":[\"simulation\"]}"; }
            else if (path.endsWith("/login")) { status = 401; answer = "{\"message\":\"비밀번호가 틀렸습니다.\"}"; }
            else if (path.endsWith("/session") && !"sid=abc".equals(cookie)) { status = 401; }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length); exchange.getResponseBody().write(bytes); exchange.close();
        });
        peer.start();
        try {
            AccessClient client = new AccessClient(RuntimeEnvironment.getApplication());
            client.server = "http://127.0.0.1:" + peer.getAddress().getPort();
            // The refusal keeps the status and the server's own message.
            try { client.member("kim", "bad"); fail(); } catch (AccessClient.HttpFailure e) { assertEquals(401, e.status); assertEquals("비밀번호가 틀렸습니다.", e.getMessage()); }
            // A failed login stores no cookie.
            assertEquals("", client.cookie);
            assertEquals("simulation", client.member("kim", "pw").getJSONArray("features").getString(0));
            // A second instance finds the first one's login in the shared preferences.
            AccessClient again = new AccessClient(RuntimeEnvironment.getApplication()); again.server = client.server; again.restoreCookie();
            assertEquals("sid=abc", again.cookie);
            assertNotNull(again.checkMember());
            again.logout();
            assertEquals("", again.cookie);
            // After logout no cookie is sent, so the session check is refused.
            try { again.checkMember(); fail(); } catch (AccessClient.HttpFailure e) { assertEquals(401, e.status); }
            // The first instance's field still holds "sid=abc" until restore reads the cleared
            // preference.
            client.restoreCookie();
            assertEquals("", client.cookie);
        } finally { peer.stop(0); }
        AccessClient offline = new AccessClient(RuntimeEnvironment.getApplication());
        // Port 1 is assumed to have no listener; logout must still forget the cookie.
        offline.server = "http://127.0.0.1:1"; offline.cookie = "sid=x";
        offline.logout();
        assertEquals("", offline.cookie);
    }

    @Test public void readStopsPastLimit() throws Exception {
        boolean[] closed = {false};
        // close is overridden to record that read closes the stream.
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[10]) { @Override public void close() { closed[0] = true; } };
        // Exactly max bytes are accepted.
        assertEquals(10, AccessClient.read(in, 10).length);
        assertTrue(closed[0]);
        try { AccessClient.read(new ByteArrayInputStream(new byte[11]), 10); fail(); } catch (IOException expected) {}
    }
}
