/*
 * Holds the member-server session and makes every call to that server through request. request
 * opens one connection per call, sends whatever cookie it is given, writes a JSON body when there
 * is one, and parses the JSON answer. member signs in with no cookie and lets request keep the
 * Set-Cookie it gets back; checkMember and logout only send the kept cookie. The cookie field and
 * the "cookie" preference are always written together, so restoreCookie on a new instance sees the
 * last login or logout. Refused answers become HttpFailure, with the server's message when one can
 * be read.
 */
package com.elsalor.crane;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Talks JSON to the member server at BuildConfig.ACCESS_SERVER. The session cookie is kept in
 * preferences; cookie is "" while signed out. Member session answers look like
 * {"features":["simulation",...],"expiresAt":"2030-01-01T00:00:00Z"}.
 */
final class AccessClient {
    /** A non-2xx answer, with its status and the server's message. */
    static final class HttpFailure extends IOException {
        /**
         * The HTTP status, e.g. 401, so callers can tell a refusal from a failed connection, which
         * arrives as a plain IOException.
         */
        final int status;
        HttpFailure(int status, String message) { super(message); this.status = status; }
    }

    final SharedPreferences prefs;
    String server = BuildConfig.ACCESS_SERVER;
    /**
     * Only the name=value part of a Set-Cookie, e.g. "sid=abc" from "sid=abc; Path=/; HttpOnly";
     * volatile so a value written on one thread is seen by requests on another.
     */
    volatile String cookie = "";

    /**
     * All instances share the "access" preferences, which is how restoreCookie on a second
     * instance finds the first one's login.
     */
    AccessClient(Context context) { prefs = context.getSharedPreferences("access", Context.MODE_PRIVATE); }

    void restoreCookie() { cookie = prefs.getString("cookie", ""); }

    JSONObject member(String username, String password) throws Exception {
        // The empty cookie sends no Cookie header, and keepCookie true makes the answer's
        // Set-Cookie the new session.
        return request("", "/v1/member/login", new JSONObject().put("username", username).put("password", password), true);
    }

    /**
     * Sends the kept cookie without replacing it; an unknown or expired session comes back as
     * HttpFailure.
     */
    JSONObject checkMember() throws Exception { return request(cookie, "/v1/member/session", null, false); }

    /** The cookie is forgotten even when the server cannot be told. */
    void logout() {
        // The old value is saved so the logout request can still name the session, and clearing
        // comes first so a failed request still leaves the app signed out.
        String old = cookie; cookie = ""; prefs.edit().remove("cookie").apply();
        try { request(old, "/v1/member/logout", new JSONObject(), false); } catch (Exception ignored) {}
    }

    /** GET without a body, else POST of body; with keepCookie the answer's Set-Cookie becomes the session. */
    JSONObject request(String cookie, String path, JSONObject body, boolean keepCookie) throws Exception {
        HttpURLConnection c;
        int status;
        try {
            c = (HttpURLConnection) new URL(server + path).openConnection();
            c.setConnectTimeout(15_000); c.setReadTimeout(15_000);
            if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            // getResponseCode sends the request; any IOException up to here, an unreachable server
            // included, is rethrown with one fixed message and the cause.
            status = c.getResponseCode();
        } catch (IOException e) { throw new IOException("회원 서버에 연결하지 못했습니다.", e); }
        // Any status outside 200–299 ends here: 401 / 100 is 4.
        if (status / 100 != 2) {
            String message = "";
            // Best effort: an error body that is missing, over 100,000 bytes or not JSON leaves
            // the message empty, and the status text is used instead.
            try { message = new JSONObject(new String(read(c.getErrorStream(), 100_000), StandardCharsets.UTF_8)).optString("message"); } catch (Exception ignored) {}
            throw new HttpFailure(status, message.isEmpty() ? "회원 서버 오류 (" + status + ")" : message);
        }
        // A 2xx body must be JSON of at most 1,000,000 bytes; otherwise the exception reaches the
        // caller unwrapped.
        JSONObject answer = new JSONObject(new String(read(c.getInputStream(), 1_000_000), StandardCharsets.UTF_8));
        String set = c.getHeaderField("Set-Cookie");
        // Everything after the first ';' is dropped. The cookie is stored only when keepCookie
        // asks, so a session check can't replace the session.
        if (keepCookie && set != null) { this.cookie = set.split(";", 2)[0].trim(); prefs.edit().putString("cookie", this.cookie).apply(); }
        return answer;
    }

    /** Reads the whole stream and closes it; more than max bytes is an IOException. */
    static byte[] read(InputStream in, int max) throws IOException {
        // try-with-resources closes the stream both on return and when the limit is passed.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) {
                // Checked before writing, so exactly max bytes pass and one more fails: with max
                // 10, a 10-byte stream returns and an 11-byte stream throws.
                if (out.size() + count > max) throw new IOException("파일이 너무 큽니다.");
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }
}
