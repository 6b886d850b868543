// Stand-in for the update site that XevWake reads version.json from (the real site can't be reached here).
// Start: java stubs/UpdateSiteStub.java <address> <port> <version.json file>
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateSiteStub {

    public static HttpServer start(String address, int port, Path versionJson) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 16);
        s.createContext("/", ex -> {
            boolean ok = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals("/version.json");
            byte[] b = ok ? Files.readAllBytes(versionJson) : "not found".getBytes();
            ex.getResponseHeaders().set("Content-Type", ok ? "application/json" : "text/plain");
            ex.sendResponseHeaders(ok ? 200 : 404, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        s.start();
        return s;
    }

    public static void main(String[] a) throws IOException {
        start(a[0], Integer.parseInt(a[1]), Path.of(a[2]));
        System.out.println("update-site stand-in on " + a[0] + ":" + a[1]);
    }
}
