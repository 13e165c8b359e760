/*
 * Launches the app through the launcher intent its packed manifest declares and checks that
 * MainActivity comes up with its layout, its WebView settings, the JavaScript bridge and the home
 * URL. The touchscreen feature is set on first, so the home URL is expected to carry the phone and
 * non-compact query values.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import shop.grupoipear.ipearflix.databinding.ActivityMainBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity from the launcher intent that the packed manifest declares (job 1). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherIntentStartsMainActivityAndLoadsTheHomeUrl() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must precede getting the intent and building the activity, since the device type feeds
        // into the URL checked at the end.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // The class comes from the intent, not from MainActivity directly, so a manifest naming
        // another launcher fails the instanceof check below.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertTrue(activity instanceof MainActivity);
        // Every view of activity_main is there, of the class that its binding expects.
        ActivityMainBinding.bind(activity.findViewById(R.id.rootContainer));
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLayer).getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(AppConfig.USER_AGENT_SUFFIX));
        // The page reaches the app through the object registered under this name.
        assertNotNull(shadowOf(webView).getJavascriptInterface("IPearApp"));
        String url = shadowOf(webView).getLastLoadedUrl();
        // Only the prefix is checked, so the value of perf_hint is left open.
        assertTrue(url, url.startsWith("https://tv.streamhub.example/"
                + "?app_open=1&ui_device=phone&tv_compact=0&tv_theme=classic&perf_mode=auto&perf_hint="));
    }
}
