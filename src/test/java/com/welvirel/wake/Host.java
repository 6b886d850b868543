package com.welvirel.wake;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;

// Plays the WebView host's part for the start and the tests: the offline page's prompt, page loads, the main loop.
final class Host {

    private Host() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the main loop until discovery has ended and its result is shown.
    static void waitDiscovery(MainActivity a) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do { idle(); Thread.sleep(20); } while (a.discovering && System.currentTimeMillis() < end);
        Thread.sleep(200);
        idle();
    }

    // What offline.html sends: prompt("xev:" + action).
    static void prompt(MainActivity a, String action) {
        shadowOf(a.web).getWebChromeClient().onJsPrompt(a.web, MainActivity.VHOST_URL + "/", "xev:" + action, "",
                new JsPromptResult(r -> {}));
        idle();
    }

    // Loads url the way the WebView does: through the activity's WebViewClient.
    static WebResourceResponse load(MainActivity a, String url) {
        return shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    static String body(WebResourceResponse r) throws Exception {
        return new String(MainActivity.readAll(r.getData()), StandardCharsets.UTF_8);
    }

    // Taps the view showing text; false when there is none.
    static boolean click(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (click(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    // The texts a user reads in a view tree, one per line.
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
