/*
 * Runs one scripted start of MainActivity under Robolectric and prints what a user would see, with
 * no assertions. A RobotStub and an UpdateSiteStub answer on loopback ports, and PROP_UPDATE_BASE
 * sends the update check to the latter. The run prints the offline state while searching and after
 * the first discovery round, then types the robot's address into the offline page and waits again.
 * It ends with the first lines of the proxied home page, every dialog shown and the latest toast.
 */
package com.welvirel.wake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebResourceResponse;

import java.net.URLEncoder;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RobotStub;
import stubs.UpdateSiteStub;

// The README's start: the real MainActivity under Robolectric (which plays Android here), the robot and update-site
// stand-ins of stubs/ on loopback, and the WebView's part played by Host. Prints what a user would see.
@RunWith(RobolectricTestRunner.class)
public class XevWakeStart {

    @Test
    public void start() throws Exception {
        // Port 0 takes a free port; the address printed and typed later is built from the port
        // actually bound.
        String robot = "127.0.0.1:" + RobotStub.start("127.0.0.1", 0, "xev", "1.2.0").getAddress().getPort();
        int site = UpdateSiteStub.start("127.0.0.1", 0, Path.of("stubs/version.json")).getAddress().getPort();
        // fetchVersionJson swaps the updates.example prefix for this base, so version.json comes
        // from the local site.
        System.setProperty(XevNet.PROP_UPDATE_BASE, "http://127.0.0.1:" + site);

        // Unlike the tests' launch, no host is saved first, so the first discovery starts from
        // whatever the preferences hold.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("offline page: " + a.offlineState);
        Host.waitDiscovery(a);
        System.out.println("offline page: " + a.offlineState);

        System.out.println("typing " + robot + " and pressing 连接");
        Host.prompt(a, "connect:" + URLEncoder.encode(robot, "UTF-8"));
        System.out.println("offline page: " + a.offlineState);
        Host.waitDiscovery(a);

        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("loaded: " + url + " (robot " + a.currentHost + ", found by " + a.currentSource + ")");
        // url is null when the WebView was never asked to load a page.
        if (url != null) {
            WebResourceResponse r = Host.load(a, url);
            System.out.println("status: " + r.getStatusCode() + " " + r.getReasonPhrase() + " " + r.getMimeType());
            // (?s) lets .*? span line breaks, and its laziness stops at the first </script>, so
            // only the injected script is replaced.
            String page = Host.body(r).replaceFirst("(?s)<script>\\(function\\(\\)\\{window.__XEV_IP.*?</script>",
                    "<script>/* XevBridge, injected by the app */</script>");
            // Breaks the page between adjacent tags and prints at most six lines, each cut to 160
            // characters with an ellipsis.
            String[] lines = page.replace("><", ">\n<").split("\n");
            for (int i = 0; i < Math.min(6, lines.length); i++)
                System.out.println("  " + (lines[i].length() > 160 ? lines[i].substring(0, 160) + "…" : lines[i]));
        }
        for (Dialog d : ShadowDialog.getShownDialogs())
            System.out.println("dialog:\n" + Host.texts(d.getWindow().getDecorView()).trim());
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
