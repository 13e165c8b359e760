package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app the way Android does and plays the page's part through the bridge. */
final class AppHarness {
    private AppHarness() {
    }

    /** MainActivity from the launcher intent, on a touch phone or a remote (no touchscreen). */
    static ActivityController<MainActivity> launchMain(boolean touchscreen) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, touchscreen);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Runs the main looper's clock forward. */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the clock run, at half real speed so the player's threads keep up, up to 15 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            advance(10);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView);
    }

    static NativeBridge bridge(Activity activity) {
        return (NativeBridge) shadowOf(webView(activity)).getJavascriptInterface("IPearApp");
    }

    /** A payload as the page sends it: title, then variants as label, url pairs. */
    static String payload(String extra, String... labelsAndUrls) {
        StringBuilder variants = new StringBuilder();
        for (int i = 0; i < labelsAndUrls.length; i += 2) {
            if (i > 0) variants.append(',');
            variants.append("{\"label\":\"").append(labelsAndUrls[i])
                    .append("\",\"url\":\"").append(labelsAndUrls[i + 1]).append("\"}");
        }
        return "{\"title\":\"Canal 1\"" + extra + ",\"variants\":[" + variants + "]}";
    }
}
