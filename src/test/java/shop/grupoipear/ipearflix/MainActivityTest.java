/*
 * Drives MainActivity under Robolectric the way the page and the user would: through its
 * WebViewClient and WebChromeClient, the IPearApp bridge, the back dispatcher and lifecycle calls.
 * It then reads the results from shadows: the last loaded URL, started intents, queued downloads,
 * toasts and dialogs. Mocked WebResourceRequest and WebResourceError objects feed the client
 * callbacks. Several assertions depend on the exact order of query parameters in the home URL the
 * activity builds, so changing that order breaks homeQuery and the remote-launch test.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.ui.PlayerView;
import androidx.test.platform.app.InstrumentationRegistry;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs 1 to 6, 8 and 12 to 15, as the page and the user drive them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Prefix of every home load; the activity is expected to load it with "?app_open=1" followed
     * by its preference parameters.
     */
    private static final String HOME = "https://tv.streamhub.example/";

    /**
     * Cuts the query from "&tv_theme=" up to, but not including, "&t=". For
     * "...&tv_theme=lite&perf_mode=quality&perf_hint=quality&t=..." it returns
     * "&tv_theme=lite&perf_mode=quality&perf_hint=quality". If either marker is missing, indexOf
     * gives -1 and substring throws.
     */
    private static String homeQuery(MainActivity activity) {
        String url = shadowOf(AppHarness.webView(activity)).getLastLoadedUrl();
        return url.substring(url.indexOf("&tv_theme="), url.indexOf("&t="));
    }

    /**
     * Only getErrorCode is stubbed; the description and other getters return the mock's defaults.
     */
    private static WebResourceError error(int code) {
        WebResourceError error = mock(WebResourceError.class);
        when(error.getErrorCode()).thenReturn(code);
        return error;
    }

    /**
     * getUrl stays null unless a test stubs it, as the link test does.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.isForMainFrame()).thenReturn(mainFrame);
        return request;
    }

    /** Jobs 1 and 14. */
    @Test
    public void aRestoredInstanceKeepsItsHistoryInsteadOfLoadingHome() {
        // Two entries pushed into the shadow's history before saving, so the restored WebView can
        // only show them if its state comes back from the bundle.
        ActivityController<MainActivity> first = AppHarness.launchMain(true);
        shadowOf(AppHarness.webView(first.get())).pushEntryToHistory(HOME);
        shadowOf(AppHarness.webView(first.get())).pushEntryToHistory(HOME + "canais");
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();

        // Built without the launch intent and set up with the saved bundle, so onCreate sees a
        // restored instance.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        WebView webView = AppHarness.webView(restored);
        // String.valueOf turns a null (nothing loaded at all) into "null", so the check passes
        // whether the activity loaded nothing or loaded something other than the home URL.
        assertFalse(String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains("app_open"));
        assertEquals(HOME + "canais", webView.getUrl());
        // The restored history still has the earlier entry, so back navigation is possible.
        assertTrue(webView.canGoBack());
    }

    /** Job 2. */
    @Test
    public void aMainFrameErrorShowsItsMessageAndRetryOrResumeReloadsHome() {
        ActivityController<MainActivity> controller = AppHarness.launchMain(true);
        MainActivity activity = controller.get();
        WebView webView = AppHarness.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View layer = activity.findViewById(R.id.connectionLayer);
        TextView message = activity.findViewById(R.id.connectionMessage);

        // An error on a subresource leaves the connection layer hidden; only main-frame errors
        // count.
        client.onReceivedError(webView, request(false), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.GONE, layer.getVisibility());
        // The WebView becomes INVISIBLE rather than GONE while the layer is shown.
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_HOST_LOOKUP));
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // Host lookup, connect and timeout errors each get their own message, and ERROR_UNKNOWN
        // gets a fourth, generic one.
        assertEquals("Não foi possível localizar o servidor. Verifique a internet e tente novamente.",
                message.getText().toString());
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_CONNECT));
        assertEquals("Não foi possível conectar ao servidor iPear. Tente novamente.", message.getText().toString());
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_TIMEOUT));
        assertEquals("A conexão demorou demais. Tente novamente.", message.getText().toString());
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_UNKNOWN));
        assertEquals("Verifique a conexão Wi-Fi ou cabo de rede do aparelho e tente novamente.",
                message.getText().toString());

        // Loading a blank page first proves that the next home URL comes from Retry and is not
        // left over from launch.
        webView.loadUrl("about:blank");
        // Retry reloads home with app_open=1, hides the layer and shows the WebView again.
        activity.findViewById(R.id.connectionRetryButton).performClick();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(HOME + "?app_open=1"));
        assertEquals(View.GONE, layer.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A new error followed by pause and resume: resuming while the layer is up reloads home as
        // Retry does.
        client.onReceivedError(webView, request(true), error(WebViewClient.ERROR_TIMEOUT));
        webView.loadUrl("about:blank");
        controller.pause().resume();
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(HOME + "?app_open=1"));
        assertEquals(View.GONE, layer.getVisibility());
    }

    /** Job 2 on a remote: OK reaches the focused Retry. */
    @Test
    public void onARemoteOkClicksTheFocusedRetry() {
        // Leaving touch mode and launching without the touchscreen feature lets focus land on
        // views as it does with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        MainActivity activity = AppHarness.launchMain(false).get();
        WebView webView = AppHarness.webView(activity);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), error(WebViewClient.ERROR_TIMEOUT));
        webView.loadUrl("about:blank");
        // After a main-frame error the Retry button holds focus, so the remote's OK key reaches
        // it.
        assertTrue(activity.findViewById(R.id.connectionRetryButton).isFocused());
        // Runs posted work before the key events, so the button is ready when they arrive.
        shadowOf(Looper.getMainLooper()).idle();
        // A DPAD_CENTER down and up pair on the focused button acts as a click, which reloads
        // home.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(HOME));
        assertEquals(View.GONE, activity.findViewById(R.id.connectionLayer).getVisibility());
    }

    /** Job 3. */
    @Test
    public void trustedLinksStayOthersGoToAnotherAppOrNowhere() {
        MainActivity activity = AppHarness.launchMain(true).get();
        WebView webView = AppHarness.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceRequest link = request(true);

        // Upper-case scheme and host still match the home host: the WebView loads the link itself
        // and no intent starts. Returning true means the activity handled it.
        when(link.getUrl()).thenReturn(Uri.parse("HTTPS://TV.STREAMHUB.EXAMPLE/filmes"));
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals("HTTPS://TV.STREAMHUB.EXAMPLE/filmes", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A subdomain does not match, so the link leaves the WebView through an ACTION_VIEW intent
        // carrying the same URL.
        when(link.getUrl()).thenReturn(Uri.parse("https://sub.tv.streamhub.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        Intent other = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://sub.tv.streamhub.example/x", other.getDataString());

        // With checkActivities on, starting an intent that nothing resolves throws. An unknown
        // scheme is then swallowed: the call still returns true and the WebView keeps its earlier
        // URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        when(link.getUrl()).thenReturn(Uri.parse("intent-app://abrir"));
        assertTrue(client.shouldOverrideUrlLoading(webView, link));
        assertEquals("HTTPS://TV.STREAMHUB.EXAMPLE/filmes", shadowOf(webView).getLastLoadedUrl());
    }

    /** Job 4. */
    @Test
    public void preferencesFromThePageShapeTheNextHomeUrl() {
        // A touch launch starts with the classic theme and auto mode.
        MainActivity activity = AppHarness.launchMain(true).get();
        assertTrue(homeQuery(activity).startsWith("&tv_theme=classic&perf_mode=auto&perf_hint="));
        NativeBridge bridge = AppHarness.bridge(activity);
        // Values from the page are lowercased, and quality mode gives a quality hint. Retry
        // rebuilds the home URL from the new preferences.
        bridge.setTvTheme("LITE");
        bridge.setPerformanceMode("Quality");
        activity.findViewById(R.id.connectionRetryButton).performClick();
        assertEquals("&tv_theme=lite&perf_mode=quality&perf_hint=quality", homeQuery(activity));

        // After "neon", "turbo" and the low-RAM flag, the rebuilt query reads mosaic, auto and
        // lite, so neither unknown value is kept as sent.
        bridge.setTvTheme("neon");
        bridge.setPerformanceMode("turbo");
        // A low-RAM phone in auto gets the lite hint.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        activity.findViewById(R.id.connectionRetryButton).performClick();
        assertEquals("&tv_theme=mosaic&perf_mode=auto&perf_hint=lite", homeQuery(activity));

        // While the WebView shows another host, the bridge setters change nothing, and the next
        // home URL keeps the previous preferences.
        AppHarness.webView(activity).loadUrl("https://evil.example/");
        bridge.setTvTheme("classic");
        bridge.setPerformanceMode("balanced");
        activity.findViewById(R.id.connectionRetryButton).performClick();
        assertEquals("&tv_theme=mosaic&perf_mode=auto&perf_hint=lite", homeQuery(activity));
    }

    /** Job 1. */
    @Test
    public void aRemoteGetsTheTvHomeWithMosaicAndTheLiteHint() {
        // Without a touchscreen the home URL marks a TV device in compact mode, with the mosaic
        // theme and the lite hint, before the t parameter.
        MainActivity activity = AppHarness.launchMain(false).get();
        String url = shadowOf(AppHarness.webView(activity)).getLastLoadedUrl();
        assertTrue(url.contains("ui_device=tv&tv_compact=1&tv_theme=mosaic&perf_mode=auto&perf_hint=lite&t="));
    }

    /** Job 5. */
    @Test
    public void anOfflineDownloadIsQueuedWithASafeNameAndTheSessionHeaders() {
        MainActivity activity = AppHarness.launchMain(true).get();
        // The cookie set for the home host must reach the DownloadManager request as a Cookie
        // header, next to the WebView's user agent.
        CookieManager.getInstance().setCookie(HOME, "sessao=abc");
        String url = HOME + "baixar/42?ext=MKV";
        // The title " Ep 1: A/B " is trimmed, loses ':' and '/', and takes the extension from ext
        // lowercased: "Ep 1 AB.mkv". That name is used both as the request title and under
        // Downloads/iPear Flix.
        AppHarness.bridge(activity).startOfflineDownload(url, " Ep 1: A/B ");

        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest queued = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("Ep 1 AB.mkv", queued.getTitle().toString());
        assertEquals(url, queued.getUri().toString());
        assertTrue(queued.getRequestHeaders().contains(Pair.create("Cookie", "sessao=abc")));
        assertTrue(queued.getRequestHeaders().contains(Pair.create("User-Agent",
                AppHarness.webView(activity).getSettings().getUserAgentString())));
        assertTrue(queued.getDestination().getPath().endsWith(
                Environment.DIRECTORY_DOWNLOADS + "/iPear Flix/Ep 1 AB.mkv"));
        assertEquals("Download iniciado.", ShadowToast.getTextOfLatestToast());

        // "<>|" plus 90 a's loses the three symbols and is cut to 80 characters. The ext of exe is
        // not used, so the name ends in ".mp4".
        AppHarness.bridge(activity).startOfflineDownload(HOME + "x?ext=exe", "<>|" + "a".repeat(90));
        ShadowDownloadManager.ShadowRequest second = shadowOf(shadowOf(downloads).getRequest(1));
        assertEquals("a".repeat(80) + ".mp4", second.getTitle().toString());
        // A title of only spaces falls back to the default name with .mp4.
        AppHarness.bridge(activity).startOfflineDownload(HOME + "y", "  ");
        assertEquals("conteudo_offline.mp4", shadowOf(shadowOf(downloads).getRequest(2)).getTitle().toString());

        // A URL on another host queues nothing and shows a toast; the request count stays at
        // three.
        AppHarness.bridge(activity).startOfflineDownload("https://evil.example/f.mp4", "f");
        assertEquals("Download indisponível.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(downloads).getRequestCount());
    }

    /** Job 6. */
    @Test
    public void dlnaOffersAChooserForTheStreamWithItsMimeType() throws Exception {
        MainActivity activity = AppHarness.launchMain(true).get();
        // castUrl is preferred over url, and a .ts path gives video/mp2t. The ACTION_VIEW intent
        // is wrapped in a chooser.
        AppHarness.bridge(activity).openDlna("{\"variants\":[{\"url\":\"http://127.0.0.1/a.m3u8\","
                + "\"castUrl\":\"http://127.0.0.1/canal.ts\"}]}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://127.0.0.1/canal.ts", view.getDataString());
        assertEquals("video/mp2t", view.getType());

        // With no castUrl the url is used; its query does not hide the .m3u8 ending, so the type
        // is HLS.
        AppHarness.bridge(activity).openDlna("{\"variants\":[{\"url\":\"http://127.0.0.1/b.m3u8?x=1\"}]}");
        view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-mpegURL", view.getType());

        // With no variants nothing starts and a toast says no app was found.
        AppHarness.bridge(activity).openDlna("{\"variants\":[]}");
        assertEquals("Nenhum aplicativo DLNA compatível foi localizado.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 8. */
    @Test
    public void openPlayerAndPlayUrlOpenThePlayerWithThePayload() throws Exception {
        MainActivity activity = AppHarness.launchMain(true).get();
        String payload = AppHarness.payload("", "HD", "http://127.0.0.1/a.mp4");
        // No Cast mock is open here, so openPlayer starts PlayerActivity and passes the payload
        // string through unchanged.
        AppHarness.bridge(activity).openPlayer(payload);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(payload, intent.getStringExtra(AppConfig.EXTRA_PLAYER_PAYLOAD));

        // playUrl builds its own payload: a default title when the title is null, auto set to
        // true, and kind hls from ".M3U8" matched regardless of case and despite the query.
        AppHarness.bridge(activity).playUrl("http://127.0.0.1/live.M3U8?t=1", null);
        JSONObject built = new JSONObject(shadowOf(activity).getNextStartedActivity()
                .getStringExtra(AppConfig.EXTRA_PLAYER_PAYLOAD));
        assertEquals("Reprodução", built.getString("title"));
        assertTrue(built.getBoolean("auto"));
        JSONObject variant = built.getJSONArray("variants").getJSONObject(0);
        assertEquals("hls", variant.getString("kind"));
        assertEquals("http://127.0.0.1/live.M3U8?t=1", variant.getString("url"));

        // Neither this playUrl call nor the openPlayer call made after switching the WebView to
        // another host leaves a started activity.
        AppHarness.bridge(activity).playUrl("HTTP://127.0.0.1/a.mp4", "x");
        AppHarness.webView(activity).loadUrl("https://evil.example/");
        AppHarness.bridge(activity).openPlayer(payload);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 12. */
    @Test
    public void html5FullscreenVideoOpensInItsContainerAndClosesByPageOrBack() {
        MainActivity activity = AppHarness.launchMain(true).get();
        WebView webView = AppHarness.webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        FrameLayout container = activity.findViewById(R.id.fullscreenContainer);
        View video = new View(activity);
        WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        WebChromeClient.CustomViewCallback extra = mock(WebChromeClient.CustomViewCallback.class);

        // The shown video goes into the fullscreen container, and the WebView becomes GONE.
        chrome.onShowCustomView(video, callback);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(video, container.getChildAt(0));
        assertEquals(View.GONE, webView.getVisibility());
        // A second show while one is already showing is refused: its callback is told the view is
        // hidden at once, and the container keeps only the first video.
        chrome.onShowCustomView(new View(activity), extra);
        verify(extra).onCustomViewHidden();
        assertEquals(1, container.getChildCount());

        // Hiding calls the first callback and restores the container and the WebView.
        chrome.onHideCustomView();
        verify(callback).onCustomViewHidden();
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        chrome.onShowCustomView(video, callback);
        // Back while a video is fullscreen closes it instead of navigating.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, container.getChildCount());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    /** Job 13. */
    @Test
    public void backGoesBackOrHintsAndThreeQuickPressesAskToClose() {
        MainActivity activity = AppHarness.launchMain(true).get();
        WebView webView = AppHarness.webView(activity);
        // Two history entries, so the first back press calls goBack.
        shadowOf(webView).pushEntryToHistory(HOME + "filmes");
        shadowOf(webView).pushEntryToHistory(HOME + "filmes/1");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // Once goBack has run, the shadow history has no earlier entry, so this press only shows
        // the hint toast.
        AppHarness.advance(1500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Pressione voltar 3 vezes rapidamente para sair", ShadowToast.getTextOfLatestToast());
        // Presses spaced 1.5 s and then 1 s apart do not open the dialog; a further press with no
        // time between opens it.
        AppHarness.advance(1500);
        activity.getOnBackPressedDispatcher().onBackPressed();
        AppHarness.advance(1000);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());

        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming finishes the activity once the looper has run the posted work.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Job 14. */
    @Test
    public void resumeTellsThePageAndDestroyReleasesTheWebView() {
        ActivityController<MainActivity> controller = AppHarness.launchMain(true);
        WebView webView = AppHarness.webView(controller.get());
        // Evaluating an empty script first resets the last evaluated JavaScript, so the check
        // below proves that resume itself called the page's hook.
        webView.evaluateJavascript("", null);
        controller.pause().resume();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__ipearNativePlayerReturned()"));

        // The preview attaches a player to nativePreviewView. Destroy must detach it, destroy the
        // WebView and remove the IPearApp interface.
        AppHarness.bridge(controller.get()).previewChannel(
                AppHarness.payload("", "HD", "http://127.0.0.1:9/a.mp4"), null);
        PlayerView preview = controller.get().findViewById(R.id.nativePreviewView);
        assertNotNull(preview.getPlayer());
        controller.pause().stop().destroy();
        assertNull(preview.getPlayer());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(shadowOf(webView).getJavascriptInterface("IPearApp"));
    }

    /** Job 15. */
    @Test
    public void theBridgeAnswersThatThisIsTheAndroidApp() {
        // The page uses these two answers to tell the Android app from a browser.
        NativeBridge bridge = AppHarness.bridge(AppHarness.launchMain(true).get());
        assertTrue(bridge.isNativeApp());
        assertEquals("android", bridge.getPlatform());
    }
}
