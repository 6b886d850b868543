/*
 * Hosts a full-screen WebView that shows a robot's web console found on the local network, and
 * routes the console's traffic through native HTTP code. At startup a bundled offline page is
 * shown while discoverAsync, on its own thread, tries the saved host, the last host, two mDNS
 * service types and finally a /24 LAN scan. Once a host is found, applyEndpoint stores it in
 * currentHost and the WebView loads the virtual host; shouldInterceptRequest hands every GET for
 * that host to proxyGet, which fetches it from the robot and injects a script into HTML so that
 * other methods go through XevBridge.post and /api/rc GETs through rcAsync. Volatile fields such
 * as currentHost, authCookie and the offline flags are shared by the UI thread, the discovery
 * thread, WebView threads and a 32-thread pool. A failed page load switches back to the offline
 * page and restarts discovery; shake diagnostics, microphone permission handling and an update
 * check sit alongside.
 */
package com.welvirel.wake;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {

    /**
     * Fallback host used when nothing is saved, when normalizeHost gets null or an empty result,
     * and when the offline page's "retry" action resets the search.
     */
    static final String DEFAULT_HOST = "xevcore.local";
    static final String PREF_HOST = "host";
    static final String PREF_LAST_HOST = "last_host";
    /**
     * Set to true just before the system microphone dialog is first requested; together with
     * shouldShowRequestPermissionRationale it tells apart "never asked" from "don't ask again".
     */
    static final String PREF_MIC_SYSTEM_ASKED = "mic_system_asked";
    /**
     * Request code for the microphone ask made when a console page loads;
     * onRequestPermissionsResult uses it, versus REQ_MIC, to choose which guide to show on denial.
     */
    static final int REQ_MIC_STARTUP = 3002;
    /**
     * Cookie name that harvestCookie watches; only a Set-Cookie whose name=value part starts with
     * this name followed by '=' changes authCookie.
     */
    static final String AUTH_COOKIE = "xev_auth";

    /**
     * Version manifest read by checkUpdateAsync, which appends a "?t=<millis>" query so each
     * request URL differs.
     */
    static final String VERSION_URL = "https://updates.example/version.json";
    static final String PREF_UPD_LAST_CHECK = "upd_last_check";
    static final String PREF_UPD_IGNORE_APP = "upd_ignore_app";
    static final String PREF_UPD_IGNORE_FW = "upd_ignore_fw";

    /**
     * Virtual host that exists only inside the WebView: shouldInterceptRequest serves every
     * request to it through proxyGet, and shouldOverrideUrlLoading keeps navigation to it in the
     * WebView.
     */
    static final String VHOST = "appassets.androidplatform.net";
    static final String VHOST_URL = "https://" + VHOST;
    /**
     * DNS-SD types searched in this order; results of the generic _http type are kept only when
     * the service name passes the name filter in discoverByNsd.
     */
    static final String TYPE_XEVCORE = "_xevcore._tcp";
    static final String TYPE_HTTP = "_http._tcp";

    SharedPreferences prefs;
    LinearLayout root;
    WebView web;

    NsdManager nsd;
    /**
     * Shared by checkUpdateAsync, rcAsync and the LAN scan's probes; its 32 threads cap how many
     * scan probes run at once. onDestroy shuts it down.
     */
    ExecutorService pool;
    SensorManager sensorMgr;
    /**
     * Makes the automatic update check run once per activity instance; a manual check from the
     * page skips this flag.
     */
    volatile boolean updateChecked = false;
    static final int REQ_MIC = 3001;
    /**
     * WebView microphone request held while the system permission dialog is open;
     * onRequestPermissionsResult or denyPendingMic takes it and sets the field back to null.
     */
    volatile PermissionRequest pendingMicRequest = null;
    /**
     * Keeps showMicGuide to a single open dialog; the dialog's dismiss listener clears it.
     */
    volatile boolean micGuideShown = false;
    boolean dark = true;
    /**
     * Filled by loadPalette from PAL_DARK or PAL_LIGHT; entries are read through the I_ constants
     * below, so both string arrays must keep this order and hold 14 entries.
     */
    final int[] palette = new int[14];
    static final int I_BG = 0, I_BAR = 1, I_PANEL = 2, I_LINE = 3,
            I_TEXT = 4, I_HINT = 5, I_STATUS = 6, I_ACCENT = 7,
            I_PRIMARY = 8, I_PRIMARY_TEXT = 9, I_OK = 10,
            I_DANGER_TEXT = 11, I_DANGER_BG = 12, I_DANGER_LINE = 13;
    /**
     * Robot address, optionally with a port, used by proxyGet, post, rcAsync and readDeviceFwVer;
     * empty until discovery succeeds. Written on the discovery thread and read on WebView and pool
     * threads, hence volatile.
     */
    volatile String currentHost = "";
    volatile String currentSource = "";
    /**
     * Host the user typed or that was saved under PREF_HOST; discovery probes it before any other
     * source.
     */
    volatile String preferredHost = DEFAULT_HOST;
    /**
     * Whole "name=value" pair sent as the Cookie header by applyCookie; stored in prefs under
     * "auth" so a login survives restarts.
     */
    volatile String authCookie = "";
    /**
     * True while a discovery thread runs; discoverAsync and noteFailure return early on it, and
     * offline-page actions answer with a toast instead.
     */
    volatile boolean discovering = false;
    volatile long lastAutoDiscoverMs = 0;

    /**
     * offlineShown is true while the offline HTML is the WebView's content, whether loaded by
     * showOfflinePage or served by proxyGet after a failure; offlineReady becomes true in
     * onPageFinished. flushOffline pushes offlineState only when both are true, otherwise
     * offlineHtml embeds it in the page.
     */
    volatile boolean offlineShown = false;
    volatile boolean offlineReady = false;
    volatile String offlineState = "";

    /**
     * Cleared first in onDestroy; discovery, update checks and noteFailure read it so they stop
     * touching the activity afterwards.
     */
    final AtomicBoolean alive = new AtomicBoolean(true);
    /**
     * Counts failures reported through noteFailure; any HTTP answer from the robot, a finished
     * discovery or applyEndpoint sets it back to zero. Only the diagnostics dialog displays it.
     */
    final AtomicInteger netFail = new AtomicInteger(0);

    /**
     * Counts of bridged POSTs and proxied GETs, attempted or not, shown in the diagnostics dialog.
     */
    final AtomicInteger diagPostCount = new AtomicInteger();
    final AtomicInteger diagGetCount = new AtomicInteger();
    /**
     * Holds at most the nine newest log lines; diagLog trims from the head.
     */
    final java.util.concurrent.ConcurrentLinkedQueue<String> diagLog =
            new java.util.concurrent.ConcurrentLinkedQueue<>();
    /**
     * Replaced in onPageFinished with the JS probe's result, quotes removed.
     */
    volatile String diagJsState = "未检测";

    /**
     * Prefixes an HH:mm:ss timestamp and then drops entries from the head until nine remain, so
     * adding a tenth line removes the oldest. Any exception is swallowed so logging cannot break a
     * network path.
     */
    void diagLog(String s) {
        try {
            String ts = new java.text.SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            diagLog.add(ts + " " + s);
            while (diagLog.size() > 9) diagLog.poll();
        } catch (Exception ignored) {}
    }

    /**
     * Collects app version, current host and its discovery source, login state, discovery flag,
     * failure and request counters, the JS bridge probe result and the recent log into one text,
     * shown in a dialog themed by dialogCtx; if building or showing the dialog throws, the same
     * text goes to a toast.
     */
    void showDiag() {
        String appV = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            appV = pi.versionName + " (" + pi.versionCode + ")";
        } catch (Exception ignored) {}
        StringBuilder sb = new StringBuilder();
        sb.append("App ").append(appV);
        sb.append("\n地址 ").append(currentHost.isEmpty() ? "(未发现)" : currentHost);
        sb.append("  来源 ").append(currentSource.isEmpty() ? "-" : currentSource);
        // Reports only whether a cookie is held, never its value.
        sb.append("\n登录 ").append(authCookie.isEmpty() ? "未登录" : "已登录");
        sb.append("  发现中 ").append(discovering);
        sb.append("  网络失败 ").append(netFail.get());
        sb.append("\nPOST ").append(diagPostCount.get());
        sb.append("  GET ").append(diagGetCount.get());
        sb.append("\nJS 桥 ").append(diagJsState);
        sb.append('\n');
        if (diagLog.isEmpty()) sb.append("(暂无调用记录)");
        else for (String s : diagLog) sb.append('\n').append(s);
        try {
            new AlertDialog.Builder(dialogCtx())
                    .setTitle("XevCore 诊断（摇一摇）")
                    .setMessage(sb.toString())
                    .setPositiveButton("关闭", null)
                    .show();
        } catch (Exception e) {
            toast(sb.toString());
        }
    }

    /**
     * Time of the last shake that opened diagnostics; onSensorChanged requires more than 1500 ms
     * since it before firing again.
     */
    volatile long lastShakeMs = 0;
    // Shaking the phone opens the diagnostics dialog.
    final SensorEventListener shakeListener = new SensorEventListener() {
        // Previous accelerometer reading; all three start at zero, so the first event measures
        // from (0,0,0), and a phone at rest (about 9.8 on one axis) gives a change near 9.8, below
        // the threshold.
        private float px, py, pz;
        @Override public void onSensorChanged(SensorEvent e) {
            if (e == null || e.values == null || e.values.length < 3) return;
            float x = e.values[0], y = e.values[1], z = e.values[2];
            // Sum of absolute per-axis changes since the last reading; for example, going from (0,
            // 9.8, 0) to (12, -5, 3) gives 12 + 14.8 + 3 = 29.8, above 25, so it counts as a shake
            // when the 1500 ms gap has passed.
            double d = Math.abs(x - px) + Math.abs(y - py) + Math.abs(z - pz);
            px = x; py = y; pz = z;
            long now = System.currentTimeMillis();
            if (d > 25 && now - lastShakeMs > 1500) {
                lastShakeMs = now;
                // The dialog must be built on the UI thread, so it is posted there.
                runOnUiThread(() -> showDiag());
            }
        }
        @Override public void onAccuracyChanged(Sensor s, int a) {}
    };

    /**
     * Order matters: the palette is loaded before buildUi so views get their colours, prefs are
     * read before discovery, and the offline state is set before showOfflinePage so the first HTML
     * already carries it; discovery starts last.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("xev", MODE_PRIVATE);

        loadPalette();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // If NSD cannot be obtained, nsd stays null and discoverByNsd returns null at once, so
        // discovery moves on to the LAN scan.
        try { nsd = (NsdManager) getSystemService(NSD_SERVICE); } catch (Exception e) { nsd = null; }
        pool = Executors.newFixedThreadPool(32);
        try {
            sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor acc = sensorMgr == null ? null : sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // The listener stays registered for the activity's whole life and is removed in
            // onDestroy.
            if (acc != null) sensorMgr.registerListener(shakeListener, acc, SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception ignored) { sensorMgr = null; }
        buildUi();
        applyThemeChrome();

        // A saved host goes through normalizeHost, which strips any scheme and path; a blank value
        // falls back to the default.
        String saved = prefs.getString(PREF_HOST, DEFAULT_HOST);
        if (saved == null || saved.trim().isEmpty()) {
            preferredHost = DEFAULT_HOST;
        } else {
            preferredHost = normalizeHost(saved);
        }
        authCookie = prefs.getString("auth", "");

        // setOffline only records the state and posts a flush here; the flush does nothing yet
        // because the page is not loaded, and showOfflinePage embeds the state instead.
        setOffline("searching", "正在连接你的机器人",
                "先试已有地址，再用 mDNS 和局域网扫描自动找到它。", preferredHost, 1);
        showOfflinePage();
        discoverAsync(true);
    }

    /**
     * Makes the WebView the root's only child and wires its hooks: a chrome client for microphone
     * requests and offline-page prompts, a web client that proxies the virtual host and sends
     * other links outside, and the XevBridge JS interface.
     */
    void buildUi() {
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(palette[I_BG]);

        web = new WebView(this);
        web.setBackgroundColor(palette[I_BG]);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        // Force-dark is switched off so the page's own data-theme attribute, set by applyWebTheme
        // and offlineHtml, decides the colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) s.setForceDark(WebSettings.FORCE_DARK_OFF);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Lets pages served from the https virtual host load http sub-resources as well.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // With no cache, and proxyGet also sending no-store, each page is fetched from the robot
        // again.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Exposes the inner class's @JavascriptInterface methods as window.XevBridge, the name the
        // injected script looks up.
        web.addJavascriptInterface(new XevBridge(), "XevBridge");

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest req) {
                // The request is treated as microphone-only when its resource list is non-empty
                // and every entry is audio capture; a null or empty list, or any other resource,
                // is denied.
                String[] res = req.getResources();
                boolean micOnly = (res != null && res.length > 0);
                if (micOnly) {
                    for (String r : res) {
                        if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                            micOnly = false;
                            break;
                        }
                    }
                }
                if (!micOnly) { runOnUiThread(req::deny); return; }

                // On Android M and later without RECORD_AUDIO, the request is parked in
                // pendingMicRequest and finished in onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    pendingMicRequest = req;
                    boolean asked = prefs.getBoolean(PREF_MIC_SYSTEM_ASKED, false);
                    // After the system dialog has been shown once, a false rationale means the
                    // permission is set to "don't ask again", so a new request would end without
                    // any dialog; the request is denied and a guide to the settings page is shown
                    // instead.
                    boolean neverAsk = asked && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                    if (asked && neverAsk) {
                        denyPendingMic("对讲需要麦克风权限",
                                "系统里这个权限被设成了「不再询问」，按「按住说话」不会再弹授权框。请点下面的「去系统设置」打开麦克风，再回来对讲。");
                        return;
                    }
                    // Recorded before requesting so the next check can detect the "don't ask
                    // again" state.
                    prefs.edit().putBoolean(PREF_MIC_SYSTEM_ASKED, true).apply();
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
                    return;
                }
                // Permission already held: grant on the UI thread, and deny if granting throws.
                runOnUiThread(() -> {
                    try { req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); }
                    catch (Exception e) { try { req.deny(); } catch (Exception ignored) {} }
                });
            }

            // The offline page sends its actions as prompt("xev:<action>").
            @Override
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, android.webkit.JsPromptResult result) {
                // Confirming with an empty string ends the page's blocking prompt() call;
                // substring(4) removes "xev:", so "xev:retry" becomes the action "retry". Other
                // prompts keep the default behaviour.
                if (message != null && message.startsWith("xev:")) {
                    result.confirm("");
                    handleOfflineAction(message.substring(4));
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String url) {
                // The theme is applied again after every page load, since a new document starts
                // with its own attribute.
                applyWebTheme();
                // Offline page: mark it ready, then push any state set while it was loading.
                if (offlineShown) {
                    offlineReady = true;
                    flushOffline();
                } else {
                    // Checks whether the injected bridge functions exist on the console page; the
                    // result looks like {nativePost:function,bridgePost:function} once quotes are
                    // removed and is shown in diagnostics.
                    try {
                        web.evaluateJavascript(
                                "JSON.stringify({nativePost:typeof window.__XevNativePost,bridgePost:typeof (window.XevBridge&&window.XevBridge.post)})",
                                r -> diagJsState = r == null ? "未检测" : r.replace("\"", ""));
                    } catch (Exception ignored) {}
                    // Each console page load may trigger the microphone ask; requestMicStartup
                    // returns early if the permission is already held.
                    requestMicStartup();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                // shouldInterceptRequest runs on a WebView background thread, so proxyGet can
                // block on the network here; returning null lets the WebView load any
                // non-virtual-host URL itself.
                if (req == null || req.getUrl() == null) return null;
                if (!VHOST.equals(req.getUrl().getHost())) return null;
                return proxyGet(req.getUrl().getPath(), req.getUrl().getQuery());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                if (req == null || req.getUrl() == null) return true;
                // Links on the virtual host stay in the WebView; any other URL goes to an external
                // app and returning true keeps the WebView from loading it, as it does for a null
                // request.
                if (VHOST.equals(req.getUrl().getHost())) return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl()));
                } catch (Exception ignored) {}
                return true;
            }
        });

        // Height 0 with weight 1 makes the WebView fill the layout's whole height.
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the night-mode bits of the current configuration, sets dark from them and parses the
     * matching 14 colour strings into palette.
     */
    void loadPalette() {
        int night = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        dark = (night == Configuration.UI_MODE_NIGHT_YES);
        String[] src = dark ? PAL_DARK : PAL_LIGHT;
        for (int i = 0; i < src.length; i++) palette[i] = Color.parseColor(src[i]);
    }

    void repaintUi() {
        if (root == null) return;
        root.setBackgroundColor(palette[I_BG]);
        if (web != null) web.setBackgroundColor(palette[I_BG]);
    }

    /**
     * Status and navigation bars take the background colour; on M and later, dark mode sets flags
     * to 0, which also clears any immersive flags from setImmersive, while light mode sets the
     * light-status-bar flag for dark icons.
     */
    @SuppressWarnings("deprecation")
    void applyThemeChrome() {
        getWindow().setStatusBarColor(palette[I_BG]);
        getWindow().setNavigationBarColor(palette[I_BG]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(
                    dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * On the offline page the data-theme attribute and theme-color meta tag are set directly; on a
     * console page only data-theme is set, and only when the page has not set window.XevThemeOwn,
     * so a page can keep its own theme choice.
     */
    void applyWebTheme() {
        if (web == null) return;
        if (offlineShown) {
            String mode = dark ? "dark" : "light";
            String bar = dark ? "#0B121B" : "#F2F6FB";
            try {
                web.evaluateJavascript(
                        "document.documentElement.setAttribute('data-theme','" + mode + "');"
                      + "var m=document.querySelector('meta[name=\"theme-color\"]');"
                      + "if(m)m.setAttribute('content','" + bar + "');", null);
            } catch (Exception ignored) {}
            return;
        }
        try {
            String mode = dark ? "dark" : "light";
            web.evaluateJavascript(
                    "if(!window.XevThemeOwn){document.documentElement.setAttribute('data-theme','"
                  + mode + "');}", null);
        } catch (Exception ignored) {}
    }

    /**
     * Wraps the activity in a Material alert theme matching dark so dialogs follow the current
     * mode.
     */
    android.content.Context dialogCtx() {
        return new android.view.ContextThemeWrapper(this, dark
                ? android.R.style.Theme_Material_Dialog_Alert
                : android.R.style.Theme_Material_Light_Dialog_Alert);
    }

    /**
     * Maps the phase to a chip label (the default branch covers "searching" and any unknown
     * phase), stores the whole state as JSON in offlineState and posts a flush to the UI thread,
     * so it can be called from the discovery thread or a WebView thread.
     */
    void setOffline(String phase, String title, String desc, String addr, int step) {
        String chip;
        switch (phase) {
            case "notfound":   chip = "未找到机器人"; break;
            case "connecting": chip = "已找到机器人"; break;
            case "error":      chip = "连接中断"; break;
            default:           chip = "正在寻找机器人"; break;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("phase", phase);
            o.put("chip", chip);
            o.put("title", title);
            o.put("desc", desc);
            o.put("addr", addr == null ? "" : addr);
            o.put("step", step);
            offlineState = o.toString();
        } catch (Exception ignored) {}
        runOnUiThread(this::flushOffline);
    }

    static String jsQuote(String s) {
        return JSONObject.quote(s).replace("<", "\\u003c");
    }

    /**
     * Calls the page's XevSetState with the state JSON passed as a string; calls made before the
     * page is ready are dropped, but offlineHtml embeds the same state and onPageFinished calls
     * this again.
     */
    void flushOffline() {
        if (!offlineShown || !offlineReady) return;
        if (offlineState.isEmpty()) return;
        try {
            web.evaluateJavascript("window.XevSetState&&window.XevSetState(" + jsQuote(offlineState) + ")", null);
        } catch (Exception ignored) {}
    }

    /**
     * Loading with a base URL on the virtual host gives the offline page the same origin as
     * console pages; offlineReady stays false until onPageFinished.
     */
    void showOfflinePage() {
        offlineShown = true;
        offlineReady = false;
        String html = offlineHtml(offlineState);
        web.loadDataWithBaseURL(VHOST_URL + "/", html, "text/html", "UTF-8", null);
    }

    /**
     * Swaps the asset's default dark theme attribute and theme colour for the current theme, and
     * adds a script before </body> that applies the state on first load. The replacements only
     * match those exact default strings in the asset.
     */
    String offlineHtml(String state) {
        String h = readAsset("offline.html");
        h = h.replace("data-theme=\"dark\"", "data-theme=\"" + (dark ? "dark" : "light") + "\"");
        h = h.replace("content=\"#0B121B\"", "content=\"" + (dark ? "#0B121B" : "#F2F6FB") + "\"");
        if (state != null && !state.isEmpty()) {
            h = h.replace("</body>", "<script>window.XevSetState&&window.XevSetState("
                    + jsQuote(state) + ");</script></body>");
        }
        return h;
    }

    /**
     * If the asset cannot be read, returns a small inline page in the current theme's colours so
     * the WebView never stays blank.
     */
    String readAsset(String name) {
        try (InputStream in = getAssets().open(name)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            String bg = dark ? "#0B121B" : "#F2F6FB";
            String fg = dark ? "#EAF4FF" : "#15283C";
            String fg2 = dark ? "#8AA3BA" : "#4C6377";
            return "<!DOCTYPE html><meta name='viewport' content='width=device-width,initial-scale=1'>"
                    + "<body style='background:" + bg + ";color:" + fg + ";"
                    + "font-family:sans-serif;padding:24px;line-height:1.7'>"
                    + "正在连接 XevCore…<br><span style='color:" + fg2 + ";font-size:13px'>资源加载失败，可用顶部地址栏手动连接。</span></body>";
        }
    }

    /**
     * Handles "refresh", "retry" and "connect:<url-encoded host>" from the offline page; other
     * actions do nothing. While a discovery runs all three are refused with a toast, since
     * discoverAsync would return without starting.
     */
    void handleOfflineAction(String action) {
        if (action == null) return;
        if ((action.equals("retry") || action.equals("refresh") || action.startsWith("connect:")) && discovering) {
            toast("正在寻找中，稍等一下");
            return;
        }
        if (action.equals("refresh")) {
            setOffline("searching", "正在重新连接", "正在重新打开中控台…", currentHost, 3);
            showOfflinePage();
            discoverAsync(true);
        } else if (action.equals("retry")) {
            // Retry forgets the typed host so discovery begins from the default name and goes on
            // through mDNS and the LAN scan.
            preferredHost = DEFAULT_HOST;
            prefs.edit().putString(PREF_HOST, DEFAULT_HOST).apply();
            setOffline("searching", "正在重新寻找机器人",
                    "按 " + DEFAULT_HOST + "（mDNS）→ 局域网扫描重找，IP 变了也能找到。", DEFAULT_HOST, 1);
            showOfflinePage();
            discoverAsync(true);
        } else if (action.startsWith("connect:")) {
            String raw = action.substring("connect:".length());
            String h;
            try { h = java.net.URLDecoder.decode(raw, "UTF-8"); } catch (Exception e) { h = raw; }
            preferredHost = normalizeHost(h);
            prefs.edit().putString(PREF_HOST, preferredHost).apply();
            setOffline("searching", "正在连接 " + preferredHost,
                    "正在验证这个地址上是不是 XevCore 机器人…", preferredHost, 1);
            showOfflinePage();
            discoverAsync(true);
        }
    }

    // Tries the preferred host, then the last host, then mDNS, then a /24 LAN scan.
    synchronized void discoverAsync(boolean force) {
        if (discovering || !alive.get()) return;
        discovering = true;
        new Thread(() -> {
            String found = null;
            String source = "";
            try {
                final String manual = preferredHost;
                // Last host written by applyEndpoint after an earlier successful discovery.
                final String last = prefs.getString(PREF_LAST_HOST, "");

                // IP literals get short timeouts; names ending in ".local" are skipped here and
                // left to the mDNS stage; other names get longer timeouts.
                if (isIpLiteral(manual)) {
                    if (probe(manual, 900, 1400)) {
                        found = manual;
                        source = "手动地址";
                    }
                } else if (!manual.toLowerCase(Locale.US).endsWith(".local")
                        && probe(manual, 1500, 2500)) {
                    found = manual;
                    source = "域名";
                }

                // The last host is probed only when it differs from the typed host, so the same
                // address is not tried twice.
                if (found == null && last != null && !last.isEmpty() && !last.equals(manual)
                        && probe(last, 600, 1000)) {
                    found = last;
                    source = "上次连接";
                }

                if (found == null)
                    setOffline("searching", "正在连接你的机器人", "正在通过 mDNS 查找 " + DEFAULT_HOST + "，路由器换 IP 也能找到。", DEFAULT_HOST, 2);
                if (found == null) {
                    // The robot's own service type is searched for up to 2.2 s, then the generic
                    // HTTP type for up to 1.8 s with the service-name filter on.
                    String m = discoverByNsd(TYPE_XEVCORE, 2200, false);
                    if (m != null) { found = m; source = "mDNS xevcore.local"; }
                }
                if (found == null) {
                    String m = discoverByNsd(TYPE_HTTP, 1800, true);
                    if (m != null) { found = m; source = "mDNS _http"; }
                }

                if (found == null)
                    setOffline("searching", "正在连接你的机器人", "mDNS 没响应，正在扫描同一 WiFi 下的设备…", "局域网 /24", 3);
                if (found == null) {
                    String m = scanLan();
                    if (m != null) { found = m; source = "局域网扫描"; }
                }
            } catch (Exception ex) {
            }

            // applyEndpoint runs before the UI post, so currentHost is already set when the
            // loadUrl below makes proxyGet fetch from it.
            if (found != null) applyEndpoint(found, source);
            // The counter is reset and discovering cleared whether or not a host was found, so a
            // later failure can start a new search.
            netFail.set(0);
            discovering = false;
            if (!alive.get()) return;

            final String resultHost = found;
            runOnUiThread(() -> {
                if (!alive.get()) return;
                // Not found: switch back to the offline page if a console page was showing, then
                // show the not-found state. Found: clear both offline flags so onPageFinished
                // treats the next load as a console page, then open /home on the virtual host.
                if (resultHost == null) {
                    if (!offlineShown) showOfflinePage();
                    setOffline("notfound", "没找到机器人",
                            "确认机器人已开机、手机和它连同一个 WiFi；也可以手动输入 IP 后连接。", "", 3);
                } else {
                    offlineShown = false;
                    offlineReady = false;
                    web.loadUrl(VHOST_URL + "/home#home");
                }
            });
        }, "xev-discover").start();
    }

    /**
     * Records the host and its source, persists it as the last host for the next discovery, and
     * starts the automatic update check, which runs only once per activity instance.
     */
    void applyEndpoint(String host, String source) {
        currentHost = host;
        currentSource = source;
        netFail.set(0);
        prefs.edit().putString(PREF_LAST_HOST, host).apply();
        checkUpdateAsync();
    }

    void checkUpdateAsync() { checkUpdateAsync(false); }

    /**
     * Fetches the manifest on the pool, compares the app's versionCode and the robot's firmware
     * version with it, and shows either an up-to-date dialog (manual checks only) or an update
     * dialog. A missing response or malformed JSON only produces a toast on manual checks.
     */
    void checkUpdateAsync(boolean manual) {
        if (!alive.get()) return;
        if (!manual) {
            if (updateChecked) return;
            updateChecked = true;
        }
        if (manual) runOnUiThread(() -> toast("正在检查更新…"));
        pool.execute(() -> {
            String json = XevNet.fetchVersionJson(VERSION_URL + "?t=" + System.currentTimeMillis());
            if (json == null || json.isEmpty()) {
                if (manual) runOnUiThread(() -> toast("检查失败：无法连接官网，请稍后重试"));
                return;
            }
            try {
                JSONObject root = new JSONObject(json);
                JSONObject app = root.optJSONObject("app");
                JSONObject fw = root.optJSONObject("firmware");
                // Without an "app" section the check ends without a dialog or toast.
                if (app == null) return;

                int curCode = 0;
                String curName = "?";
                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    curCode = pi.versionCode;
                    curName = pi.versionName;
                } catch (Exception ignored) {}

                int latestCode = app.optInt("code", 0);
                String latestName = app.optString("version", "");
                String ignApp = prefs.getString(PREF_UPD_IGNORE_APP, "");
                String ignFw = prefs.getString(PREF_UPD_IGNORE_FW, "");

                String curFw = readDeviceFwVer();
                // An app update needs a higher versionCode and a version name different from the
                // ignored one; for example current code 12, latest 13 named "1.3.0", with "1.3.0"
                // ignored, gives no app update.
                boolean appNew = latestCode > curCode && !ignApp.equals(latestName);
                // readDeviceFwVer returns "" when no robot answers, and isFwNewer then returns
                // false, so a firmware update is only offered while connected.
                boolean fwNew = isFwNewer(fw, curFw) && !ignFw.equals(fwVerPlain(fw));

                // Nothing new: record the check time; only a manual check says so to the user.
                if (!appNew && !fwNew) {
                    prefs.edit().putLong(PREF_UPD_LAST_CHECK, System.currentTimeMillis()).apply();
                    if (manual) {
                        final String fApp = curName;
                        runOnUiThread(() -> showUpToDateDialog(fApp, curFw));
                    }
                    return;
                }

                // Carries one entry per part to update, each with label, from, to and notes, plus
                // "rel", to showUpdateDialog.
                JSONObject sections = new JSONObject();
                if (appNew) {
                    JSONObject sec = new JSONObject();
                    sec.put("label", "手机 App");
                    sec.put("from", curName);
                    sec.put("to", latestName);
                    sec.put("notes", app.optJSONArray("notes"));
                    sections.put("app", sec);
                }
                if (fwNew) {
                    JSONObject sec = new JSONObject();
                    sec.put("label", "机器人固件");
                    sec.put("from", curFw.isEmpty() ? "当前较旧" : curFw);
                    sec.put("to", fwVerPlain(fw));
                    sec.put("notes", fw.optJSONArray("notes"));
                    sections.put("fw", sec);
                }
                // Keeps only the text before the first space of the release value; a value with no
                // space or one starting with a space stays whole.
                String rel = root.optString("released", "");
                int sp = rel.indexOf(' ');
                if (sp > 0) rel = rel.substring(0, sp);
                sections.put("rel", rel);
                // Defaults apply when the manifest lacks the app's "url" or the firmware's
                // "flashUrl".
                String apkUrl = app.optString("url", "https://updates.example/app/XevWake.apk");
                String fwUrl = "https://updates.example/xevcore_flash.html";
                if (fw != null) fwUrl = fw.optString("flashUrl", "https://updates.example/xevcore_flash.html");
                String latestFwVer = fwVerPlain(fw);
                final String onlineUrl = fwUrl;
                runOnUiThread(() -> showUpdateDialog(appNew, fwNew, sections, apkUrl, onlineUrl, latestName, latestFwVer));
            } catch (Exception e) {
                if (manual) runOnUiThread(() -> toast("检查失败：数据异常，请稍后重试"));
            }
        });
    }

    /**
     * Runs on a pool thread; a GET of /api/metrics on the current host with 1.2 s connect and 1.8
     * s read timeouts. No host, a non-200 status, bad JSON or a missing fw_ver field all give "".
     */
    String readDeviceFwVer() {
        String h = currentHost;
        if (h == null || h.isEmpty()) return "";
        HttpURLConnection c = null;
        try {
            c = XevNet.open("http://" + h + "/api/metrics", 1200, 1800);
            if (c.getResponseCode() != 200) return "";
            String body = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
            JSONObject o = new JSONObject(body);
            return o.optString("fw_ver", "");
        } catch (Exception e) { return ""; } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Uses "version", falling back to "display"; a null section gives "".
     */
    String fwVerPlain(JSONObject fw) {
        if (fw == null) return "";
        String v = fw.optString("version", "");
        if (v.isEmpty()) v = fw.optString("display", "");
        return v == null ? "" : v;
    }

    /**
     * Compares major, minor and patch in order and the first difference decides; for example
     * "1.4.2" against "1.10.0" compares 4 with 10 and returns false. Equal versions, a null or
     * empty current version, or either string without digits also give false.
     */
    boolean isFwNewer(JSONObject fw, String curFw) {
        if (fw == null || curFw == null || curFw.isEmpty()) return false;
        int[] a = ver3(fwVerPlain(fw));
        int[] b = ver3(curFw);
        if (a == null || b == null) return false;
        for (int i = 0; i < 3; i++) {
            if (a[i] != b[i]) return a[i] > b[i];
        }
        return false;
    }

    /**
     * Takes the first run of one to three dot-separated numbers anywhere in the text, missing
     * parts counting as 0; "v2.7-beta" gives [2, 7, 0]. A number too large for int makes parseInt
     * throw and the result null.
     */
    int[] ver3(String s) {
        if (s == null) return null;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?").matcher(s);
        if (!m.find()) return null;
        try {
            int a = Integer.parseInt(m.group(1));
            int b = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            int c = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
            return new int[]{a, b, c};
        } catch (Exception e) { return null; }
    }

    void appendNotes(StringBuilder sb, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String t = arr.optString(i, "").trim();
            if (!t.isEmpty()) sb.append("• ").append(t).append('\n');
        }
    }

    /**
     * Builds a rounded card with fixed light colours whatever the theme, two version rows and one
     * dismiss button, sized to 88% of the screen width (1080 px gives 950). Showing it records the
     * check time; any exception is swallowed.
     */
    void showUpToDateDialog(String appName, String fwName) {
        try {
            android.content.Context ctx = dialogCtx();
            final Dialog d = new Dialog(ctx);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dp(ctx, 16));
            box.setBackground(bg);
            box.setPadding(dp(ctx, 20), dp(ctx, 18), dp(ctx, 20), dp(ctx, 16));

            TextView title = new TextView(ctx);
            title.setText("已是最新版本");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(0xFF1A1D23);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(title);

            TextView sub = new TextView(ctx);
            sub.setText("当前已是官网发布的最新版本");
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            sub.setTextColor(0xFF9AA0A6);
            LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            slp.topMargin = dp(ctx, 3);
            box.addView(sub, slp);

            // Placeholders stand in for an empty app name or an unknown firmware version.
            addVersionRow(box, ctx, "手机 App", (appName == null || appName.isEmpty()) ? "未知" : appName);
            addVersionRow(box, ctx, "机器人固件", (fwName == null || fwName.isEmpty()) ? "未连接" : fwName);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.END);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rlp.topMargin = dp(ctx, 18);
            box.addView(row, rlp);

            TextView ok = makeGoButton(ctx, "知道了");
            ok.setOnClickListener(v -> d.dismiss());
            row.addView(ok);

            d.setContentView(box);
            // A transparent window background lets the card's rounded corners show.
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            android.view.WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.88f);
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            d.getWindow().setAttributes(lp);
            d.setCancelable(true);
            d.show();
            prefs.edit().putLong(PREF_UPD_LAST_CHECK, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Adds one row with the part's name and its version in a rounded pill, 14 dp below the
     * previous row.
     */
    void addVersionRow(LinearLayout box, android.content.Context ctx, String name, String ver) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.topMargin = dp(ctx, 14);
        box.addView(r, lp);

        TextView n = new TextView(ctx);
        n.setText(name);
        n.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        n.setTextColor(0xFF3C4043);
        r.addView(n, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        TextView v = new TextView(ctx);
        v.setText(ver);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        v.setTextColor(0xFF1A9CCB);
        v.setTypeface(Typeface.DEFAULT_BOLD);
        v.setPadding(dp(ctx, 12), dp(ctx, 3), dp(ctx, 12), dp(ctx, 3));
        android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
        pill.setColor(0xFFE7F7FE);
        pill.setCornerRadius(dp(ctx, 10));
        v.setBackground(pill);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        vlp.leftMargin = dp(ctx, 10);
        r.addView(v, vlp);
    }

    /**
     * Shows the release line, one section per part to update, then buttons: ignoring stores both
     * latest version names so later checks skip them, the app button opens the APK URL and the
     * firmware button copies the flash link. Each action button dismisses the dialog first.
     */
    void showUpdateDialog(boolean showApp, boolean showFw, JSONObject sections,
                          String apkUrl, String fwUrl, String appVer, String fwVer) {
        try {
            android.content.Context ctx = dialogCtx();
            final Dialog d = new Dialog(ctx);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(LinearLayout.VERTICAL);
            android.graphics.drawable.GradientDrawable bg =
                    new android.graphics.drawable.GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(dp(ctx, 16));
            box.setBackground(bg);
            box.setPadding(dp(ctx, 20), dp(ctx, 18), dp(ctx, 20), dp(ctx, 14));

            TextView title = new TextView(ctx);
            title.setText("发现新版本");
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(0xFF1A1D23);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(title);

            if (sections != null) {
                String rel = sections.optString("rel", "");
                if (!rel.isEmpty()) {
                    TextView when = new TextView(ctx);
                    when.setText(rel + " 发布");
                    when.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    when.setTextColor(0xFF9AA0A6);
                    LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                    wlp.topMargin = dp(ctx, 3);
                    box.addView(when, wlp);
                }
                addUpdateSection(box, ctx, sections.optJSONObject("app"));
                addUpdateSection(box, ctx, sections.optJSONObject("fw"));
            }

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.END);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rlp.topMargin = dp(ctx, 18);
            box.addView(row, rlp);

            TextView skip = new TextView(ctx);
            skip.setText("忽略此版");
            skip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            skip.setTextColor(0xFF8A9099);
            skip.setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 12), dp(ctx, 10));
            skip.setOnClickListener(v -> {
                // Both names are stored even when only one part was offered; a manifest with no
                // firmware section stores "" for it.
                prefs.edit().putString(PREF_UPD_IGNORE_APP, appVer)
                        .putString(PREF_UPD_IGNORE_FW, fwVer).apply();
                d.dismiss();
            });
            row.addView(skip, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

            if (showApp) {
                TextView btn = makeGoButton(ctx, "更新 App");
                btn.setOnClickListener(v -> { d.dismiss(); openUrl(apkUrl); });
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                blp.leftMargin = dp(ctx, 8);
                row.addView(btn, blp);
            }
            if (showFw) {
                TextView btn = makeGoButton(ctx, "复制刷机链接");
                btn.setOnClickListener(v -> { d.dismiss(); copyFwLink(fwUrl); });
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                blp.leftMargin = dp(ctx, 8);
                row.addView(btn, blp);
            }

            d.setContentView(box);
            d.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            android.view.WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            lp.width = (int) (ctx.getResources().getDisplayMetrics().widthPixels * 0.88f);
            lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
            d.getWindow().setAttributes(lp);
            d.setCancelable(true);
            d.show();
            prefs.edit().putLong(PREF_UPD_LAST_CHECK, System.currentTimeMillis()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Adds a section's label, a from→to pill and its notes, skipping blank notes and a null
     * section. The firmware hint is chosen by comparing the label text, so it must match the label
     * set in checkUpdateAsync.
     */
    void addUpdateSection(LinearLayout box, android.content.Context ctx, JSONObject sec) {
        if (sec == null) return;
        LinearLayout titleRow = new LinearLayout(ctx);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams trlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        trlp.topMargin = dp(ctx, 16);
        box.addView(titleRow, trlp);

        TextView lab = new TextView(ctx);
        lab.setText(sec.optString("label", "更新"));
        lab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        lab.setTextColor(0xFF3C4043);
        lab.setTypeface(Typeface.DEFAULT_BOLD);
        titleRow.addView(lab, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        TextView pill = new TextView(ctx);
        String from = sec.optString("from", "");
        String to = sec.optString("to", "");
        pill.setText(from + "  →  " + to);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        pill.setTextColor(0xFF1A9CCB);
        pill.setPadding(dp(ctx, 8), dp(ctx, 2), dp(ctx, 8), dp(ctx, 2));
        android.graphics.drawable.GradientDrawable pd = new android.graphics.drawable.GradientDrawable();
        pd.setColor(0xFFE7F7FE);
        pd.setCornerRadius(dp(ctx, 10));
        pill.setBackground(pd);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        plp.leftMargin = dp(ctx, 10);
        titleRow.addView(pill, plp);

        if ("机器人固件".equals(sec.optString("label", ""))) {
            TextView hw = new TextView(ctx);
            hw.setText("刷机需在电脑端操作，点下方按钮复制链接，再到电脑浏览器打开");
            hw.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            hw.setTextColor(0xFF9AA0A6);
            hw.setLineSpacing(0, 1.3f);
            LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            hlp.topMargin = dp(ctx, 6);
            box.addView(hw, hlp);
        }

        JSONArray arr = sec.optJSONArray("notes");
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String t = arr.optString(i, "").trim();
            if (t.isEmpty()) continue;
            TextView tv = new TextView(ctx);
            tv.setText("·  " + t);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tv.setTextColor(0xFF5F6368);
            tv.setLineSpacing(0, 1.35f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = dp(ctx, 7);
            box.addView(tv, lp);
        }
    }

    /**
     * Converts density-independent pixels to pixels with rounding; 16 dp at density 2.75 gives 44
     * px.
     */
    int dp(android.content.Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * Filled rounded text button used for the dialogs' main actions; callers attach the click
     * listener.
     */
    TextView makeGoButton(android.content.Context ctx, String text) {
        TextView b = new TextView(ctx);
        b.setText(text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTextColor(Color.WHITE);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setPadding(dp(ctx, 20), dp(ctx, 10), dp(ctx, 20), dp(ctx, 10));
        android.graphics.drawable.GradientDrawable d = new android.graphics.drawable.GradientDrawable();
        d.setColor(0xFF56C8F8);
        d.setCornerRadius(dp(ctx, 20));
        b.setBackground(d);
        return b;
    }

    /**
     * Puts the flash link on the clipboard; if that throws, the link is shown in a long toast
     * instead.
     */
    void copyFwLink(String fwUrl) {
        try {
            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    getSystemService(CLIPBOARD_SERVICE);
            cm.setPrimaryClip(android.content.ClipData.newPlainText("刷机链接", fwUrl));
            Toast.makeText(this, "刷机链接已复制，请在电脑浏览器打开刷机", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(this, "刷机链接：" + fwUrl, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the URL in an external app, with a toast when no activity can handle it.
     */
    void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(this, "无法打开浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts the failure and starts a discovery unless one is running or the activity is gone.
     */
    void noteFailure() {
        if (!alive.get()) return;
        netFail.incrementAndGet();
        if (discovering) return;
        discoverAsync(false);
    }

    /**
     * Delegates to XevNet with connect and read timeouts in milliseconds.
     */
    boolean probe(String host, int connectMs, int readMs) {
        return XevNet.probe(host, connectMs, readMs);
    }

    /**
     * Browses DNS-SD for the type, resolves each service found and probes its address; the first
     * address that passes is stored and releases the latch. The latch is also released when
     * discovery fails to start or stop or stops. After at most timeoutMs the browse is stopped and
     * the stored address, or null, is returned.
     */
    String discoverByNsd(String type, int timeoutMs, boolean nameMustContainXev) {
        if (nsd == null) return null;
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<String> result = new AtomicReference<>(null);
        final AtomicBoolean stopped = new AtomicBoolean(false);

        NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) { done.countDown(); }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) { done.countDown(); }
            @Override public void onDiscoveryStarted(String serviceType) {}
            @Override public void onServiceLost(NsdServiceInfo serviceInfo) {}
            @Override public void onDiscoveryStopped(String serviceType) { done.countDown(); }

            @Override
            public void onServiceFound(final NsdServiceInfo info) {
                // Later finds are ignored once the wait ended or an address was chosen.
                if (stopped.get() || result.get() != null) return;
                if (nameMustContainXev) {
                    String n = info.getServiceName();
                    if (n == null || !n.toLowerCase(Locale.US).contains("xevcore")) return;
                }
                try {
                    nsd.resolveService(info, new NsdManager.ResolveListener() {
                        @Override public void onResolveFailed(NsdServiceInfo i, int c) {}
                        @Override public void onServiceResolved(NsdServiceInfo resolved) {
                            try {
                                java.net.InetAddress a = resolved.getHost();
                                if (a == null) return;
                                String h = a.getHostAddress();
                                if (h == null || h.isEmpty()) return;
                                // compareAndSet keeps the first passing address when two
                                // resolutions succeed at once.
                                if (probe(h, 500, 800) && result.compareAndSet(null, h))
                                    done.countDown();
                            } catch (Exception ignored) {}
                        }
                    });
                } catch (Exception ignored) {}
            }
        };

        try {
            nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, listener);
        } catch (Exception e) {
            return null;
        }
        try { done.await(timeoutMs, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) {}
        // Set before stopping so callbacks arriving during the stop are ignored.
        stopped.set(true);
        try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) {}
        return result.get();
    }

    /**
     * Collects /24 prefixes (first three octets), first from the Wi-Fi DHCP address, then from
     * every site-local IPv4 interface address, without duplicates and in that order; empty when
     * neither source yields one.
     */
    List<String> lanPrefixes() {
        List<String> out = new ArrayList<>();
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                DhcpInfo d = wm.getDhcpInfo();
                if (d != null && d.ipAddress != 0) {
                    int ip = d.ipAddress;
                    out.add(String.format(Locale.US, "%d.%d.%d",
                            (ip & 0xFF), (ip >> 8 & 0xFF), (ip >> 16 & 0xFF)));
                }
            }
        } catch (Exception ignored) {}
        try {
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                Enumeration<java.net.InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    java.net.InetAddress a = addrs.nextElement();
                    // Site-local covers 10/8, 172.16/12 and 192.168/16; loopback addresses are
                    // excluded.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && a.isSiteLocalAddress()) {
                        String[] p = a.getHostAddress().split("\\.");
                        if (p.length != 4) continue;
                        String pre = p[0] + "." + p[1] + "." + p[2];
                        if (!out.contains(pre)) out.add(pre);
                    }
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * For each prefix, submits probes of hosts .1 to .254 to the pool and reads results in
     * completion order, returning the first host that answers. Each probe allows 300 ms to connect
     * and 600 ms to read, so with 32 threads one prefix takes about eight waves, up to roughly 7
     * s.
     */
    String scanLan() {
        for (String prefix : lanPrefixes()) {
            AtomicBoolean found = new AtomicBoolean(false);
            ExecutorCompletionService<String> ecs = new ExecutorCompletionService<>(pool);
            int submitted = 0;
            for (int i = 1; i <= 254 && !found.get(); i++) {
                final String ip = prefix + "." + i;
                ecs.submit(() -> {
                    // Once a host is found, probes still queued return at once without touching
                    // the network.
                    if (found.get()) return null;
                    if (probe(ip, 300, 600)) return ip;
                    return null;
                });
                submitted++;
            }
            for (int i = 0; i < submitted; i++) {
                try {
                    String h = ecs.take().get();
                    if (h != null) {
                        found.set(true);
                        return h;
                    }
                } catch (Exception ignored) {}
            }
        }
        return null;
    }

    static String normalizeHost(String raw) {
        if (raw == null) return DEFAULT_HOST;
        String h = raw.trim();
        int i = h.indexOf("://");
        if (i >= 0) h = h.substring(i + 3);
        i = h.indexOf('/');
        if (i >= 0) h = h.substring(0, i);
        return h.isEmpty() ? DEFAULT_HOST : h;
    }

    static String stripPort(String h) {
        if (h == null) return "";
        int colon = h.lastIndexOf(':');
        return colon > 0 ? h.substring(0, colon) : h;
    }

    static boolean isIpLiteral(String host) {
        if (host == null) return false;
        String h = stripPort(host);
        String[] p = h.split("\\.");
        if (p.length != 4) return false;
        for (String s : p) {
            try {
                int v = Integer.parseInt(s);
                if (v < 0 || v > 255) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // Serves virtual-host requests from the robot over plain HTTP.
    WebResourceResponse proxyGet(String path, String query) {
        String host = currentHost;
        String target = "http://" + host + (path == null ? "/" : path)
                + (query == null || query.isEmpty() ? "" : "?" + query);
        HttpURLConnection c = null;
        try {
            diagGetCount.incrementAndGet();
            // With no host yet, the exception sends the request down the same fallback path as a
            // network error.
            if (host.isEmpty()) throw new IllegalStateException("尚未发现机器人地址");
            c = (HttpURLConnection) new URL(target).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2500);
            boolean isApi = path != null && path.startsWith("/api/");
            c.setReadTimeout(isApi ? 3500 : 10000);
            c.setUseCaches(false);
            applyCookie(c);

            int code = c.getResponseCode();
            // Any HTTP answer, even a 4xx or 5xx, counts as the robot being reachable.
            netFail.set(0);
            harvestCookie(c);
            String ct = c.getContentType();
            String mime = ct == null ? "text/html" : ct.split(";")[0].trim();
            if (mime.isEmpty()) mime = "text/html";
            // Error statuses read the error stream, falling back to the input stream when the
            // error stream is null.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) in = c.getInputStream();
            byte[] body = readAll(in);
            if (mime.equals("text/html") && body.length > 0) {
                // The host is written into the script as window.__XEV_IP.
                body = injectPostBridge(body, host);
            }
            // The body is labelled utf-8 whatever charset the robot sent.
            WebResourceResponse r = new WebResourceResponse(mime, "utf-8",
                    new ByteArrayInputStream(body));
            Map<String, String> hh = new HashMap<>();
            hh.put("Cache-Control", "no-store");
            r.setResponseHeaders(hh);
            r.setStatusCodeAndReasonPhrase(code, reasonFor(code));
            return r;
        } catch (Exception e) {
            diagLog("GET FAIL " + path + " : " + e.getMessage());
            // Counts as a page load when the path is null, "/", "/home", "/console" or ends in
            // ".html"; for example "/api/status" gets the 502 response instead.
            boolean pageNav = path == null || path.equals("/") || path.equals("/home")
                    || path.equals("/console") || path.endsWith(".html");
            if (pageNav) {
                // The flags are set here because this response replaces the page without going
                // through showOfflinePage; onPageFinished then marks it ready and flushes the
                // state.
                offlineShown = true;
                offlineReady = false;
                noteFailure();
                setOffline("error", "连接中断了",
                        "机器人暂时没响应，正在自动重新寻找。IP 变了也能自己跟回来。",
                        host, 3);
                // setOffline has already stored the new state when it returns, so the HTML built
                // here carries the error state.
                byte[] pg = offlineHtml(offlineState).getBytes(StandardCharsets.UTF_8);
                WebResourceResponse r = new WebResourceResponse("text/html", "utf-8",
                        new ByteArrayInputStream(pg));
                r.setStatusCodeAndReasonPhrase(200, "OK");
                return r;
            }
            byte[] body = ("proxy unavailable: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
            WebResourceResponse r = new WebResourceResponse("text/plain", "utf-8",
                    new ByteArrayInputStream(body));
            r.setStatusCodeAndReasonPhrase(502, "Bad Gateway");
            return r;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Reason phrase for the WebView response; codes not listed get "HTTP <code>".
     */
    static String reasonFor(int code) {
        switch (code) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            default:  return "HTTP " + code;
        }
    }

    /**
     * Sends the stored pair as the Cookie header when one is held.
     */
    void applyCookie(HttpURLConnection c) {
        String cookie = authCookie;
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
    }

    // Keeps the robot's auth cookie; an empty value clears it.
    void harvestCookie(HttpURLConnection c) {
        Map<String, List<String>> hs = c.getHeaderFields();
        if (hs == null) return;
        for (Map.Entry<String, List<String>> e : hs.entrySet()) {
            String k = e.getKey();
            if (k == null || !k.equalsIgnoreCase("Set-Cookie")) continue;
            List<String> vals = e.getValue();
            if (vals == null) continue;
            for (String v : vals) {
                if (v == null) continue;
                String kv = v.split(";", 2)[0].trim();
                if (kv.startsWith(AUTH_COOKIE + "=")) {
                    String value = kv.substring((AUTH_COOKIE + "=").length());
                    authCookie = value.isEmpty() ? "" : kv;
                    prefs.edit().putString("auth", authCookie).apply();
                    return;
                }
            }
        }
    }

    /**
     * Reads until the stream reports no more bytes and returns them all; the caller closes the
     * stream.
     */
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int rd;
        while ((rd = in.read(buf)) > 0) bo.write(buf, 0, rd);
        return bo.toByteArray();
    }

    // Adds a script after <head> that sends non-GET fetches and /api/rc GETs through XevBridge.
    static byte[] injectPostBridge(byte[] bytes, final String ip) {
        // Body encoding covers strings (as UTF-8), ArrayBuffers, typed arrays and URLSearchParams,
        // while a Blob rejects the fetch. An rc call gets a callback id and resolves to a 504 JSON
        // response if no reply comes within 3 s. Statuses 204, 205 and 304 get a null body. The
        // script also polls every 150 ms, at most about 41 times, to add an update-check entry
        // into the element with id "p-mine".
        String s = "<script>(function(){"
                + "window.__XEV_IP='" + ip + "';"
                + "var V='" + VHOST_URL + "';"
                + "var _npObj=null;try{if(window.XevBridge&&typeof window.XevBridge.post==='function')_npObj=window.XevBridge;}catch(e){}"
                + "var _np=function(p,b,h){if(!_npObj)throw new Error('native post unavailable');return _npObj.post(p,b,h);};"
                + "try{Object.defineProperty(window,'__XevNativePost',{value:_np,writable:false,configurable:false,enumerable:false});}"
                + "catch(e){window.__XevNativePost=_np;}"
                + "function b64bytes(buf){var u=new Uint8Array(buf),s='';"
                + "for(var i=0;i<u.length;i+=0x8000){s+=String.fromCharCode.apply(null,u.subarray(i,i+0x8000));}"
                + "return btoa(s);}"
                + "function b64text(t){return btoa(unescape(encodeURIComponent(t)));}"
                + "function hdrJson(h){try{if(!h)return '{}';"
                + "if(typeof Headers!=='undefined'&&h instanceof Headers){var o={};h.forEach(function(v,k){o[k]=v;});return JSON.stringify(o);}"
                + "if(Array.isArray(h)){var a={};h.forEach(function(p){a[p[0]]=p[1];});return JSON.stringify(a);}"
                + "return JSON.stringify(h);}catch(e){return '{}';}}"
                + "function bodyB64(b){"
                + "if(b===undefined||b===null)return '';"
                + "if(typeof b==='string')return b64text(b);"
                + "if(b instanceof ArrayBuffer)return b64bytes(b);"
                + "if(ArrayBuffer.isView(b))return b64bytes(b.buffer.slice(b.byteOffset,b.byteOffset+b.byteLength));"
                + "if(typeof URLSearchParams!=='undefined'&&b instanceof URLSearchParams)return b64text(b.toString());"
                + "if(typeof Blob!=='undefined'&&b instanceof Blob)return '!BLOB';"
                + "return b64text(String(b));}"
                + "var _f=window.fetch;"
                + "var _rcSeq=0,_rcCb={};window.__xevRcResult=function(id,b64,st,ct){"
                + "var cb=_rcCb[id];if(!cb)return;delete _rcCb[id];"
                + "var bytes=new Uint8Array(0);"
                + "if(b64){var s=atob(b64);bytes=new Uint8Array(s.length);for(var i=0;i<s.length;i++)bytes[i]=s.charCodeAt(i);}"
                + "var init={status:(st>=200&&st<=599)?st:502,statusText:'',headers:{'Content-Type':ct||'application/json'}};"
                + "cb(new Response(bytes,init));};"
                + "function _rcFetch(path){return new Promise(function(resolve){"
                + "var B=_npObj;if(!B||typeof B.rcAsync!=='function'){resolve(_f(path,{cache:'no-store'}));return;}"
                + "var id='rc'+(++_rcSeq);_rcCb[id]=resolve;"
                + "setTimeout(function(){if(_rcCb[id]){delete _rcCb[id];resolve(new Response(JSON.stringify({ok:0,err:'rc_timeout'}),{status:504,headers:{'Content-Type':'application/json'}}));}},3000);"
                + "try{B.rcAsync(path,id);}catch(e){if(_rcCb[id]){delete _rcCb[id];resolve(_f(path,{cache:'no-store'}));}}});}"
                + "window.fetch=function(u,o){o=o||{};"
                + "var m=String(o.method||'GET').toUpperCase();"
                + "var url=String(u);"
                + "var same=(url.charAt(0)==='/'||url.indexOf(V)===0);"
                + "if(same&&m==='GET'){var path=url.charAt(0)==='/'?url:url.substring(V.length);"
                + "if(path.indexOf('/api/rc?')===0)return _rcFetch(path);"
                + "return _f(u,o);}"
                + "if(!same||m==='HEAD')return _f(u,o);"
                + "var path=url.charAt(0)==='/'?url:url.substring(V.length);"
                + "var b64=bodyB64(o.body);"
                + "if(b64==='!BLOB')return Promise.reject(new Error('XevBridge: Blob body unsupported'));"
                + "var raw;"
                + "try{var B=window.XevBridge,P=window.__XevNativePost;"
                + "if(typeof P!=='function'&&B&&typeof B.post==='function')P=function(p,b,h){return B.post(p,b,h);};"
                + "if(typeof P!=='function')throw new Error('native post unavailable');"
                + "raw=P(path,b64,hdrJson(o.headers));}catch(e){return Promise.reject(e);}"
                + "var p={};try{p=JSON.parse(raw);}catch(e){p={status:502,b64:'',ctype:'text/plain'};}"
                + "var st=p.status||502;if(st<200||st>599)st=502;"
                + "var bytes=new Uint8Array(0);"
                + "if(p.b64){var s=atob(p.b64);bytes=new Uint8Array(s.length);"
                + "for(var i=0;i<s.length;i++)bytes[i]=s.charCodeAt(i);}"
                + "var init={status:st,statusText:''};"
                + "if(p.ctype)init.headers={'Content-Type':p.ctype};"
                + "var body=(st===204||st===205||st===304)?null:bytes;"
                + "return Promise.resolve(new Response(body,init));};"
                + "window.__xevCheckUpdate=function(){try{if(_npObj&&typeof _npObj.checkUpdate==='function'){_npObj.checkUpdate();return;}}catch(e){}};"
                + "if(typeof document!=='undefined'&&document.getElementById){"
                + "(function(){"
                + "function install(){"
                + "var mine=document.getElementById('p-mine');"
                + "if(!mine)return false;"
                + "if(document.getElementById('xevCheckUpdateEntry'))return true;"
                + "var sec=document.createElement('div');sec.className='sec-title';sec.textContent='软件更新';"
                + "var list=document.createElement('div');list.className='list card';"
                + "var row=document.createElement('div');row.className='li';row.id='xevCheckUpdateEntry';"
                + "row.setAttribute('onclick','window.__xevCheckUpdate()');"
                + "row.innerHTML='<div class=\\\"liic\\\"><svg viewBox=\\\"0 0 24 24\\\" style=\\\"width:19px;height:19px\\\" fill=\\\"none\\\" stroke=\\\"currentColor\\\" stroke-width=\\\"2\\\"><path d=\\\"M21 12a9 9 0 11-3-6.7M21 4v5h-5\\\"/></svg></div>'"
                + "+'<div><div class=\\\"lit\\\">检查更新</div><div class=\\\"lis\\\">检查 App 与固件新版本</div></div><div class=\\\"chev\\\">›</div>';"
                + "list.appendChild(row);"
                + "var adv=mine.querySelector('.adv.card');"
                + "if(adv){mine.insertBefore(sec,adv);mine.insertBefore(list,adv);}"
                + "else{mine.appendChild(sec);mine.appendChild(list);}"
                + "return true;}"
                + "function boot(){var n=0;var t=setInterval(function(){if(install()||++n>40)clearInterval(t);},150);}"
                + "if(document.readyState==='loading')document.addEventListener('DOMContentLoaded',boot);"
                + "else boot();"
                + "})();}"
                + "})();</script>";
        String html = new String(bytes, StandardCharsets.UTF_8);
        String out;
        // Searches the lower-cased text so "<HEAD>" also matches; 6 is the length of "<head>". A
        // page without a plain "<head>" tag gets the script at the very start.
        int idx = html.toLowerCase().indexOf("<head>");
        if (idx >= 0) out = html.substring(0, idx + 6) + s + html.substring(idx + 6);
        else out = s + html;
        return out.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Handles both microphone request codes: any parked WebView request is granted or denied on
     * the UI thread and cleared. A denial of the startup ask shows a guide, as does a REQ_MIC
     * denial with no request parked.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] results) {
        super.onRequestPermissionsResult(reqCode, perms, results);
        if (reqCode != REQ_MIC && reqCode != REQ_MIC_STARTUP) return;
        boolean granted = results != null && results.length > 0
                && results[0] == PackageManager.PERMISSION_GRANTED;
        final PermissionRequest req = pendingMicRequest;
        pendingMicRequest = null;
        if (req != null) {
            runOnUiThread(() -> {
                if (granted) {
                    try { req.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); }
                    catch (Exception e) { try { req.deny(); } catch (Exception ignored) {} }
                } else {
                    try { req.deny(); }
                    catch (Exception e) { try { req.deny(); } catch (Exception ignored) {} }
                }
            });
        }
        if (!granted && reqCode == REQ_MIC_STARTUP) {
            showMicGuide("对讲需要麦克风权限", "刚才没有授予麦克风权限，按住对讲键将无法说话。"
                    + "可以在这里打开，或到系统设置里给 XevCore 授权。");
        }
        if (!granted && reqCode == REQ_MIC && req == null) {
            showMicGuide("对讲需要麦克风权限", "没有拿到麦克风权限，按住对讲键将无法说话。请到系统设置里给 XevCore 授权后再试。");
        }
    }

    /**
     * Shows at most one guide at a time, on the UI thread; its settings button opens this app's
     * details page, with toasts as fallbacks when the page or dialog cannot open.
     */
    void showMicGuide(final String title, final String msg) {
        runOnUiThread(() -> {
            if (micGuideShown) return;
            micGuideShown = true;
            try {
                new AlertDialog.Builder(dialogCtx())
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("去系统设置", (d, w) -> {
                            try {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(i);
                            } catch (Exception e) {
                                toast("打不开设置页，请到 系统设置 → 应用 → XevCore → 权限 手动允许麦克风");
                            }
                        })
                        .setNegativeButton("稍后", null)
                        .setOnDismissListener(d -> micGuideShown = false)
                        .show();
            } catch (Exception e) {
                toast("请到 系统设置 → 应用 → XevCore → 权限 允许麦克风");
            }
        });
    }

    /**
     * Denies and clears any parked WebView microphone request, then shows the guide.
     */
    void denyPendingMic(final String title, final String msg) {
        final PermissionRequest req = pendingMicRequest;
        pendingMicRequest = null;
        if (req != null) {
            runOnUiThread(() -> { try { req.deny(); } catch (Exception ignored) {} });
        }
        showMicGuide(title, msg);
    }

    /**
     * Asks for RECORD_AUDIO when a console page loads, unless the device is below M or it is
     * already held; after a "don't ask again" it shows the settings guide instead of requesting.
     */
    void requestMicStartup() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) return;
        boolean asked = prefs.getBoolean(PREF_MIC_SYSTEM_ASKED, false);
        boolean neverAsk = asked && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
        if (asked && neverAsk) {
            showMicGuide("对讲需要麦克风权限", "系统里麦克风权限被设成了「不再询问」，无法自动弹出授权框。"
                    + "请点「去系统设置」打开后再使用对讲。");
            return;
        }
        prefs.edit().putBoolean(PREF_MIC_SYSTEM_ASKED, true).apply();
        try { requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC_STARTUP); }
        catch (Exception ignored) {}
    }

    /**
     * Entry order follows the I_ index constants; PAL_LIGHT must keep the same order and count.
     */
    static final String[] PAL_DARK = {
            "#0B121B", "#0E1823", "#16232F", "#2B4358",
            "#EAF4FF", "#5E768C", "#7FB2E8", "#56C8F8",
            "#1E6FD9", "#FFFFFF", "#5FD4A8", "#FF9D9D",
            "#3A1E24", "#FF7A7A",
    };
    static final String[] PAL_LIGHT = {
            "#F2F6FB", "#FFFFFF", "#FFFFFF", "#C6D6E6",
            "#15283C", "#8094A8", "#1B6FC4", "#0F6FB8",
            "#1E6FD9", "#FFFFFF", "#0E8F68", "#B03030",
            "#FDECEC", "#D14343",
    };

    /**
     * Only a change of night mode since the palette was last loaded triggers the reload, which
     * repaints views, system bars and the page's theme.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (root == null) return;
        boolean nowDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        if (nowDark != dark) {
            loadPalette();
            repaintUi();
            applyThemeChrome();
            applyWebTheme();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first goes through WebView history, then leaves the activity.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // alive is cleared first so background work stops posting to the activity; shutdownNow
        // interrupts running scan and probe tasks before the WebView is destroyed.
        alive.set(false);
        if (sensorMgr != null) {
            try { sensorMgr.unregisterListener(shakeListener); } catch (Exception ignored) {}
        }
        if (pool != null) pool.shutdownNow();
        if (web != null) web.destroy();
        super.onDestroy();
    }

    int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    /**
     * Methods called from page JS; they run on a WebView background thread, so anything touching
     * views is posted with runOnUiThread.
     */
    class XevBridge {

        @JavascriptInterface
        public void checkUpdate() {
            runOnUiThread(() -> checkUpdateAsync(true));
        }

        /**
         * Runs the GET on the pool with 1.2 s connect and 2.5 s read timeouts, then calls
         * __xevRcResult with the callback id, the body as base64, the status and the MIME type.
         * JSONObject.quote makes each value a valid JS string literal. A reply after the script's
         * 3 s timeout finds no callback and is dropped.
         */
        @JavascriptInterface
        public void rcAsync(final String path, final String cbId) {
            pool.execute(() -> {
                int code = 0;
                String mime = null;
                byte[] body;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL("http://" + currentHost + path)
                            .openConnection(Proxy.NO_PROXY);
                    c.setRequestMethod("GET");
                    c.setConnectTimeout(1200);
                    c.setReadTimeout(2500);
                    c.setUseCaches(false);
                    applyCookie(c);
                    code = c.getResponseCode();
                    harvestCookie(c);
                    InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                    body = in == null ? new byte[0] : readAll(in);
                    String ct = c.getContentType();
                    mime = (ct == null ? "application/json" : ct.split(";")[0].trim());
                } catch (Exception e) {
                    // Failures reach the page as a 502 with a plain-text message.
                    code = 502;
                    mime = "text/plain";
                    body = ("rc bridge fail: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
                } finally {
                    if (c != null) c.disconnect();
                }
                String b64 = Base64.encodeToString(body, Base64.NO_WRAP);
                final String js = "window.__xevRcResult&&window.__xevRcResult("
                        + JSONObject.quote(cbId) + "," + JSONObject.quote(b64) + ","
                        + code + "," + JSONObject.quote(mime) + ")";
                runOnUiThread(() -> {
                    try { web.evaluateJavascript(js, null); } catch (Exception ignored) {}
                });
            });
        }

        /**
         * True locks to sensor landscape; false hands orientation back to the system.
         */
        @JavascriptInterface
        public void setOrientation(final boolean landscape) {
            runOnUiThread(() -> {
                try {
                    setRequestedOrientation(landscape
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } catch (Exception ignored) {}
            });
        }

        /**
         * Hiding sets sticky immersive, fullscreen flags; showing again goes through
         * applyThemeChrome, whose flag value replaces them.
         */
        @JavascriptInterface
        public void setImmersive(final boolean hide) {
            runOnUiThread(() -> {
                try {
                    View dv = getWindow().getDecorView();
                    if (hide) {
                        int f = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                        dv.setSystemUiVisibility(f);
                    } else {
                        applyThemeChrome();
                    }
                } catch (Exception ignored) {}
            });
        }

        /**
         * Blocks the calling bridge thread, so the page's fetch waits for the full round trip (4 s
         * connect, 10 s read). Returns JSON with status, base64 body and MIME type; any failure
         * returns a 502 in the same form, which the injected script turns into a Response.
         */
        @JavascriptInterface
        public String post(String path, String bodyB64, String headersJson) {
            diagPostCount.incrementAndGet();
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("http://" + currentHost + path)
                        .openConnection(Proxy.NO_PROXY);
                c.setRequestMethod("POST");
                c.setConnectTimeout(4000);
                c.setReadTimeout(10000);
                c.setUseCaches(false);

                String ctype = "application/octet-stream";
                try {
                    JSONObject hdr = new JSONObject(headersJson == null ? "{}" : headersJson);
                    Iterator<String> it = hdr.keys();
                    while (it.hasNext()) {
                        String k = it.next();
                        // Page-supplied cookies and connection headers are dropped; only the
                        // native authCookie is sent, added by applyCookie below.
                        if (k.equalsIgnoreCase("Cookie")) continue;
                        if (k.equalsIgnoreCase("Content-Length")) continue;
                        if (k.equalsIgnoreCase("Host")) continue;
                        if (k.equalsIgnoreCase("Connection")) continue;
                        String v = hdr.optString(k, "");
                        if (v.isEmpty()) continue;
                        // Content-Type from the page replaces the application/octet-stream
                        // default; blank header values are skipped.
                        if (k.equalsIgnoreCase("Content-Type")) { ctype = v; continue; }
                        c.setRequestProperty(k, v);
                    }
                } catch (Exception ignored) {}
                c.setRequestProperty("Content-Type", ctype);
                applyCookie(c);

                byte[] body = (bodyB64 == null || bodyB64.isEmpty())
                        ? new byte[0] : Base64.decode(bodyB64, Base64.NO_WRAP);
                c.setDoOutput(true);
                // Fixed-length streaming sends the exact Content-Length, 0 for an empty body.
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.flush();
                os.close();

                int code = c.getResponseCode();
                netFail.set(0);
                harvestCookie(c);
                diagLog("POST " + path + " -> " + code);
                InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                byte[] rbody = in == null ? new byte[0] : readAll(in);
                String rct = c.getContentType();
                String mime = (rct == null ? "application/json" : rct.split(";")[0].trim());

                JSONObject out = new JSONObject();
                out.put("status", code);
                out.put("b64", Base64.encodeToString(rbody, Base64.NO_WRAP));
                out.put("ctype", mime);
                return out.toString();
            } catch (Exception e) {
                diagLog("FAIL " + path + " : " + e.getMessage());
                try {
                    JSONObject out = new JSONObject();
                    out.put("status", 502);
                    out.put("b64", Base64.encodeToString(
                            ("bridge fail: " + e.getMessage()).getBytes(StandardCharsets.UTF_8),
                            Base64.NO_WRAP));
                    out.put("ctype", "text/plain");
                    return out.toString();
                } catch (Exception ex) {
                    // Literal fallback if even building the error JSON throws.
                    return "{\"status\":502,\"b64\":\"\",\"ctype\":\"text/plain\"}";
                }
            } finally {
                if (c != null) c.disconnect();
            }
        }
    }
}
