/*
 * Runs the streaming site inside a WebView and links it to native phone and TV features. Startup
 * wires the layout, reads the D-pad script asset, and builds the home URL from saved theme and
 * performance preferences plus device checks. The page client keeps same-host links in the
 * WebView, hands other links to the system, and injects the script after each matching page loads.
 * Remote keys and joystick moves are reduced to up, down, left, right or enter and sent to that
 * script. Public methods take JSON payloads for preview, the native player, casting, DLNA and
 * downloads, and share the last payload in pendingCastPayload so a cast session that starts later
 * can still play it.
 */
package shop.grupoipear.ipearflix;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * Minimum gap between two fresh presses of the same key; a closer second press is swallowed as
     * a duplicate.
     */
    private static final long DPAD_DUPLICATE_GUARD_MS = 26L;
    /**
     * Minimum gap between accepted auto-repeats of a held key, and between equal joystick
     * directions, which limits moves to about 19 per second (1000 / 52).
     */
    private static final long DPAD_REPEAT_INTERVAL_MS = 52L;

    private WebView webView;
    private ProgressBar progressBar;
    private View splashLayer;
    private View connectionLayer;
    private TextView connectionMessage;
    private View connectionRetryButton;
    private MediaRouteButton portraitCastButton;
    private FrameLayout fullscreenContainer;
    /**
     * Owns the inline preview; its stop runs on every page start and its release in onDestroy.
     */
    private NativePreviewController previewController;
    /**
     * Set only on portrait touch phones where the Cast framework started; every cast path returns
     * early while it is null.
     */
    private CastContext castContext;
    /**
     * Registered at most once, since installCastSessionListener returns when it is already set;
     * removed again in onDestroy.
     */
    private SessionManagerListener<CastSession> castSessionListener;

    /**
     * Last non-blank media payload handed over by the page. It is re-sent when a cast session
     * starts or resumes, so a device picked after the content still receives it. An empty value
     * means there is nothing to send.
     */
    private String pendingCastPayload = "";
    /**
     * Contents of the navigation script asset; empty when reading fails, which turns injection
     * off.
     */
    private String dpadJavascript = "";
    /**
     * lastDpadAt and lastDpadKey hold the last accepted key press for the duplicate and repeat
     * guards.
     */
    private long lastDpadAt = 0L;
    private int lastDpadKey = 0;
    /**
     * Last accepted joystick direction and its time. This is kept apart from the key state, so a
     * stick move and a key press never suppress each other.
     */
    private long lastAxisAt = 0L;
    private String lastAxisDirection = "";

    /**
     * Non-null exactly while an HTML video is shown in fullscreenContainer; key, axis and Back
     * handling all check it first.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    private TextView remoteInputBadge;
    private final Handler remoteHandler = new Handler(Looper.getMainLooper());
    private int remoteBadgeCount = 0;
    /**
     * Reset on each page start; the first direction sent afterwards checks again whether the page
     * has the script.
     */
    private boolean remoteScriptConfirmed = false;
    /**
     * quickBackCount and quickBackAt track Back presses that fall within 1400 ms of the previous
     * one.
     */
    private int quickBackCount = 0;
    private long quickBackAt = 0;
    /**
     * Stops a second exit dialog from opening while one is already shown; cleared by the dismiss
     * listener.
     */
    private boolean exitDialogOpen = false;

    /**
     * Order matters here: the script asset is read and the WebView configured before any page
     * loads, so the first onPageFinished can inject. On recreation, restoreState takes the place
     * of a fresh home load and keeps the history.
     */
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Applies only in television UI mode; leanback or touchless devices that do not report
        // that mode keep the status bar.
        if (isTelevision()) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.loadingProgress);
        splashLayer = findViewById(R.id.splashLayer);
        connectionLayer = findViewById(R.id.connectionLayer);
        connectionMessage = findViewById(R.id.connectionMessage);
        connectionRetryButton = findViewById(R.id.connectionRetryButton);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);
        portraitCastButton = findViewById(R.id.portraitCastButton);
        remoteInputBadge = findViewById(R.id.remoteInputBadge);
        // The preview controller gets the WebView and its own overlay views. It is built before
        // configureWebView because the page client stops the preview on each page start.
        previewController = new NativePreviewController(
                this,
                webView,
                findViewById(R.id.nativePreviewContainer),
                findViewById(R.id.nativePreviewView),
                findViewById(R.id.nativePreviewProgress),
                findViewById(R.id.nativePreviewHint),
                findViewById(R.id.nativePreviewStatus)
        );
        dpadJavascript = readAsset("dpad_navigation.js");

        configureWebView();
        setupConnectionRetry();
        setupCastOnlyForPortraitPhone();
        installBackBehavior();

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            loadHomePage();
        }
    }

    /**
     * Normalises the stored theme to one of three values, ignoring case. The fallback is used only
     * when nothing was stored, and any unknown value becomes "mosaic". Example: stored "LITE"
     * gives "lite"; stored "grid" gives "mosaic".
     */
    private String getSavedTheme(String fallback) {
        String saved = getSharedPreferences("ipear_preferences", MODE_PRIVATE)
                .getString("tv_theme", fallback);
        if ("lite".equalsIgnoreCase(saved)) return "lite";
        if ("classic".equalsIgnoreCase(saved)) return "classic";
        return "mosaic";
    }

    /**
     * Writes only the three known themes, in lowercase, so getSavedTheme always reads back a known
     * value. Anything else, null included, is saved as "mosaic". apply updates memory at once and
     * writes to disk in the background.
     */
    public void saveTvThemePreference(String value) {
        String safe = "mosaic";
        if ("lite".equalsIgnoreCase(value)) {
            safe = "lite";
        } else if ("classic".equalsIgnoreCase(value)) {
            safe = "classic";
        }
        getSharedPreferences("ipear_preferences", MODE_PRIVATE)
                .edit()
                .putString("tv_theme", safe)
                .apply();
    }

    /**
     * The comparison is case-sensitive, which fits savePerformancePreference because it stores
     * lowercase; any other stored value reads as "auto".
     */
    private String getSavedPerformanceMode() {
        String saved = getSharedPreferences("ipear_preferences", MODE_PRIVATE)
                .getString("performance_mode", "auto");
        if (!("lite".equals(saved) || "balanced".equals(saved) || "quality".equals(saved))) {
            return "auto";
        }
        return saved;
    }

    /**
     * Follows the same pattern as the theme saver: unknown input, null included, is stored as
     * "auto".
     */
    public void savePerformancePreference(String value) {
        String safe = "auto";
        if ("lite".equalsIgnoreCase(value)) {
            safe = "lite";
        } else if ("balanced".equalsIgnoreCase(value)) {
            safe = "balanced";
        } else if ("quality".equalsIgnoreCase(value)) {
            safe = "quality";
        }
        getSharedPreferences("ipear_preferences", MODE_PRIVATE)
                .edit()
                .putString("performance_mode", safe)
                .apply();
    }

    /**
     * An explicit mode wins, and "auto" is resolved from the hardware. Example: a touch phone with
     * 8 cores and normal RAM gives "balanced". The same phone with 4 cores gives "lite", and so
     * does any low-RAM device or any remote device.
     */
    private String resolvePerformanceHint() {
        String saved = getSavedPerformanceMode();
        if (!"auto".equals(saved)) {
            return saved;
        }
        // The null check keeps a missing service from throwing; the device then counts as not
        // low-RAM.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
        int cores = Runtime.getRuntime().availableProcessors();
        if (isRemoteDevice() || lowRam || cores <= 4) {
            return "lite";
        }
        return "balanced";
    }

    /**
     * Both branches send the raw saved mode and the resolved hint, so the page sees both "auto"
     * and what it became. Example on a fresh phone with 8 cores: ui_device=phone, tv_compact=0,
     * tv_theme=classic, perf_mode=auto, perf_hint=balanced. The t parameter is the current time in
     * milliseconds, so each load uses a different URL.
     */
    private String buildHomeUrl() {
        String savedMode = getSavedPerformanceMode();
        String effectiveMode = resolvePerformanceHint();
        // The default theme differs by device, "mosaic" on remote devices and "classic" elsewhere,
        // and applies only when none was saved.
        String savedTheme = getSavedTheme(isRemoteDevice() ? "mosaic" : "classic");
        if (isRemoteDevice()) {
            return "https://tv.streamhub.example/"
                    + "?app_open=1&ui_device=tv&tv_compact=1&tv_theme="
                    + savedTheme + "&perf_mode=" + savedMode + "&perf_hint=" + effectiveMode
                    + "&t=" + System.currentTimeMillis();
        }
        return "https://tv.streamhub.example/"
                + "?app_open=1&ui_device=phone&tv_compact=0&tv_theme="
                + savedTheme + "&perf_mode=" + savedMode + "&perf_hint=" + effectiveMode
                + "&t=" + System.currentTimeMillis();
    }

    /**
     * Hides the error layer before loading so the WebView is visible again; if the load fails,
     * onReceivedError shows the layer anew.
     */
    private void loadHomePage() {
        hideConnectionLayer();
        webView.loadUrl(buildHomeUrl());
    }

    /**
     * Retry reloads the full home URL with a fresh timestamp rather than reloading the failed
     * page.
     */
    private void setupConnectionRetry() {
        if (connectionRetryButton == null) return;
        connectionRetryButton.setOnClickListener(v -> loadHomePage());
    }

    /**
     * Replaces the loading UI with the error layer, and the WebView becomes INVISIBLE rather than
     * GONE. On remote devices focus moves to Retry so OK can press it, because the key handler
     * steps aside while this layer is visible.
     */
    private void showConnectionLayer(String message) {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        if (splashLayer != null) splashLayer.setVisibility(View.GONE);
        if (connectionMessage != null) connectionMessage.setText(message);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        if (connectionLayer != null) {
            connectionLayer.setVisibility(View.VISIBLE);
            if (isRemoteDevice() && connectionRetryButton != null) {
                connectionRetryButton.requestFocus();
            }
        }
    }

    /**
     * Counterpart of showConnectionLayer; it leaves splash and progress alone, since the page
     * client manages those.
     */
    private void hideConnectionLayer() {
        if (connectionLayer != null) connectionLayer.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    /**
     * Stricter than the inverse of isRemoteDevice because it also needs portrait orientation.
     * Example: a phone turned to landscape returns false, and the cast button is hidden.
     */
    private boolean isPortraitTouchPhone() {
        PackageManager pm = getPackageManager();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean television = isTelevision() || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        boolean touchscreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
        return portrait && touchscreen && !television;
    }

    /**
     * Can run again after a rotation, because the listener guard prevents a second registration.
     * If any Cast step throws, the button is hidden and the exception is dropped.
     */
    private void setupCastOnlyForPortraitPhone() {
        if (portraitCastButton == null) return;
        if (!isPortraitTouchPhone()) {
            portraitCastButton.setVisibility(View.GONE);
            return;
        }

        try {
            castContext = CastContext.getSharedInstance(this);
            CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), portraitCastButton);
            // Not focusable, so D-pad focus stays with the WebView.
            portraitCastButton.setFocusable(false);
            portraitCastButton.setVisibility(View.VISIBLE);
            installCastSessionListener();
        } catch (Exception ignored) {
            portraitCastButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only session start and resume act, each replaying the pending payload; the other callbacks
     * are empty.
     */
    private void installCastSessionListener() {
        if (castContext == null || castSessionListener != null) return;
        castSessionListener = new SessionManagerListener<CastSession>() {
            @Override public void onSessionStarting(@NonNull CastSession session) {}
            @Override public void onSessionStarted(@NonNull CastSession session, @NonNull String sessionId) {
                if (!pendingCastPayload.isEmpty()) castPayloadIfConnected(pendingCastPayload);
            }
            @Override public void onSessionStartFailed(@NonNull CastSession session, int error) {}
            @Override public void onSessionEnding(@NonNull CastSession session) {}
            @Override public void onSessionEnded(@NonNull CastSession session, int error) {}
            @Override public void onSessionResuming(@NonNull CastSession session, @NonNull String sessionId) {}
            @Override public void onSessionResumed(@NonNull CastSession session, boolean wasSuspended) {
                if (!pendingCastPayload.isEmpty()) castPayloadIfConnected(pendingCastPayload);
            }
            @Override public void onSessionResumeFailed(@NonNull CastSession session, int error) {}
            @Override public void onSessionSuspended(@NonNull CastSession session, int reason) {}
        };
        castContext.getSessionManager().addSessionManagerListener(castSessionListener, CastSession.class);
    }

    /**
     * Rotation re-checks the portrait rule. A return to portrait runs the cast setup again, while
     * landscape hides the button but leaves the session listener registered.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (portraitCastButton == null) return;
        if (isPortraitTouchPhone()) {
            setupCastOnlyForPortraitPhone();
        } else {
            portraitCastButton.setVisibility(View.GONE);
        }
    }

    /**
     * Masks off the other bits of uiMode and compares only the device type.
     */
    private boolean isTelevision() {
        int type = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Any one of three signals counts: television mode, the leanback feature, or no touchscreen.
     * Example: a touch tablet returns false, and a box without touch returns true.
     */
    private boolean isRemoteDevice() {
        PackageManager pm = getPackageManager();
        return isTelevision()
                || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || !pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    }

    /**
     * Cookies, third-party ones included, are accepted and flushed at several points, so the
     * site's session persists; file and content access are turned off.
     */
    private void configureWebView() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Appends a suffix to the default user agent; the download request later reuses this full
        // string.
        settings.setUserAgentString(settings.getUserAgentString() + AppConfig.USER_AGENT_SUFFIX);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkImage(false);
        settings.setOffscreenPreRaster(false);
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        // The same handlers also run from dispatchKeyEvent and dispatchGenericMotionEvent. Events
        // consumed there never reach these listeners, so here they only see events already
        // declined, which they decline again.
        webView.setOnKeyListener((v, keyCode, event) -> handlePhysicalRemoteKey(event));
        webView.setOnGenericMotionListener((v, event) -> handlePhysicalAxis(event));
        // Exposes a bridge object to page scripts under the name IPearApp; it is removed in
        // onDestroy before the WebView is destroyed.
        webView.addJavascriptInterface(new NativeBridge(this), "IPearApp");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page clears the script flag, hides any stale error layer and stops a
                // running preview before the progress bar shows.
                remoteScriptConfirmed = false;
                hideConnectionLayer();
                stopNativePreview();
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                splashLayer.setAlpha(0f);
                splashLayer.setVisibility(View.GONE);
                // Splash and progress are cleared for every finished page, but the cookie flush,
                // injection and TV focus setup run only when the URL's host matches the home host.
                if (isTrustedDomain(url)) {
                    CookieManager.getInstance().flush();
                    injectRemoteNavigation();
                    if (isRemoteDevice()) {
                        webView.requestFocus();
                        // Adds a CSS class the page can style against. After 110 ms it asks the
                        // injected script, if present, to place the initial focus.
                        webView.evaluateJavascript("document.documentElement.classList.add('ipear-tv-compact');", null);
                        webView.postDelayed(() -> webView.evaluateJavascript(
                                "window.__ipearRemote && window.__ipearRemote.focusInitial && window.__ipearRemote.focusInitial();",
                                null), 110);
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // A URI can lack a scheme; the empty string then falls through to the intent.
                String scheme = uri.getScheme() == null ? "" : uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    if (isTrustedDomain(uri.toString())) {
                        view.loadUrl(uri.toString());
                        return true;
                    }
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    // Protocolo sem app instalado. Mantém o WebView intacto.
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Subresource failures, such as images, are ignored; only a failed page load shows
                // the error layer.
                if (!request.isForMainFrame()) return;

                // Default message for a null error and for any code other than the three below.
                String message = "Verifique a conexão Wi-Fi ou cabo de rede do aparelho e tente novamente.";
                if (error != null && error.getErrorCode() == WebViewClient.ERROR_HOST_LOOKUP) {
                    message = "Não foi possível localizar o servidor. Verifique a internet e tente novamente.";
                } else if (error != null && error.getErrorCode() == WebViewClient.ERROR_CONNECT) {
                    message = "Não foi possível conectar ao servidor iPear. Tente novamente.";
                } else if (error != null && error.getErrorCode() == WebViewClient.ERROR_TIMEOUT) {
                    message = "A conexão demorou demais. Tente novamente.";
                }
                showConnectionLayer(message);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // Visibility follows progress: the bar shows below 100 and hides at 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Só um vídeo em tela cheia por vez; pedidos extras são recusados.
                if (fullscreenView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The video view replaces the WebView until closeHtmlFullscreenVideo reverses both
                // steps.
                fullscreenView = view;
                fullscreenCallback = callback;
                fullscreenContainer.addView(view, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
                fullscreenContainer.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onHideCustomView() {
                closeHtmlFullscreenVideo();
            }
        });
    }

    /**
     * Package-private. Returns false while the WebView is missing or its URL is null or on another
     * host.
     */
    boolean isCurrentPageTrusted() {
        return webView != null && isTrustedDomain(webView.getUrl());
    }

    /**
     * Compares only hosts, ignoring case, and ignores scheme, port and path. An http URL on the
     * same host matches, and a subdomain does not. A URL without a host gives false, as does any
     * exception.
     */
    private boolean isTrustedDomain(String url) {
        try {
            Uri uri = Uri.parse(url);
            Uri trusted = Uri.parse("https://tv.streamhub.example/");
            return trusted.getHost() != null && trusted.getHost().equalsIgnoreCase(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Asks the page whether the handler already exists. The result arrives as a JSON string, hence
     * the comparison with "true". The script is injected only when the handler is absent, so
     * repeated calls do not load it twice. Nothing happens when the asset is empty.
     */
    private void injectRemoteNavigation() {
        if (webView == null || dpadJavascript.isEmpty()) return;
        webView.evaluateJavascript(
                "(function(){return !!(window.__ipearRemote && typeof window.__ipearRemote.handle === 'function');})()",
                value -> {
                    if (!"true".equals(value)) {
                        webView.evaluateJavascript(dpadJavascript, null);
                    }
                });
    }

    /**
     * Reads the asset line by line as UTF-8 and adds a newline after each line. On an IOException
     * it returns what was read so far, an empty string if opening failed.
     */
    private String readAsset(String filename) {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(getAssets().open(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
        } catch (IOException ignored) {
            // Sem script visual nativo, o site web continua operando.
        }
        return builder.toString();
    }

    /**
     * Accepts only non-blank URLs on the home host. Example: ext=MKV passes the case-insensitive
     * check and becomes .mkv, while a missing or unknown ext falls back to mp4.
     */
    public void enqueueOfflineDownload(String url, String title) {
        if (url == null || url.trim().isEmpty() || !isTrustedDomain(url)) {
            Toast.makeText(this, "Download indisponível.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Uri uri = Uri.parse(url);
            String extension = uri.getQueryParameter("ext");
            if (extension == null || !extension.matches("(?i)mp4|mkv|m4v|mov|webm|avi|ts")) {
                extension = "mp4";
            }
            // Removes the characters \ / : * ? " < > | then trims and caps at 80 characters before
            // the extension is added. Example: the title A/B: C? becomes "AB C", giving the
            // filename "AB C.mp4".
            String safeTitle = (title == null ? "conteudo_offline" : title)
                    .replaceAll("[\\\\/:*?\"<>|]+", "")
                    .trim();
            if (safeTitle.isEmpty()) safeTitle = "conteudo_offline";
            if (safeTitle.length() > 80) safeTitle = safeTitle.substring(0, 80);
            String filename = safeTitle + "." + extension.toLowerCase(Locale.ROOT);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(filename);
            request.setDescription("Baixando para assistir offline");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(false);
            // Copies the WebView's cookies and user agent, so the download request carries the
            // same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }
            if (webView != null && webView.getSettings().getUserAgentString() != null) {
                request.addRequestHeader("User-Agent", webView.getSettings().getUserAgentString());
            }
            // Saves into a subfolder of the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "iPear Flix/" + filename);

            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            // No toast appears when the service lookup returns null; any exception during setup
            // gives the failure toast.
            if (downloadManager != null) {
                downloadManager.enqueue(request);
                Toast.makeText(this, "Download iniciado.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception error) {
            Toast.makeText(this, "Não foi possível iniciar o download.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses only the first variant and prefers castUrl over url. The MIME type is chosen in order:
     * kind "hls" or .m3u8 gives HLS, else "mpegts" or .ts gives MPEG-TS, else MP4. Unlike
     * castPayloadIfConnected, there is no DASH branch. Missing variants, a missing URL or bad JSON
     * end in the toast.
     */
    public void openDlnaChooser(String payloadJson) {
        try {
            JSONObject payload = new JSONObject(payloadJson);
            JSONArray variants = payload.optJSONArray("variants");
            if (variants == null || variants.length() == 0) throw new Exception("Sem mídia");
            JSONObject variant = variants.optJSONObject(0);
            String url = variant.optString("castUrl", variant.optString("url", ""));
            if (url.isEmpty()) throw new Exception("Sem URL");
            String kind = variant.optString("kind", "").toLowerCase(Locale.ROOT);
            String mime = "video/mp4";
            if ("hls".equals(kind) || url.toLowerCase(Locale.ROOT).contains(".m3u8")) mime = "application/x-mpegURL";
            else if ("mpegts".equals(kind) || url.toLowerCase(Locale.ROOT).contains(".ts")) mime = "video/mp2t";

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mime);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no app accepts the typed view intent, the URL is offered as plain text through a
            // share chooser instead.
            try {
                startActivity(Intent.createChooser(intent, "DLNA / TV da rede"));
            } catch (ActivityNotFoundException ignored) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(Intent.createChooser(share, "Abrir em aplicativo DLNA"));
            }
        } catch (Exception error) {
            Toast.makeText(this, "Nenhum aplicativo DLNA compatível foi localizado.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The payload becomes the cast candidate before any check, so even a refused TV preview
     * updates pendingCastPayload. On remote devices a preview runs only when allowTvPreview is
     * true. A null payload parses as an empty object and, like invalid JSON, stops the preview.
     */
    public void previewNativeChannel(String payloadJson, String boundsJson) {
        setPendingCastMedia(payloadJson);
        if (isRemoteDevice()) {
            try {
                JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
                if (!payload.optBoolean("allowTvPreview", false)) {
                    stopNativePreview();
                    return;
                }
            } catch (Exception ignored) {
                stopNativePreview();
                return;
            }
        }
        if (previewController != null) previewController.preview(payloadJson, boundsJson);
    }

    /**
     * Blank payloads are ignored and the previous one is kept. A non-blank payload is stored and,
     * if a cast session is already connected, loaded on the receiver at once.
     */
    public void setPendingCastMedia(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return;
        pendingCastPayload = payloadJson;
        castPayloadIfConnected(payloadJson);
    }

    public void stopNativePreview() {
        if (previewController != null) previewController.stop();
    }

    /**
     * Casting takes priority: with a connected session the content goes to the receiver and no
     * local player opens. Otherwise PlayerActivity receives the payload as an extra.
     */
    public void openNativePlayer(String payloadJson) {
        if (payloadJson == null || payloadJson.trim().isEmpty()) return;
        pendingCastPayload = payloadJson;
        stopNativePreview();
        if (castPayloadIfConnected(payloadJson)) return;
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra(AppConfig.EXTRA_PLAYER_PAYLOAD, payloadJson);
        startActivity(intent);
    }

    /**
     * Returns true only after a load request is sent. A missing context, session, client, variant
     * or URL returns false quietly; a parse or load exception also returns false but shows a
     * toast. Example: contentType "live" with an .m3u8 URL loads as HLS, with a live stream type
     * and TV-show metadata.
     */
    private boolean castPayloadIfConnected(String payloadJson) {
        if (castContext == null || payloadJson == null || payloadJson.trim().isEmpty()) return false;
        try {
            CastSession session = castContext.getSessionManager().getCurrentCastSession();
            if (session == null || !session.isConnected()) return false;
            RemoteMediaClient client = session.getRemoteMediaClient();
            if (client == null) return false;

            JSONObject payload = new JSONObject(payloadJson);
            JSONArray variants = payload.optJSONArray("variants");
            if (variants == null || variants.length() == 0) return false;
            JSONObject variant = variants.optJSONObject(0);
            if (variant == null) return false;
            String url = variant.optString("castUrl", variant.optString("url", ""));
            if (url.isEmpty()) return false;

            String kind = variant.optString("kind", "").toLowerCase(Locale.ROOT);
            String lowerUrl = url.toLowerCase(Locale.ROOT);
            String mime = "video/mp4";
            // The checks run in order, so an HLS match wins over DASH and DASH over MPEG-TS;
            // unmatched URLs are sent as MP4.
            if ("hls".equals(kind) || lowerUrl.contains(".m3u8")) mime = "application/x-mpegURL";
            else if ("dash".equals(kind) || lowerUrl.contains(".mpd")) mime = "application/dash+xml";
            else if ("mpegts".equals(kind) || lowerUrl.contains(".ts")) mime = "video/mp2t";

            boolean live = "live".equalsIgnoreCase(payload.optString("contentType", ""));
            MediaMetadata metadata = new MediaMetadata(live ? MediaMetadata.MEDIA_TYPE_TV_SHOW : MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, payload.optString("title", "iPear Flix"));
            String poster = payload.optString("poster", "");
            // Only absolute http or https posters are attached as artwork.
            if (poster.startsWith("http://") || poster.startsWith("https://")) {
                metadata.addImage(new WebImage(Uri.parse(poster)));
            }

            MediaInfo media = new MediaInfo.Builder(url)
                    .setContentType(mime)
                    .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .build();
            client.load(new MediaLoadRequestData.Builder()
                    .setMediaInfo(media)
                    .setAutoplay(true)
                    .build());
            Toast.makeText(this, "Transmitindo para a TV", Toast.LENGTH_SHORT).show();
            return true;
        } catch (Exception error) {
            Toast.makeText(this, "Não foi possível enviar este conteúdo para a TV", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * An open fullscreen video closes first. Otherwise the quick-exit counter updates on every
     * press before history is used, so the first two presses of a burst still go back and the
     * third opens the dialog instead. With no history left, a hint toast appears.
     */
    private void installBackBehavior() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (fullscreenView != null) {
                    closeHtmlFullscreenVideo();
                } else if (registerQuickBackForExit()) {
                    return;
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Toast.makeText(MainActivity.this, "Pressione voltar 3 vezes rapidamente para sair", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Counts presses whose gap to the previous press is at most 1400 ms. Example: presses at 0,
     * 900 and 1800 ms give counts 1, 2 and 3 and open the dialog, while presses at 0 and 1500 ms
     * restart at 1. The count returns to 0 once the dialog opens.
     */
    private boolean registerQuickBackForExit() {
        long now = SystemClock.elapsedRealtime();
        if (now - quickBackAt <= 1400L) {
            quickBackCount += 1;
        } else {
            quickBackCount = 1;
        }
        quickBackAt = now;
        if (quickBackCount >= 3) {
            quickBackCount = 0;
            showExitDialog();
            return true;
        }
        return false;
    }

    /**
     * Ignored while a dialog is open or the activity is finishing. "Sim" calls finishAffinity,
     * which finishes this activity and those below it with the same affinity. The dismiss listener
     * clears the flag however the dialog closes, and on remote devices focus starts on the
     * positive button.
     */
    private void showExitDialog() {
        if (exitDialogOpen || isFinishing()) return;
        exitDialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Fechar aplicativo")
                .setMessage("Deseja sair e fechar o iPear Flix 4.0?")
                .setPositiveButton("Sim", (d, which) -> finishAffinity())
                .setNegativeButton("Não", (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(d -> exitDialogOpen = false);
        dialog.setOnShowListener(d -> {
            if (isRemoteDevice() && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Undoes onShowCustomView. fullscreenView is cleared before the callback runs, so a nested
     * call through onHideCustomView returns at the null check. Focus then returns to the WebView
     * for D-pad use.
     */
    private void closeHtmlFullscreenVideo() {
        if (fullscreenView == null) return;
        fullscreenContainer.removeView(fullscreenView);
        fullscreenContainer.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        fullscreenView = null;
        if (fullscreenCallback != null) {
            fullscreenCallback.onCustomViewHidden();
            fullscreenCallback = null;
        }
        webView.requestFocus();
    }

    /**
     * Works only on a page of the home host. Focus is requested first and the keyboard 70 ms
     * later, so the keyboard request follows the focus change.
     */
    public void requestWebKeyboard() {
        if (webView == null || !isCurrentPageTrusted()) return;
        webView.requestFocus();
        webView.postDelayed(() -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
        }, 70);
    }

    /**
     * Uses the same host check; the window token ties the hide request to this WebView's window.
     */
    public void hideWebKeyboard() {
        if (webView == null || !isCurrentPageTrusted()) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    /**
     * Maps the D-pad keys, enter-like keys and gamepad A/X buttons first, then the system
     * navigation keys, and finally raw scan codes. Returns null for everything else, which lets
     * the key pass on to normal handling.
     */
    private String mapPhysicalKey(KeyEvent event) {
        if (event == null) return null;
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return "enter";
        }
        // Teclas de navegação do sistema e, por fim, os códigos de varredura das setas.
        if (keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP) return "up";
        if (keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN) return "down";
        if (keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT) return "left";
        if (keyCode == KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT) return "right";

        // Scan codes are checked last, so a key with a recognised key code never reaches them.
        int scanCode = event.getScanCode();
        if (scanCode == 103) return "up";
        if (scanCode == 108) return "down";
        if (scanCode == 105) return "left";
        if (scanCode == 106) return "right";
        if (scanCode == 28 || scanCode == 353) return "enter";
        return null;
    }

    /**
     * Whatever the arguments, the badge is only hidden; direction and event are not read.
     */
    private void showRemoteBadge(String direction, KeyEvent event) {
        if (remoteInputBadge == null) return;
        remoteInputBadge.setVisibility(View.GONE);
    }

    /**
     * direction comes only from the fixed strings of the two mapping methods, and that is what
     * goes into the script call. The first direction after a page start triggers the injection
     * check. The window.__ipearRemote guard makes the call do nothing while the handler is absent.
     */
    private void sendRemoteDirection(String direction) {
        if (webView == null || direction == null || !isCurrentPageTrusted()) return;
        if (!remoteScriptConfirmed) {
            injectRemoteNavigation();
            remoteScriptConfirmed = true;
        }
        webView.evaluateJavascript(
                "window.__ipearRemote && window.__ipearRemote.handle('" + direction + "');",
                null);
    }

    /**
     * Does nothing while an HTML video is fullscreen or the error layer shows, so keys reach the
     * video or the Retry button. Only ACTION_DOWN is handled. Unmapped keys return false so the
     * system, including Back, still sees them. A key suppressed by the guard still returns true, so
     * the WebView never moves focus by itself.
     * Example: a second fresh press of the same key 20 ms later is swallowed, and one 30 ms later
     * is accepted. Repeats of a held key pass only at gaps of 52 ms or more.
     */
    private boolean handlePhysicalRemoteKey(KeyEvent event) {
        if (event == null || fullscreenView != null) return false;
        if (connectionLayer != null && connectionLayer.getVisibility() == View.VISIBLE) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        String direction = mapPhysicalKey(event);
        if (direction == null) {
            // On remote devices, any unmapped key except Back hides the badge before passing on.
            if (isRemoteDevice() && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                showRemoteBadge(null, event);
            }
            return false;
        }
        long now = SystemClock.elapsedRealtime();
        long guard = event.getRepeatCount() > 0 ? DPAD_REPEAT_INTERVAL_MS : DPAD_DUPLICATE_GUARD_MS;
        // The guard compares key codes, so a different key is never suppressed. Time is recorded
        // only for accepted presses, so a held key passes once per 52 ms measured from the last
        // accepted event.
        if (event.getKeyCode() == lastDpadKey && now - lastDpadAt < guard) return true;
        lastDpadKey = event.getKeyCode();
        lastDpadAt = now;

        // Navegação silenciosa: o indicador de entrada permanece oculto.
        showRemoteBadge(direction, event);
        // OK on an active preview that allows it opens the native player with that preview's
        // payload instead of sending enter to the page.
        if ("enter".equals(direction) && previewController.canOpenFullscreenFromOk()) {
            openNativePlayer(previewController.getActivePayload());
            return true;
        }
        sendRemoteDirection(direction);
        return true;
    }

    /**
     * Handles only ACTION_MOVE from gamepad, D-pad or joystick sources. The hat axis is read
     * first, and a stick axis replaces it when the hat is below 0.5 either way. X is tested before
     * Y, so a diagonal gives left or right. Example: hat x 0 with stick x -0.8 gives "left".
     * Values inside the dead zone return false, so a centred stick sends nothing.
     */
    private boolean handlePhysicalAxis(MotionEvent event) {
        if (event == null || fullscreenView != null) return false;
        if (event.getAction() != MotionEvent.ACTION_MOVE) return false;
        int source = event.getSource();
        boolean joystick = (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
        if (!joystick) return false;

        float x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if (Math.abs(x) < 0.5f) x = event.getAxisValue(MotionEvent.AXIS_X);
        if (Math.abs(y) < 0.5f) y = event.getAxisValue(MotionEvent.AXIS_Y);
        String direction = null;
        if (x <= -0.5f) direction = "left";
        else if (x >= 0.5f) direction = "right";
        else if (y <= -0.5f) direction = "up";
        else if (y >= 0.5f) direction = "down";
        if (direction == null) return false;
        long now = SystemClock.elapsedRealtime();
        // The same direction within 52 ms is swallowed; a new direction passes at once.
        if (direction.equals(lastAxisDirection) && now - lastAxisAt < DPAD_REPEAT_INTERVAL_MS) return true;
        lastAxisDirection = direction;
        lastAxisAt = now;

        // Mesmo tratamento aplicado aos botões físicos do controle.
        showRemoteBadge(direction, null);
        sendRemoteDirection(direction);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Intercepta as teclas antes da hierarquia de views para tratar as setas do controle.
        if (handlePhysicalRemoteKey(event)) return true;
        // Keys the handler declines, Back included, continue through normal dispatch and so reach
        // the back-pressed callback.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Joystick moves consumed here never reach the WebView's own motion listener.
        if (handlePhysicalAxis(event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A visible error layer on return means the last load failed, so the home page loads
        // again. Otherwise, on a home-host page, the preview stops on remote devices and two
        // optional page hooks run. Each hook is guarded, so a missing function does nothing.
        if (connectionLayer != null && connectionLayer.getVisibility() == View.VISIBLE) {
            loadHomePage();
            return;
        }
        if (webView != null && isCurrentPageTrusted()) {
            // Ao voltar do player nativo disparado pelo painel web, encerra o
            // preview e restaura a interface local da página atual em execução.
            if (isRemoteDevice()) {
                stopNativePreview();
            }
            webView.evaluateJavascript(
                    "window.__ipearNativePlayerReturned && window.__ipearNativePlayerReturned();" +
                    "window.IPEARSessionPersistence && window.IPEARSessionPersistence.keepAlive && window.IPEARSessionPersistence.keepAlive();",
                    null);
            CookieManager.getInstance().flush();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // WebView history goes into the bundle before super saves the rest; onCreate restores it
        // instead of loading the home page.
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes pending cookies to storage each time the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in order: cast listener removal, with failures ignored; then preview
        // release; then bridge removal before the WebView is destroyed. All of this happens before
        // super.
        if (castContext != null && castSessionListener != null) {
            try {
                castContext.getSessionManager().removeSessionManagerListener(castSessionListener, CastSession.class);
            } catch (Exception ignored) {
            }
        }
        if (previewController != null) previewController.release();
        if (webView != null) {
            webView.removeJavascriptInterface("IPearApp");
            webView.destroy();
        }
        super.onDestroy();
    }
}
