/*
 * Exposes methods to JavaScript in a WebView through @JavascriptInterface and forwards them to
 * MainActivity. Calls that change state are posted to the UI thread with runOnUiThread. Most of
 * them check activity.isCurrentPageTrusted() inside the posted task, so the check runs on the UI
 * thread when the task executes, not when JavaScript calls. flushCookies and stopPreview post
 * without that check. playUrl builds a player payload from a bare URL and routes it through
 * openPlayer, so it passes the same check.
 */
package shop.grupoipear.ipearflix;

import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeBridge {

    /**
     * The bridge holds no state of its own; every effect goes through this activity.
     */
    private final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Constant answers that a page can use to detect that it runs inside this app.
     */
    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public String getPlatform() {
        return "android";
    }

    /**
     * Opens the player only if the page check passes when the posted task runs; otherwise the call
     * does nothing and reports no error.
     */
    @JavascriptInterface
    public void openPlayer(String payloadJson) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrentPageTrusted()) {
                activity.openNativePlayer(payloadJson);
            }
        });
    }

    @JavascriptInterface
    public void flushCookies() {
        activity.runOnUiThread(() -> CookieManager.getInstance().flush());
    }

    @JavascriptInterface
    public void setTvTheme(final String theme) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.saveTvThemePreference(theme);
        });
    }

    @JavascriptInterface
    public void setPerformanceMode(final String mode) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.savePerformancePreference(mode);
        });
    }


    @JavascriptInterface
    public void requestKeyboard() {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.requestWebKeyboard();
        });
    }

    @JavascriptInterface
    public void hideKeyboard() {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.hideWebKeyboard();
        });
    }

    @JavascriptInterface
    public void startOfflineDownload(final String url, final String filename) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.enqueueOfflineDownload(url, filename);
        });
    }


    @JavascriptInterface
    public void openDlna(String payloadJson) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrentPageTrusted()) {
                activity.openDlnaChooser(payloadJson);
            }
        });
    }

    @JavascriptInterface
    public void setCastMedia(String payloadJson) {
        activity.runOnUiThread(() -> {
            if (activity.isCurrentPageTrusted()) {
                activity.setPendingCastMedia(payloadJson);
            }
        });
    }

    @JavascriptInterface
    public void previewChannel(final String payloadJson, final String boundsJson) {
        activity.runOnUiThread(() -> {
            if (!activity.isCurrentPageTrusted()) return;
            activity.previewNativeChannel(payloadJson, boundsJson);
        });
    }

    @JavascriptInterface
    public void stopPreview() {
        activity.runOnUiThread(activity::stopNativePreview);
    }

    /**
     * Runs on the calling thread to build the JSON, and only the final openPlayer call is posted
     * to the UI thread.
     */
    @JavascriptInterface
    public void playUrl(String url, String title) {
        // Only absolute http or https URLs are accepted; a null or any other scheme returns
        // silently.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }

        try {
            // The payload holds one variant labelled AUTO. A null title becomes "Reprodução".
            JSONObject payload = new JSONObject();
            payload.put("title", title == null ? "Reprodução" : title);
            payload.put("auto", true);

            JSONArray variants = new JSONArray();
            JSONObject variant = new JSONObject();
            variant.put("label", "AUTO");
            variant.put("url", url);
            variant.put("kind", url.toLowerCase().contains(".m3u8") ? "hls" : "video");
            variants.put(variant);
            payload.put("variants", variants);

            // Goes through openPlayer so the page check applies here too; a JSONException skips
            // playback silently.
            openPlayer(payload.toString());
        } catch (JSONException ignored) {
        }
    }
}
