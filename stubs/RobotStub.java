// Stand-in for the XevCore robot's HTTP console on the LAN (the real robot can't be had here).
// Serves what XevWake asks of it: the console page, /api/metrics, /api/rc, login and authorised POSTs.
// Start: java stubs/RobotStub.java <address> <port> <password> [fw_ver]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class RobotStub {

    static final String COOKIE = "xev_auth";
    static final String PAGE = "<!DOCTYPE html><html data-theme=\"dark\"><head><meta charset=\"utf-8\">"
            + "<title>XevCore 中控台</title></head><body>"
            + "<h1>XevCore 中控台</h1><div id=\"login\">未登录</div><div id=\"status\">电量 --</div>"
            + "<section id=\"p-mine\"><div class=\"list card\"><div class=\"li\">设备信息</div></div>"
            + "<div class=\"adv card\"><div class=\"li\">高级设置</div></div></section>"
            + "<script>fetch('/api/rc?q=battery').then(function(r){return r.json();})"
            + ".then(function(j){document.getElementById('status').textContent='电量 '+j.q;});</script>"
            + "</body></html>\n";

    public static HttpServer start(String address, int port, String password, String fwVer) throws IOException {
        Set<String> tokens = ConcurrentHashMap.newKeySet();
        Predicate<String> loggedIn = t -> t != null && tokens.contains(t);
        SecureRandom rnd = new SecureRandom();
        HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 64);
        s.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                if (method.equals("GET") && (path.equals("/") || path.equals("/home"))) {
                    send(ex, 200, "text/html; charset=utf-8",
                            loggedIn.test(cookie(ex)) ? PAGE.replace("未登录", "已登录") : PAGE);
                } else if (method.equals("GET") && path.equals("/api/metrics")) {
                    send(ex, 200, "application/json", "{\"fw_ver\":\"" + fwVer + "\",\"uptime_s\":"
                            + System.nanoTime() / 1_000_000_000L + "}");
                } else if (method.equals("GET") && path.equals("/api/rc")) {
                    StringBuilder sb = new StringBuilder("{\"ok\":1");
                    for (Map.Entry<String, String> e : query(ex.getRequestURI().getRawQuery()).entrySet())
                        sb.append(",\"").append(esc(e.getKey())).append("\":\"").append(esc(e.getValue())).append('"');
                    send(ex, 200, "application/json", sb.append('}').toString());
                } else if (method.equals("POST") && path.equals("/api/login")) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    if (!body.contains("\"password\":\"" + esc(password) + "\"")) {
                        send(ex, 403, "application/json", "{\"ok\":0,\"err\":\"bad_password\"}");
                        return;
                    }
                    String token = Long.toHexString(rnd.nextLong());
                    tokens.add(token);
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
                    send(ex, 200, "application/json", "{\"ok\":1}");
                } else if (method.equals("POST") && path.startsWith("/api/")) {
                    String token = cookie(ex);
                    if (!loggedIn.test(token)) {
                        send(ex, 401, "application/json", "{\"ok\":0,\"err\":\"login_required\"}");
                        return;
                    }
                    byte[] body = ex.getRequestBody().readAllBytes();
                    if (path.equals("/api/logout")) {
                        tokens.remove(token);
                        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/; Max-Age=0");
                    }
                    send(ex, 200, "application/json", "{\"ok\":1,\"path\":\"" + esc(path) + "\",\"len\":" + body.length
                            + ",\"echo\":\"" + esc(new String(body, StandardCharsets.UTF_8)) + "\"}");
                } else {
                    send(ex, 404, "text/plain", "not found");
                }
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
        s.start();
        return s;
    }

    static String cookie(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Cookie");
        if (h == null) return null;
        for (String kv : h.split(";")) {
            kv = kv.trim();
            if (kv.startsWith(COOKIE + "=")) return kv.substring(COOKIE.length() + 1);
        }
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new TreeMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    public static void main(String[] a) throws IOException {
        start(a[0], Integer.parseInt(a[1]), a[2], a.length > 3 ? a[3] : "1.0.0");
        System.out.println("robot stand-in on " + a[0] + ":" + a[1]);
    }
}
