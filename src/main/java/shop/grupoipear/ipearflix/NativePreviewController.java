/*
 * Shows a small ExoPlayer preview with sound in a frame laid over the WebView, placed from
 * fractional bounds sent by the page. preview() parses a JSON payload whose variants array lists
 * playable entries and starts from the last entry. Through the player listener, each playback
 * error falls back first to that entry's fallbackUrl and then to the previous entry. A main-thread
 * Handler runs a timeout that tries the fallback once more or gives up with a status message.
 * stop() hides the frame but keeps the player for reuse; release() frees it, and the next preview
 * builds a new one.
 */
package shop.grupoipear.ipearflix;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePreviewController {
    private final MainActivity activity;
    private final WebView webView;
    private final FrameLayout container;
    private final PlayerView playerView;
    private final ProgressBar progress;
    private final TextView hint;
    private final TextView status;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single stored runnable instance, so removeCallbacks cancels exactly what postDelayed
     * scheduled.
     */
    private final Runnable previewTimeout = this::onPreviewTimeout;
    private ExoPlayer player;
    private JSONArray variants;
    /**
     * An empty string means no preview. The raw payload string is compared to detect a repeated
     * request.
     */
    private String activePayload = "";
    /**
     * Position in variants now playing. It only decreases during one preview.
     */
    private int index = 0;
    /**
     * Whether the entry at index has used its fallbackUrl. It is reset whenever index changes or a
     * new payload starts.
     */
    private boolean fallbackTried = false;
    /**
     * Elapsed-realtime start used by canOpenFullscreenFromOk. It is not updated when a repeated
     * payload returns early.
     */
    private long previewStartedAt = 0L;

    NativePreviewController(MainActivity activity, WebView webView, FrameLayout container,
                            PlayerView playerView, ProgressBar progress, TextView hint,
                            TextView status) {
        this.activity = activity;
        this.webView = webView;
        this.container = container;
        this.playerView = playerView;
        this.progress = progress;
        this.hint = hint;
        this.status = status;

        // The frame and player view take no clicks or focus and show no controller, so key and
        // touch input stay with the WebView.
        container.setClickable(false);
        container.setFocusable(false);
        playerView.setClickable(false);
        playerView.setFocusable(false);
        playerView.setUseController(false);
    }

    void preview(String payloadJson, String boundsJson) {
        // A null or blank payload, or one without a non-empty variants array, returns before any
        // view changes.
        if (payloadJson == null || payloadJson.trim().isEmpty()) return;
        try {
            JSONObject payload = new JSONObject(payloadJson);
            JSONArray received = payload.optJSONArray("variants");
            if (received == null || received.length() == 0) return;

            // Bounds are applied and the frame shown even when the same payload is already
            // playing, so a repeat call can still move the frame.
            updateBounds(boundsJson);
            container.setVisibility(View.VISIBLE);
            container.bringToFront();
            webView.requestFocus();

            // The same payload with a non-idle player keeps the current playback. After
            // showPreviewUnavailable calls player.stop() the state is idle, so the same payload
            // restarts from the last variant.
            if (payloadJson.equals(activePayload) && player != null && player.getPlaybackState() != Player.STATE_IDLE) {
                return;
            }

            activePayload = payloadJson;
            previewStartedAt = SystemClock.elapsedRealtime();
            variants = received;
            // Start with the last variant and step back on errors.
            index = variants.length() - 1;
            fallbackTried = false;
            ensurePlayer();
            // Cancels a timeout left from an earlier payload before scheduling a new one.
            handler.removeCallbacks(previewTimeout);
            playerView.setVisibility(View.GONE);
            status.setText("Carregando prévia com áudio...");
            status.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
            hint.setVisibility(View.VISIBLE);
            startVariant();
            // Gives the first variant or its fallback 6.5 s to reach READY; the listener cancels
            // this on READY.
            handler.postDelayed(previewTimeout, 6500L);
        } catch (Exception ignored) {
            stop();
        }
    }

    /**
     * Bounds are fractions of the WebView size. Example: a 1000x600 WebView and empty JSON give
     * left 420 and top 48; width is min(560, 1000-420)=560 and height is min(396, 600-48)=396.
     * With left 0.9 the width becomes min(560, 100)=100, then the 160 px minimum wins, so the
     * frame runs past the right edge.
     */
    private void updateBounds(String boundsJson) throws Exception {
        JSONObject bounds = new JSONObject(boundsJson == null ? "{}" : boundsJson);
        // Math.max(1, ...) keeps the arithmetic defined before layout; a zero-sized WebView then
        // yields the 160x100 minimum frame.
        int webWidth = Math.max(1, webView.getWidth());
        int webHeight = Math.max(1, webView.getHeight());

        int left = (int) Math.round(bounds.optDouble("left", 0.42) * webWidth);
        int top = (int) Math.round(bounds.optDouble("top", 0.08) * webHeight);
        int width = (int) Math.round(bounds.optDouble("width", 0.56) * webWidth);
        int height = (int) Math.round(bounds.optDouble("height", 0.66) * webHeight);
        width = Math.max(160, Math.min(width, webWidth - Math.max(0, left)));
        height = Math.max(100, Math.min(height, webHeight - Math.max(0, top)));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        // Negative offsets become a zero margin, matching the Math.max(0, ...) used when capping
        // the size.
        lp.leftMargin = Math.max(0, left);
        lp.topMargin = Math.max(0, top);
        container.setLayoutParams(lp);
    }

    /**
     * Built once and reused until release(). The cookie for WEBPLAYER_URL is read here, so later
     * cookie changes reach the player only after release() and a rebuild.
     */
    private void ensurePlayer() {
        if (player != null) return;

        Map<String, String> headers = new HashMap<>();
        final Map<String, String> cookieHeaders = new HashMap<>();
        String cookie = CookieManager.getInstance().getCookie(AppConfig.WEBPLAYER_URL);
        if (cookie != null && !cookie.trim().isEmpty()) {
            cookieHeaders.put("Cookie", cookie);
        }
        headers.put("Referer", AppConfig.WEBPLAYER_URL);

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(BuildConfig.APP_USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(headers);

        // The cookie is added only to requests whose host and scheme match WEBPLAYER_URL. Referer
        // and user agent go on every HTTP request.
        DataSource.Factory upstream = cookieHeaders.isEmpty()
                ? http
                : new ResolvingDataSource.Factory(http, (DataSpec dataSpec) ->
                        isWebplayerUri(dataSpec.uri) ? dataSpec.withAdditionalHeaders(cookieHeaders) : dataSpec);
        // DefaultDataSource also serves non-HTTP URIs and hands HTTP requests to upstream.
        DataSource.Factory sourceFactory = new DefaultDataSource.Factory(activity, upstream);
        player = new ExoPlayer.Builder(activity)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(sourceFactory))
                .build();
        player.setVolume(1f);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // READY ends the loading state: it cancels the timeout and swaps the spinner and
                // status text for the video.
                if (state == Player.STATE_READY) {
                    handler.removeCallbacks(previewTimeout);
                    progress.setVisibility(View.GONE);
                    status.setVisibility(View.GONE);
                    playerView.setVisibility(View.VISIBLE);
                    hint.setText("ÁUDIO ATIVO · OK novamente para tela cheia");
                    hint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Order on error is the current entry's fallback once, then the previous entry,
                // then give up. With three variants, index runs 2, fallback, 1, fallback, 0,
                // fallback, unavailable; a step is skipped where fallbackUrl is empty.
                if (tryFallback()) return;
                if (index > 0) {
                    index--;
                    fallbackTried = false;
                    startVariant();
                    return;
                }
                showPreviewUnavailable();
            }
        });
    }

    /**
     * Returns if no player exists or playback already reached READY. Unlike onPlayerError it never
     * steps index back: it tries the current entry's fallback with 4 more seconds, otherwise shows
     * the unavailable message.
     */
    private void onPreviewTimeout() {
        if (player == null || player.getPlaybackState() == Player.STATE_READY) {
            return;
        }
        if (tryFallback()) {
            handler.postDelayed(previewTimeout, 4000L);
            return;
        }
        showPreviewUnavailable();
    }

    /**
     * Stopping the player makes it idle, which lets the same payload restart in preview(). The
     * hint still offers OK for fullscreen.
     */
    private void showPreviewUnavailable() {
        handler.removeCallbacks(previewTimeout);
        progress.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        status.setText("Prévia indisponível neste servidor");
        status.setVisibility(View.VISIBLE);
        hint.setText("OK para assistir em tela cheia");
        hint.setVisibility(View.VISIBLE);
        if (player != null) player.stop();
    }

    /**
     * A missing entry or empty url returns without loading anything, leaving the player as it was.
     */
    private void startVariant() {
        if (variants == null || player == null) return;
        JSONObject current = variants.optJSONObject(index);
        if (current == null) return;

        String url = current.optString("url", "");
        if (url.isEmpty()) return;
        // An explicit kind in the entry wins over the one guessed from the URL.
        String kind = current.optString("kind", inferKind(url));
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        String mime = mime(kind, url);
        if (mime != null) item.setMimeType(mime);

        player.setVolume(1f);
        player.setMediaItem(item.build());
        player.prepare();
        player.play();
    }

    /**
     * Returns false when this entry's fallback was already used, the entry is missing, or
     * fallbackUrl is empty. Otherwise it loads the fallback with its own fallbackKind.
     */
    private boolean tryFallback() {
        if (fallbackTried || variants == null) return false;
        JSONObject current = variants.optJSONObject(index);
        if (current == null) return false;
        String url = current.optString("fallbackUrl", "");
        if (url.isEmpty()) return false;
        fallbackTried = true;
        String kind = current.optString("fallbackKind", inferKind(url));
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        String mime = mime(kind, url);
        if (mime != null) item.setMimeType(mime);
        player.setVolume(1f);
        player.setMediaItem(item.build());
        player.prepare();
        player.play();
        return true;
    }

    boolean hasActivePreview() {
        return container.getVisibility() == View.VISIBLE && activePayload != null && !activePayload.isEmpty();
    }

    /**
     * Requires more than 420 ms since previewStartedAt, so an OK press arriving right after a
     * preview starts is not taken as a fullscreen request.
     */
    boolean canOpenFullscreenFromOk() {
        return hasActivePreview() && (SystemClock.elapsedRealtime() - previewStartedAt) > 420L;
    }

    String getActivePayload() {
        return activePayload;
    }

    /**
     * Keeps the ExoPlayer instance for the next preview. Clearing activePayload makes
     * hasActivePreview false and lets any payload start fresh.
     */
    void stop() {
        handler.removeCallbacks(previewTimeout);
        activePayload = "";
        variants = null;
        container.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        if (player != null) {
            player.stop();
            player.clearMediaItems();
        }
    }

    /**
     * After release, player is null, so ensurePlayer builds a new one and reads the cookie again.
     */
    void release() {
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        playerView.setPlayer(null);
    }

    /**
     * Compares only host and scheme, ignoring port and path; a null host on either side fails the
     * match.
     */
    private static boolean isWebplayerUri(Uri uri) {
        Uri base = Uri.parse(AppConfig.WEBPLAYER_URL);
        return uri != null && base.getHost() != null && base.getScheme() != null
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getScheme().equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Substring checks run in the order m3u8, mpd, ts. For example, "a/live.m3u8?x=.ts" is hls
     * because .m3u8 is tested first.
     */
    private String inferKind(String url) {
        String value = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (value.contains(".m3u8")) return "hls";
        if (value.contains(".mpd")) return "dash";
        if (value.contains(".ts")) return "mpegts";
        return "video";
    }

    /**
     * Null means no MIME hint, so ExoPlayer detects the format itself. Example: kind "video" with
     * "clip.mp4" gives VIDEO_MP4, and with "clip.webm" gives null.
     */
    private String mime(String kind, String url) {
        if ("hls".equalsIgnoreCase(kind)) return MimeTypes.APPLICATION_M3U8;
        if ("dash".equalsIgnoreCase(kind)) return MimeTypes.APPLICATION_MPD;
        if ("mpegts".equalsIgnoreCase(kind)) return MimeTypes.VIDEO_MP2T;
        return url.toLowerCase(Locale.ROOT).contains(".mp4") ? MimeTypes.VIDEO_MP4 : null;
    }
}
