package com.welvirel.wake;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// Plain HTTP helpers for discovery, the robot's metrics and the update check.
final class XevNet {

    static final String UPDATE_BASE = "https://updates.example";
    // Points the update check at another site (for runs and tests), e.g. http://127.0.0.1:18081
    static final String PROP_UPDATE_BASE = "xevwake.update.base";

    private XevNet() {}

    static HttpURLConnection open(String url, int connectMs, int readMs) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        c.setRequestMethod("GET");
        c.setConnectTimeout(connectMs);
        c.setReadTimeout(readMs);
        c.setUseCaches(false);
        return c;
    }

    // True only when a XevCore robot answers its metrics at host with a JSON object.
    static boolean probe(String host, int connectMs, int readMs) {
        HttpURLConnection c = null;
        try {
            c = open("http://" + host + "/api/metrics", connectMs, readMs);
            if (c.getResponseCode() != 200) return false;
            new JSONObject(new String(MainActivity.readAll(c.getInputStream()), StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    static String fetchVersionJson(String url) {
        String base = System.getProperty(PROP_UPDATE_BASE);
        if (base != null && !base.isEmpty() && url.startsWith(UPDATE_BASE)) {
            url = base + url.substring(UPDATE_BASE.length());
        }
        HttpURLConnection c = null;
        try {
            c = open(url, 4000, 6000);
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            return new String(MainActivity.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
