// Stand-in for the member server (sign-in and licence service) that always refuses: a login answers
// 401, a session check 401, a subscription verify 403; logout succeeds. It never grants anything.
// Run: java stubs/MemberServer.java [port]  (default 8790 on 127.0.0.1, as BuildConfig.ACCESS_SERVER)
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MemberServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), args.length > 0 ? Integer.parseInt(args[0]) : 8790), 0);
        answer(server, "/v1/member/login", 401, "아이디 또는 비밀번호가 올바르지 않습니다.");
        answer(server, "/v1/member/session", 401, "로그인이 필요합니다.");
        answer(server, "/v1/member/logout", 200, null);
        answer(server, "/v1/subscription/verify", 403, "구독이 확인되지 않았습니다.");
        server.start();
        System.out.println("member stand-in on " + server.getAddress());
    }

    static void answer(HttpServer server, String path, int status, String message) {
        server.createContext(path, exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = (message == null ? "{}" : "{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }
}
