/*
 * Drives MainActivity to check the paid-access flows from the user's side. The first test opens
 * the subscription gate with no Play purchase. It checks the status text, that restore leaves the
 * gate open, and that the manage button starts a VIEW intent to the Play subscriptions page. The
 * second test points the app's AccessClient at a local HttpServer that refuses login and session
 * with 401 and accepts logout. It records each request's path and Cookie header and checks what
 * the app shows and keeps after each step. It ends by checking that the English menu shows no
 * member items.
 */
package com.elsalor.crane;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccessJobTest {
    /**
     * Collects every EditText under view, depth first, so indexes follow layout order.
     */
    static void fields(View view, List<EditText> out) { if (view instanceof EditText) out.add((EditText) view); else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out); }

    @Test public void gateShowsThatPlayIsMissing() {
        MainActivity app = Editor.start();
        Editor.menu(app, "이용권");
        AlertDialog gate = app.subscriptionDialog;
        assertTrue(gate.isShowing());
        // startsWith allows more text after the sentence; the status is awaited rather than read
        // at once.
        Editor.await(() -> app.gateStatus.getText().toString().startsWith("Google Play 이용 상태를 확인해 주세요."));
        assertEquals(0, app.plansLayout.getChildCount());
        Editor.click(gate.getWindow().getDecorView(), "구매 복원");
        // Restore changes nothing here: the same status stays and the gate stays open.
        assertTrue(app.gateStatus.getText().toString().startsWith("Google Play 이용 상태를 확인해 주세요.") && gate.isShowing());
        Editor.click(gate.getWindow().getDecorView(), "Google Play 구독 관리");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The trailing & requires more query parameters after the crane_pro product.
        assertTrue(view.getDataString().startsWith("https://play.google.com/store/account/subscriptions?sku=crane_pro&"));
        assertFalse(app.paidAccess());
    }

    /** A local peer refuses like stubs/MemberServer.java: login and session 401, logout 200. */
    @Test public void memberLoginLogoutAndRefreshAgainstARefusingServer() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port, which is read back when the app is
        // pointed at it.
        HttpServer peer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        peer.createContext("/v1/member/", exchange -> {
            exchange.getRequestBody().readAllBytes(); String path = exchange.getRequestURI().getPath();
            // substring(11) drops "/v1/member/", so entries read like "login null", where null
            // means no Cookie header was sent.
            seen.add(path.substring(11) + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = (path.endsWith("/login") ? "{\"message\":\"아이디 또는 비밀번호가 올바르지 않습니다.\"}" : path.endsWith("/session") ? "{\"message\":\"로그인이 필요합니다.\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            // Logout answers 200 with "{}"; login and session answer 401 with a message body.
            exchange.sendResponseHeaders(path.endsWith("/logout") ? 200 : 401, body.length); exchange.getResponseBody().write(body); exchange.close();
        });
        peer.start();
        try {
            MainActivity app = Editor.start();
            app.access.server = "http://127.0.0.1:" + peer.getAddress().getPort();
            Editor.menu(app, "장비대장 구독 로그인");
            AlertDialog login = Editor.dialog(); View sheet = login.getWindow().getDecorView();
            // Pressing OK with empty fields must show a prompt and send nothing, as the empty seen
            // list proves.
            Editor.press(login, AlertDialog.BUTTON_POSITIVE);
            Editor.find(sheet, "아이디와 비밀번호를 입력해 주세요.");
            assertTrue(seen.isEmpty());
            List<EditText> inputs = new ArrayList<>(); fields(sheet, inputs);
            inputs.get(0).setText("kim"); inputs.get(1).setText("secret");
            Editor.press(login, AlertDialog.BUTTON_POSITIVE); Editor.settle(app);
            Editor.find(sheet, "아이디 또는 비밀번호가 올바르지 않습니다.");
            // After a refusal the dialog stays open with OK enabled again, so the user can retry.
            assertTrue(login.isShowing() && login.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            // Exactly one request so far: the login, sent without a cookie.
            assertEquals(Arrays.asList("login null"), seen);
            assertEquals("", app.access.cookie);
            // A session kept from an earlier launch: the periodic refresh asks the server, which refuses it.
            app.access.cookie = "sid=old"; app.rights.grantMember(AccessTest.session(System.currentTimeMillis() + 3_600_000, "simulation"), System.currentTimeMillis());
            // Six minutes of looper time are relied on to run the refresh; its refusal must remove
            // the member rights granted just before.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6)); Editor.settle(app);
            assertEquals("session sid=old", seen.get(1));
            assertTrue(app.rights.member.isEmpty());
            Editor.menu(app, "장비대장 로그아웃"); Editor.settle(app);
            assertEquals("회원 로그아웃했습니다.", ShadowToast.getTextOfLatestToast());
            // Logout still sends the refused session's cookie, then the field is empty.
            assertEquals("logout sid=old", seen.get(seen.size() - 1));
            assertEquals("", app.access.cookie);
        } finally { peer.stop(0); }
        // Started after the server stops; only the English menu is examined.
        MainActivity english = Editor.start("en");
        english.moreButton.performClick(); Editor.idle();
        ListAdapter items = Editor.dialog().getListView().getAdapter();
        // No item may contain 장비대장, the word in both member menu labels used above.
        for (int i = 0; i < items.getCount(); i++) assertFalse(String.valueOf(items.getItem(i)).contains("장비대장"));
    }
}
