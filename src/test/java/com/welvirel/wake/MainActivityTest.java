package com.welvirel.wake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.nsd.NsdServiceInfo;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import stubs.RobotStub;
import stubs.UpdateSiteStub;

// One test a job, through the real MainActivity against the stand-ins of stubs/, the host's part played by Host.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The URL the WebView loads once a robot is connected; the tests treat reaching it as the sign
     * that discovery succeeded.
     */
    static final String HOME = MainActivity.VHOST_URL + "/home#home";
    final List<HttpServer> servers = new ArrayList<>();

    @Before
    public void noUpdateSite() {
        // Points update fetches at a loopback port on which no test starts a server, so
        // fetchVersionJson returns null unless a test sets its own base; it runs before each test
        // because the property outlives the test that changed it.
        System.setProperty(XevNet.PROP_UPDATE_BASE, "http://127.0.0.1:9");
    }

    @After
    public void stopServers() {
        // Stops each server a test registered with no grace delay, so its port and handler threads
        // don't carry over into the next test.
        for (HttpServer s : servers) s.stop(0);
    }

    HttpServer robot(String address, int port) throws Exception {
        // Password xev is what the login tests send; firmware 1.2.0 is what the metrics report and
        // what updateCheck expects to see as 1.2.0  →  1.3.0.
        HttpServer s = RobotStub.start(address, port, "xev", "1.2.0");
        servers.add(s);
        return s;
    }

    String robot() throws Exception {
        return "127.0.0.1:" + robot("127.0.0.1", 0).getAddress().getPort();
    }

    static SharedPreferences prefs() {
        // The same preference file the activity reads and writes, as the assertions on PREF_HOST
        // and auth show.
        return RuntimeEnvironment.getApplication().getSharedPreferences("xev", Context.MODE_PRIVATE);
    }

    static ActivityController<MainActivity> launch(String savedHost) {
        // Written before setup so onCreate already sees the saved host; apply updates the
        // in-memory preferences at once, so the pending disk write doesn't matter.
        prefs().edit().putString(MainActivity.PREF_HOST, savedHost).apply();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity home(String savedHost) throws Exception {
        MainActivity a = launch(savedHost).get();
        // Reaching HOME means a robot was found and its page requested.
        until(() -> HOME.equals(shadowOf(a.web).getLastLoadedUrl()));
        return a;
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds, running the main looper between checks so callbacks posted
        // by background work get to run; the final assertTrue makes a timeout fail the test
        // instead of passing silently.
        while (!c.getAsBoolean() && System.currentTimeMillis() < end) { Host.idle(); Thread.sleep(20); }
        Host.idle();
        assertTrue(c.getAsBoolean());
    }

    static MainActivity.XevBridge bridge(MainActivity a) {
        // The object the activity registered as the page's XevBridge JavaScript interface, called
        // here the way page script would call it.
        return (MainActivity.XevBridge) shadowOf(a.web).getJavascriptInterface("XevBridge");
    }

    static String b64(String s) {
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    static JSONObject post(MainActivity a, String path, String body) throws Exception {
        // The body goes Base64-encoded with a JSON header map, as page script sends it; the
        // bridge's JSON reply carries the HTTP status as status and the response body as b64.
        return new JSONObject(bridge(a).post(path, b64(body), "{\"Content-Type\":\"application/json\"}"));
    }

    static View latestDialog() {
        // The decor view, so Host.texts and Host.click can search the whole dialog tree.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    // The page's 检查更新 entry; the dialog it brings up.
    static View manualCheck(MainActivity a) throws InterruptedException {
        // Remembers the dialog already showing so the wait ends only when this check brings up a
        // new one; without it the launch-time update dialog would satisfy the wait at once.
        Dialog before = ShadowDialog.getLatestDialog();
        bridge(a).checkUpdate();
        until(() -> ShadowDialog.getLatestDialog() != before);
        return latestDialog();
    }

    @Test
    public void startShowsOfflinePageThenLoadsTheSavedRobot() throws Exception {
        String robot = robot();
        MainActivity a = launch(robot).get();
        // Before any robot answers, the offline page is loaded as data and its state says it is
        // searching.
        assertTrue(shadowOf(a.web).getLastLoadDataWithBaseURL().data.contains("window.XevSetState"));
        assertTrue(a.offlineState.contains("\"phase\":\"searching\""));
        until(() -> HOME.equals(shadowOf(a.web).getLastLoadedUrl()));
        assertEquals(robot, a.currentHost);
        // The host came from PREF_HOST, so it is reported as 手动地址.
        assertEquals("手动地址", a.currentSource);
        assertFalse(a.offlineShown);
    }

    @Test
    public void offlinePageActions() throws Exception {
        // A saved host that no server in this test listens on, so the first discovery ends without
        // a robot.
        MainActivity a = launch("127.0.0.1:1").get();
        // A retry while discovery is still running only shows a toast.
        Host.prompt(a, "retry");
        assertEquals("正在寻找中，稍等一下", ShadowToast.getTextOfLatestToast());
        Host.waitDiscovery(a);
        assertTrue(a.offlineState.contains("\"title\":\"没找到机器人\""));

        String robot = robot();
        // connect takes a URL-encoded host, saves it as PREF_HOST and searches again, this time
        // finding the robot.
        Host.prompt(a, "connect:" + URLEncoder.encode(robot, "UTF-8"));
        assertEquals(robot, prefs().getString(MainActivity.PREF_HOST, ""));
        Host.waitDiscovery(a);
        assertEquals(HOME, shadowOf(a.web).getLastLoadedUrl());
        assertEquals("手动地址", a.currentSource);

        // refresh puts the offline page back with a reconnecting state until the robot answers
        // again.
        Host.prompt(a, "refresh");
        assertTrue(a.offlineShown);
        assertTrue(a.offlineState.contains("正在重新连接"));
        Host.waitDiscovery(a);
        assertFalse(a.offlineShown);

        // A retry after a connection resets PREF_HOST to DEFAULT_HOST, yet the robot is still
        // found, now by its last address.
        Host.prompt(a, "retry");
        assertEquals(MainActivity.DEFAULT_HOST, prefs().getString(MainActivity.PREF_HOST, ""));
        Host.waitDiscovery(a);
        assertEquals(robot, a.currentHost);
        assertEquals("上次连接", a.currentSource);
    }

    @Test
    public void discoveryByLastAddressThenByMdns() throws Exception {
        HttpServer old = robot("127.0.0.1", 0);
        String last = "127.0.0.1:" + old.getAddress().getPort();
        // The last-used address is tried when the saved host fails, and is reported as 上次连接.
        prefs().edit().putString(MainActivity.PREF_LAST_HOST, last).apply();
        MainActivity a = launch("127.0.0.1:1").get();
        Host.waitDiscovery(a);
        assertEquals(last, a.currentHost);
        assertEquals("上次连接", a.currentSource);

        old.stop(0);
        robot("10.77.0.1", 80);
        Host.prompt(a, "retry");
        ShadowNsdManager nsd = Shadow.extract(a.nsd);
        // The mDNS callbacks are driven by hand in order: wait for the activity's discovery
        // listener, report a found service, wait for its resolve request, then give the service an
        // address before reporting it resolved.
        until(() -> nsd.getDiscoveryListeners(MainActivity.TYPE_XEVCORE) != null);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("xevcore");
        info.setServiceType(MainActivity.TYPE_XEVCORE);
        nsd.getDiscoveryListeners(MainActivity.TYPE_XEVCORE).get(0).onServiceFound(info);
        until(() -> nsd.getResolveListeners(info) != null);
        info.setHost(InetAddress.getByName("10.77.0.1"));
        nsd.getResolveListeners(info).get(0).onServiceResolved(info);
        Host.waitDiscovery(a);
        assertEquals("10.77.0.1", a.currentHost);
        // The source text is built from the service name, xevcore, plus .local.
        assertEquals("mDNS xevcore.local", a.currentSource);
    }

    @Test
    public void proxyInjectsBridgeSendsCookieAndFollowsTheRobotByLanScan() throws Exception {
        HttpServer first = robot("127.0.0.1", 0);
        String robot = "127.0.0.1:" + first.getAddress().getPort();
        MainActivity a = home(robot);
        String page = Host.body(Host.load(a, MainActivity.VHOST_URL + "/home"));
        // The proxied page gets a script as the first thing in its head, setting __XEV_IP to the
        // robot's host:port.
        assertTrue(page.contains("<head><script>(function(){window.__XEV_IP='" + robot + "'"));
        assertTrue(page.contains("未登录"));
        post(a, "/api/login", "{\"password\":\"xev\"}");
        // After a login through the bridge, a proxied page load carries the login cookie, so the
        // robot serves its logged-in page.
        assertTrue(Host.body(Host.load(a, MainActivity.VHOST_URL + "/home")).contains("已登录"));

        first.stop(0);
        WebResourceResponse api = Host.load(a, MainActivity.VHOST_URL + "/api/metrics");
        // A failed API request through the proxy answers 502 and doesn't start discovery.
        assertEquals(502, api.getStatusCode());
        assertFalse(a.discovering);
        robot("10.77.0.1", 80);
        WebResourceResponse r = Host.load(a, MainActivity.VHOST_URL + "/home");
        assertEquals(200, r.getStatusCode());
        assertTrue(Host.body(r).contains("连接中断了"));
        assertTrue(a.discovering);
        Host.waitDiscovery(a);
        assertEquals("10.77.0.1", a.currentHost);
        assertEquals("局域网扫描", a.currentSource);
    }

    @Test
    public void bridgePostsWithLoginReadsRcAndDrivesTheWindow() throws Exception {
        MainActivity a = home(robot());
        // Before login the robot refuses the POST with 401; a wrong password gives 403 and leaves
        // authCookie empty.
        assertEquals(401, post(a, "/api/move", "{\"v\":1}").getInt("status"));
        assertEquals(403, post(a, "/api/login", "{\"password\":\"no\"}").getInt("status"));
        assertEquals("", a.authCookie);
        assertEquals(200, post(a, "/api/login", "{\"password\":\"xev\"}").getInt("status"));
        assertTrue(a.authCookie.startsWith("xev_auth="));
        // The login cookie is kept in the auth preference as well as in authCookie.
        assertEquals(a.authCookie, prefs().getString("auth", ""));
        JSONObject moved = post(a, "/api/move", "{\"v\":1}");
        assertEquals(200, moved.getInt("status"));
        // len 7 is the byte count of {"v":1} as the robot received it, so the body survived the
        // Base64 round trip unchanged.
        assertTrue(new String(Base64.decode(moved.getString("b64"), 0), StandardCharsets.UTF_8).contains("\"len\":7"));

        bridge(a).rcAsync("/api/rc?q=battery", "rc1");
        // The reply comes back through evaluateJavascript as __xevRcResult with the request id,
        // the Base64 body, the status and a JSON-quoted MIME type whose slash is escaped.
        String want = "__xevRcResult(\"rc1\",\"" + b64("{\"ok\":1,\"q\":\"battery\"}") + "\",200,\"application\\/json\")";
        until(() -> String.valueOf(shadowOf(a.web).getLastEvaluatedJavascript()).contains(want));

        bridge(a).setOrientation(true);
        bridge(a).setImmersive(true);
        // Runs whatever the bridge calls posted to the main loop before the window is checked.
        Host.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        int flags = a.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                flags & (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION));
    }

    @Test
    public void updateCheck() throws Exception {
        // The version file path is relative to the directory the tests run in.
        HttpServer site = UpdateSiteStub.start("127.0.0.1", 0, Path.of("stubs/version.json"));
        servers.add(site);
        System.setProperty(XevNet.PROP_UPDATE_BASE, "http://127.0.0.1:" + site.getAddress().getPort());
        MainActivity a = home(robot());
        // The update check run at launch shows one dialog listing both the app and the firmware
        // updates.
        until(() -> ShadowDialog.getLatestDialog() != null);
        String shown = Host.texts(latestDialog());
        assertTrue(shown.contains("1.0.0  →  1.1.0") && shown.contains("1.2.0  →  1.3.0"));
        assertTrue(Host.click(latestDialog(), "复制刷机链接"));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The links stay updates.example addresses because PROP_UPDATE_BASE only redirects where
        // fetchVersionJson reads from, not the text it returns.
        assertEquals("https://updates.example/xevcore_flash.html", cm.getPrimaryClip().getItemAt(0).getText());
        assertEquals("刷机链接已复制，请在电脑浏览器打开刷机", ShadowToast.getTextOfLatestToast());

        assertTrue(Host.click(manualCheck(a), "更新 App"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://updates.example/app/XevWake.apk", view.getDataString());

        assertTrue(Host.click(manualCheck(a), "忽略此版"));
        // Ignoring stores the offered app version, after which the next manual check's dialog says
        // 已是最新版本.
        assertEquals("1.1.0", prefs().getString(MainActivity.PREF_UPD_IGNORE_APP, ""));
        assertTrue(Host.texts(manualCheck(a)).contains("已是最新版本"));

        site.stop(0);
        bridge(a).checkUpdate();
        // With the site stopped the fetch fails, and the manual check answers with a toast instead
        // of a dialog.
        until(() -> "检查失败：无法连接官网，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shakeShowsDiagnostics() throws Exception {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before launch so the activity has a sensor to listen to.
        shadowOf(sm).addSensor(acc);
        MainActivity a = home(robot());
        post(a, "/api/move", "{}");
        SensorManager asm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // Gravity alone, 9.8 on z, must not count as a shake; the next event adds 30 on x and
        // does.
        shadowOf(asm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0, 0, 9.8f}).build());
        Host.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(asm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 9.8f}).build());
        Host.idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("XevCore 诊断（摇一摇）", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        // The diagnostics count the single bridge POST made before login and list its 401 answer.
        assertTrue(msg.contains("POST 1  GET 0"));
        assertTrue(msg.contains("POST /api/move -> 401"));
    }

    /**
     * Records whether the WebChromeClient granted or denied the page's microphone request.
     */
    static class AudioRequest extends PermissionRequest {
        String answer = "";
        @Override public Uri getOrigin() { return Uri.parse(MainActivity.VHOST_URL); }
        @Override public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] resources) { answer = "grant"; }
        @Override public void deny() { answer = "deny"; }
    }

    // The page asks for the microphone; the system answers result (null: no system dialog is expected).
    static String askMic(MainActivity a, boolean rationale, Integer result) {
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, rationale);
        AudioRequest r = new AudioRequest();
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(r);
        if (result != null) {
            // Robolectric shows no system permission dialog, so the request code is checked and
            // the system's answer is delivered by calling onRequestPermissionsResult directly.
            assertEquals(MainActivity.REQ_MIC, shadowOf(a).getLastRequestedPermission().requestCode);
            a.onRequestPermissionsResult(MainActivity.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{result});
        }
        Host.idle();
        return r.answer;
    }

    @Test
    public void microphoneGrantedDeniedAndSettingsGuide() throws Exception {
        MainActivity a = home(robot());
        // Granted gives grant; denied while a rationale would be shown gives deny; with no
        // rationale and no system answer expected it denies and shows a guide whose positive
        // button opens the app's details settings page.
        assertEquals("grant", askMic(a, false, PackageManager.PERMISSION_GRANTED));
        assertEquals("deny", askMic(a, true, PackageManager.PERMISSION_DENIED));
        assertEquals("deny", askMic(a, false, null));
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("对讲需要麦克风权限", shadowOf(guide).getTitle().toString());
        shadowOf(a).clearNextStartedActivities();
        guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.welvirel.wake", settings.getDataString());
    }

    @Test
    public void nightModeOnResumeAndBack() throws Exception {
        ActivityController<MainActivity> c = launch(robot());
        MainActivity a = c.get();
        until(() -> HOME.equals(shadowOf(a.web).getLastLoadedUrl()));
        assertFalse(a.dark);
        Configuration night = new Configuration(a.getResources().getConfiguration());
        // Keeps the other uiMode bits and replaces only the night bits.
        night.uiMode = (night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        c.configurationChange(night);
        // The test expects the dark theme to be picked up on resume and pushed to the page by
        // script.
        c.pause().resume();
        assertTrue(a.dark);
        assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("setAttribute('data-theme','dark')"));

        shadowOf(a.web).setCanGoBack(true);
        // With history, back goes back in the WebView once and the activity stays; without it,
        // back finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.web).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
