package shop.grupoipear.ipearflix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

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
