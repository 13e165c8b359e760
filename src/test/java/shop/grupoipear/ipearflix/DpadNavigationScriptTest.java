/*
 * Runs dpad_navigation.js in headless Chromium and checks the focus path it produces. The test
 * builds a page with a 3x3 grid of links and embeds the script in it as a quoted string. The page
 * evaluates the script twice, drives the installed remote object and writes a log into a body
 * attribute. Chromium's --dump-dom prints that attribute with the page, and the test searches the
 * printed DOM for the expected log.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 10's asset in a real engine (Robolectric runs no JavaScript): Debian's chromium, headless,
 * on a 3x3 grid of links.
 */
public class DpadNavigationScriptTest {

    @Test
    public void movesFocusInFourDirectionsClicksOnEnterAndKeepsAPagesOwnHandler() throws Exception {
        // Relative path, so the test must run with the module directory as its working directory.
        String script = new String(Files.readAllBytes(Paths.get("src/main/assets/dpad_navigation.js")),
                StandardCharsets.UTF_8);
        // Rows a, b and c each hold links 1 to 3 (ids a1 to c3). The inline-block boxes with
        // margins give every link its own on-screen position for spatial moves.
        StringBuilder grid = new StringBuilder();
        for (String row : new String[] {"a", "b", "c"}) {
            grid.append("<div>");
            for (int i = 1; i <= 3; i++) grid.append("<a id=").append(row).append(i).append(" href=#>x</a>");
            grid.append("</div>");
        }
        // The first eval runs with window.__ipearRemote already set to the page's own object and
        // logs 'kept' if the script leaves it in place. The second eval runs after deleting it, so
        // the script installs its own remote. The click listener logs the target id and calls
        // preventDefault so the href=# links do not navigate, and after each move the focused id
        // is logged.
        String page = "<!DOCTYPE html><html><head><style>a{display:inline-block;width:100px;height:60px;"
                + "margin:10px}</style></head><body>" + grid + "<script>var source = " + JSONObject.quote(script)
                + ";var log = [], own = {handle: function () {}};"
                + "window.__ipearRemote = own; eval(source); log.push(window.__ipearRemote === own ? 'kept' : 'lost');"
                + "delete window.__ipearRemote; eval(source); var remote = window.__ipearRemote;"
                + "document.addEventListener('click', function (e) { log.push('click:' + e.target.id); e.preventDefault(); });"
                + "remote.focusInitial(); log.push(document.activeElement.id);"
                + "['right', 'right', 'right', 'down', 'down', 'left', 'up', 'left', 'enter'].forEach(function (d) {"
                + " remote.handle(d); log.push(document.activeElement.id); });"
                + "document.body.setAttribute('data-log', log.join(' '));</script></body></html>";
        // The temporary directory holds both the page and Chromium's profile, keeping the
        // browser's state out of any real profile.
        Path dir = Files.createTempDirectory("dpad");
        Path html = dir.resolve("grid.html");
        Files.write(html, page.getBytes(StandardCharsets.UTF_8));

        // Extra flags stop background networking, sync and updates during the run, and stderr is
        // discarded. Only the DOM dump on stdout is read.
        Process chromium = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking",
                "--disable-component-update", "--disable-sync", "--user-data-dir=" + dir.resolve("profile"),
                "--dump-dom", html.toUri().toString())
                .redirectError(new File("/dev/null")).start();
        // Reads stdout to the end before waiting, so a full output pipe cannot block the browser;
        // waitFor then gives it up to 60 s to exit.
        String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));

        // Expected trace: 'kept', then a1 from focusInitial, then right to a2 and a3, where a
        // third right at the edge stays on a3. Down goes to b3 and c3, left to c2, up to b2, left
        // to b1, and enter logs click:b1 with focus still on b1. The whole DOM is the failure
        // message.
        assertTrue(dom, dom.contains("data-log=\"kept a1 a2 a3 a3 b3 c3 c2 b2 b1 click:b1 b1\""));
    }
}
