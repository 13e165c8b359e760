/*
 * Plays a video or live stream described by a JSON payload on the launching intent, which lists
 * quality variants that may each carry a fallback URL. onCreate parses the payload, picks a
 * starting variant from the system's downstream bandwidth estimate, and then either sends that
 * variant to a connected Cast session and finishes, or plays it in a local ExoPlayer. In automatic
 * mode, a player error first tries the current variant's fallback URL once and then moves to the
 * next variant, while a buffering stall after playback has begun moves to the next variant after a
 * delay. Quality, aspect, audio and subtitle panels are rebuilt each time they open, from track
 * lists that are refreshed on every track change. dispatchKeyEvent moves D-pad focus between the
 * video surface, the top bar, the bottom bar and the modal panel, and a main-thread timer hides
 * the on-screen bars after a period without activity.
 */
package shop.grupoipear.ipearflix;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.session.MediaSession;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@OptIn(markerClass = UnstableApi.class)
public class PlayerActivity extends AppCompatActivity {
    /**
     * How long the player may keep buffering, once playback has run at least once in auto mode,
     * before fallbackWhileAutomatic switches to the next variant; reaching READY or starting to
     * play cancels the countdown.
     */
    private static final long STALL_FALLBACK_MS = 8500L;
    /**
     * How long the top and bottom bars stay up after the last reveal before hideChromeNow runs;
     * each restartChromeAutoHideTimer call starts this delay over.
     */
    private static final long CHROME_HIDE_MS = 6000L;

    /**
     * One source taken from the payload. kind can be any payload string, but mimeTypeFor only
     * recognises hls, dash and mpegts. A non-empty fallbackUrl is played at most once per
     * playCurrent, by trySameQualityFallback, before an error moves on to another variant.
     */
    private static final class Variant {
        String label = "AUTO";
        String url = "";
        String kind = "video";
        String fallbackUrl = "";
        String fallbackKind = "video";
    }

    /**
     * A video track inside the current stream, one per distinct height. The quality menu offers
     * these only when the payload produced a single variant, and choosing one pins the track
     * instead of loading another URL.
     */
    private static final class HlsTrackOption {
        Tracks.Group group;
        int trackIndex;
        String label;
    }

    /**
     * An audio or subtitle track. label is unique within its list because a count is appended on
     * clashes, while shortLabel keeps the plain name for the button text.
     */
    private static final class TrackOption {
        Tracks.Group group;
        int trackIndex;
        String label;
        String shortLabel;
    }

    private PlayerView playerView;
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    private MediaSession mediaSession;
    private CastContext castContext;

    private TextView titleText;
    private TextView errorText;
    private Button backButton;
    private Button qualityButton;
    private Button aspectButton;
    private Button audioButton;
    private Button subtitleButton;
    private Button channelsButton;
    private Button retryButton;

    private View topBar;
    private View bottomControlsBar;
    private LinearLayout settingsPanel;
    private TextView settingsPanelTitle;
    private LinearLayout settingsOptions;
    private TextView liveHint;

    /**
     * The bottom-bar button that opened the current panel; closeSettingsPanel and
     * showFirstSettingsOption give focus back to it.
     */
    private Button settingsSourceButton;
    /**
     * The clickable options of the open panel, in display order; moveSettingsOptionFocus indexes
     * into it. It is cleared whenever a panel is rebuilt, closed or hidden by the chrome timer.
     */
    private final List<Button> settingsOptionButtons = new ArrayList<>();

    /**
     * Variants in payload order, minus skipped entries. selectAutomaticInitialVariant takes index
     * 0 for fast links and the last index for slow ones, and automatic fallback only ever raises
     * the index.
     */
    private final List<Variant> variants = new ArrayList<>();
    private final List<HlsTrackOption> hlsTracks = new ArrayList<>();
    private final List<TrackOption> audioTracks = new ArrayList<>();
    private final List<TrackOption> subtitleTracks = new ArrayList<>();

    /**
     * Posts to the main looper, so the stall and auto-hide runnables run on the UI thread where
     * they touch the player and the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While true, stalls and errors move on to the next variant. Picking a specific variant or
     * track in the quality menu sets it to false.
     */
    private boolean autoMode = true;
    /**
     * Index into variants. playCurrent and the cast path clamp it into range before reading.
     */
    private int currentVariant = 0;
    /**
     * Limits the fallback URL to one try per source; playCurrent resets it to false.
     */
    private boolean triedFallbackUrl = false;
    /**
     * The stall timer is armed only after this becomes true, so the first buffering of a newly
     * loaded source never triggers a switch.
     */
    private boolean hasStartedPlaying = false;

    private String title = "Reprodução";
    private String poster = "";
    private String contentType = "video";
    private boolean liveContent = false;
    /**
     * Comes from the payload's hideQuality flag. It hides the quality button and makes the aspect
     * button the first bottom action for focus and the menu key.
     */
    private boolean hideQualityMenu = false;
    private int currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;

    /**
     * Kept as fields so the same instances can be passed to removeCallbacks; a new lambda would
     * not match the one already posted.
     */
    private final Runnable bufferingFallback = this::fallbackWhileAutomatic;
    private final Runnable hideChromeRunnable = this::hideChromeNow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enterImmersiveMode();
        setContentView(R.layout.activity_player);

        playerView = findViewById(R.id.playerView);
        titleText = findViewById(R.id.titleText);
        errorText = findViewById(R.id.errorText);
        qualityButton = findViewById(R.id.qualityButton);
        aspectButton = findViewById(R.id.aspectButton);
        audioButton = findViewById(R.id.audioButton);
        subtitleButton = findViewById(R.id.subtitleButton);
        channelsButton = findViewById(R.id.channelsButton);
        topBar = findViewById(R.id.topBar);
        bottomControlsBar = findViewById(R.id.bottomControlsBar);
        settingsPanel = findViewById(R.id.settingsPanel);
        settingsPanelTitle = findViewById(R.id.settingsPanelTitle);
        settingsOptions = findViewById(R.id.settingsOptions);
        liveHint = findViewById(R.id.liveHint);
        backButton = findViewById(R.id.backButton);
        retryButton = findViewById(R.id.retryButton);

        try {
            // Cast is set up only on devices with a touchscreen that are not in television UI
            // mode. Any failure while getting the shared context leaves castContext null, which
            // keeps playback local.
            boolean hasTouch = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
            boolean isTv = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                    == Configuration.UI_MODE_TYPE_TELEVISION;
            castContext = (!hasTouch || isTv) ? null : CastContext.getSharedInstance(this);
        } catch (Exception ignored) {
            castContext = null;
        }

        // Fills title, the content flags and variants; the visibility settings below depend on the
        // values it sets.
        parsePayload(getIntent().getStringExtra(AppConfig.EXTRA_PLAYER_PAYLOAD));
        titleText.setText(title);

        // The channels button and the live hint appear only for live content.
        channelsButton.setVisibility(liveContent ? View.VISIBLE : View.GONE);
        liveHint.setVisibility(liveContent ? View.VISIBLE : View.GONE);
        qualityButton.setVisibility(hideQualityMenu ? View.GONE : View.VISIBLE);

        backButton.setOnClickListener(v -> finish());
        channelsButton.setOnClickListener(v -> returnToChannelGuide());

        // Retry reloads the current variant from position zero, which also clears its fallback
        // flag, and then shows the bars again.
        retryButton.setOnClickListener(v -> {
            playCurrent(true);
            showChromeTemporarily();
        });

        qualityButton.setOnClickListener(v -> {
            // Stops the pending hide so the bars don't vanish while the panel opens;
            // beginSettingsPanel then restarts the timer through showChromeForNavigation.
            handler.removeCallbacks(hideChromeRunnable);
            showQualityMenu();
        });

        aspectButton.setOnClickListener(v -> {
            handler.removeCallbacks(hideChromeRunnable);
            showAspectMenu();
        });

        audioButton.setOnClickListener(v -> {
            handler.removeCallbacks(hideChromeRunnable);
            showAudioMenu();
        });

        subtitleButton.setOnClickListener(v -> {
            handler.removeCallbacks(hideChromeRunnable);
            showSubtitleMenu();
        });

        // When the D-pad moves focus onto any bar button, the bars are revealed and the hide
        // deadline moves forward, so they stay up while the user navigates.
        View.OnFocusChangeListener playerActionFocusListener =
                (v, hasFocus) -> {
                    if (hasFocus) {
                        showChromeForNavigation();
                    }
                };

        backButton.setOnFocusChangeListener(playerActionFocusListener);
        channelsButton.setOnFocusChangeListener(playerActionFocusListener);
        retryButton.setOnFocusChangeListener(playerActionFocusListener);
        qualityButton.setOnFocusChangeListener(playerActionFocusListener);
        aspectButton.setOnFocusChangeListener(playerActionFocusListener);
        audioButton.setOnFocusChangeListener(playerActionFocusListener);
        subtitleButton.setOnFocusChangeListener(playerActionFocusListener);

        // Must run before playCurrent, which returns early while player is null.
        buildPlayer();

        if (variants.isEmpty()) {
            showError("Nenhuma fonte de reprodução recebida.");
        } else {
            // The starting index is chosen from bandwidth even when the payload's auto flag is
            // false.
            currentVariant = selectAutomaticInitialVariant();

            // With a connected Cast session the media is sent there and the activity finishes, so
            // local playback and the initial focus setup are skipped.
            if (!castCurrentMediaIfConnected()) {
                playCurrent(true);
                playerView.requestFocus();
                showChromeTemporarily();
            }
        }
    }

    private void parsePayload(String payloadJson) {
        try {
            // A null payload is parsed as an empty object, so every field keeps its default and
            // variants stays empty.
            JSONObject root = new JSONObject(payloadJson == null ? "{}" : payloadJson);

            title = root.optString("title", "Reprodução");
            poster = root.optString("poster", "");
            contentType = root.optString("contentType", "video");
            // Only a contentType of live, in any letter case, counts as live content.
            liveContent = "live".equalsIgnoreCase(contentType);
            autoMode = root.optBoolean("auto", true);
            hideQualityMenu = root.optBoolean("hideQuality", false);

            JSONArray videos = root.optJSONArray("variants");
            if (videos == null) return;

            for (int i = 0; i < videos.length(); i++) {
                JSONObject item = videos.optJSONObject(i);
                if (item == null) continue;

                String url = item.optString("url", "").trim();
                // Entries whose trimmed URL does not start with http or https are dropped, so an
                // index in variants can differ from the entry's position in the JSON array.
                if (!url.startsWith("http://") && !url.startsWith("https://")) continue;

                Variant variant = new Variant();
                // The label falls back to the quality key and then to AUTO; an entry of
                // {"quality":"HD"} gets the label HD.
                variant.label = item.optString("label", item.optString("quality", "AUTO"));
                variant.url = url;
                // An explicit kind wins; otherwise it is inferred from the URL, so a URL ending in
                // index.m3u8 gets hls.
                variant.kind = item.optString("kind", inferKind(url));
                variant.fallbackUrl = item.optString("fallbackUrl", "");
                // With no fallbackUrl the inferred kind is video, because inferKind receives an
                // empty string.
                variant.fallbackKind = item.optString("fallbackKind", inferKind(variant.fallbackUrl));
                variants.add(variant);
            }
        } catch (Exception ignored) {
            // Payload inválido cai no estado final de erro.
        }
    }

    /**
     * Returns true only after a load request has been issued to the remote client and finish has
     * been called. It returns false when there is no cast context, no connected session, no remote
     * client or any exception, and onCreate then plays locally. The fallback URL is not used on
     * this path.
     */
    private boolean castCurrentMediaIfConnected() {
        if (castContext == null || variants.isEmpty()) return false;

        try {
            CastSession castSession =
                    castContext.getSessionManager().getCurrentCastSession();

            if (castSession == null || !castSession.isConnected()) return false;

            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) return false;

            // Clamped the same way as in playCurrent, so an out-of-range index still picks the
            // first or last variant.
            Variant selected = variants.get(Math.max(0, Math.min(currentVariant, variants.size() - 1)));
            String kind = selected.kind == null ? "" : selected.kind.toLowerCase(Locale.ROOT);
            String url = selected.url.toLowerCase(Locale.ROOT);
            String mimeType = "video/mp4";

            // The kind or URL is checked for HLS, then DASH, then MPEG-TS; anything else is sent
            // as MP4.
            if ("hls".equals(kind) || url.contains(".m3u8")) {
                mimeType = "application/x-mpegURL";
            } else if ("dash".equals(kind) || url.contains(".mpd")) {
                mimeType = "application/dash+xml";
            } else if ("mpegts".equals(kind) || url.contains(".ts")) {
                mimeType = "video/mp2t";
            }

            // Live content is sent as a TV show with a live stream type; anything else is sent as
            // a movie with a buffered stream type.
            MediaMetadata metadata = new MediaMetadata(
                    liveContent ? MediaMetadata.MEDIA_TYPE_TV_SHOW : MediaMetadata.MEDIA_TYPE_MOVIE);
            metadata.putString(MediaMetadata.KEY_TITLE, title);

            // The poster is attached only when it is an absolute http or https URL.
            if (poster != null && (poster.startsWith("http://") || poster.startsWith("https://"))) {
                metadata.addImage(new WebImage(Uri.parse(poster)));
            }

            MediaInfo mediaInfo = new MediaInfo.Builder(selected.url)
                    .setContentType(mimeType)
                    .setStreamType(liveContent ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(metadata)
                    .build();

            MediaLoadRequestData loadRequest = new MediaLoadRequestData.Builder()
                    .setMediaInfo(mediaInfo)
                    .setAutoplay(true)
                    .build();

            // load is asynchronous and its result is not waited for, so the toast and finish run
            // whether or not the receiver accepts the media.
            remoteMediaClient.load(loadRequest);
            Toast.makeText(this, "Transmitindo para Chromecast", Toast.LENGTH_SHORT).show();
            finish();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds the local player. Its HTTP stack sends a fixed user agent and referer, and a
     * process-wide cookie handler supplies the site cookie. Player events are wired to the stall
     * timer, the error fallback chain and the track lists used by the menus.
     */
    private void buildPlayer() {
        Map<String, String> headers = new HashMap<>();

        // The cookie string is read once from the WebView cookie store and captured by the
        // handler, so cookies set afterwards are not sent until the player is built again.
        String cookies = CookieManager.getInstance()
                .getCookie("https://tv.media.example/");

        // The cookie goes only to https requests for its own site. HttpURLConnection asks this
        // handler for each request, so a redirect to another host or to http gets no cookie.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
                // A null or blank cookie string yields an empty map, so no Cookie header is added.
                if (cookies != null && !cookies.trim().isEmpty() && "https".equalsIgnoreCase(uri.getScheme())
                        && "tv.media.example".equalsIgnoreCase(uri.getHost())) {
                    return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
                }
                return Collections.emptyMap();
            }

            // Response cookies are dropped, so Set-Cookie headers from media servers never change
            // the captured string.
            @Override
            public void put(URI uri, Map<String, List<String>> responseHeaders) {
            }
        });

        // Default request properties go on every request from this factory, so the referer is sent
        // to redirected hosts as well.
        headers.put("Referer", "https://tv.media.example/");

        // Cross-protocol redirects are allowed, so a media URL that redirects between http and
        // https is followed instead of failing.
        DefaultHttpDataSource.Factory httpFactory =
                new DefaultHttpDataSource.Factory()
                        .setUserAgent("PlayerApp/4.0 AndroidApp")
                        .setAllowCrossProtocolRedirects(true)
                        .setDefaultRequestProperties(headers);

        // Wrapping the HTTP factory in DefaultDataSource lets non-HTTP URIs such as file or
        // content URIs still be opened.
        DataSource.Factory factory = new DefaultDataSource.Factory(this, httpFactory);

        // Kept in a field so the quality, audio and subtitle menus can add and clear track
        // overrides later.
        trackSelector = new DefaultTrackSelector(this);

        player = new ExoPlayer.Builder(this)
                .setTrackSelector(trackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(factory))
                .build();

        // Exposes the player to system media controls; onDestroy releases it before the player.
        mediaSession = new MediaSession.Builder(this, player).build();
        playerView.setPlayer(player);
        // The built-in controller does not show on its own and hides 2.8 seconds after it is
        // shown; revealChrome calls showController explicitly.
        playerView.setControllerShowTimeoutMs(2800);
        playerView.setControllerAutoShow(false);

        // Returns false so the touch is still handled by the view; only the finger release reveals
        // the bars.
        playerView.setOnTouchListener((view, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                showChromeTemporarily();
            }
            return false;
        });

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_READY) {
                    errorText.setVisibility(View.GONE);
                    handler.removeCallbacks(bufferingFallback);
                } else if (state == Player.STATE_BUFFERING && hasStartedPlaying && autoMode) {
                    handler.removeCallbacks(bufferingFallback);
                    handler.postDelayed(bufferingFallback, STALL_FALLBACK_MS);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (isPlaying) {
                    hasStartedPlaying = true;
                    handler.removeCallbacks(bufferingFallback);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                handler.removeCallbacks(bufferingFallback);

                // On error the fallback URL is tried first, then the next variant in auto mode,
                // and otherwise the error is shown. With 3 variants at index 2 and the fallback
                // already used, the error message appears.
                if (trySameQualityFallback()) return;

                if (autoMode && currentVariant < variants.size() - 1) {
                    currentVariant++;
                    playCurrent(false);
                } else {
                    showError(getString(R.string.player_error));
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Both lists are rebuilt on every track change, but a panel that is already open
                // keeps the options it was built with.
                collectHlsVideoTracks(tracks);
                collectLanguageTracks(tracks);
            }
        });
    }

    /**
     * Plays the clamped current variant. It resets the fallback and started flags so the new
     * source gets a fresh fallback try and no stall timer until it plays, and labels the quality
     * button AUTO in auto mode or with the variant label otherwise.
     */
    private void playCurrent(boolean resetPosition) {
        if (player == null || variants.isEmpty()) return;

        Variant variant = variants.get(Math.max(0, Math.min(currentVariant, variants.size() - 1)));
        triedFallbackUrl = false;
        hasStartedPlaying = false;
        errorText.setVisibility(View.GONE);
        qualityButton.setText("Qualidade: " + (autoMode ? "AUTO" : variant.label));

        playUrl(variant.url, variant.kind, resetPosition);
    }

    private void playUrl(String url, String kind, boolean resetPosition) {
        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(Uri.parse(url));
        // A null MIME type leaves the player to detect the format from the URI and content.
        String mimeType = mimeTypeFor(kind, url);

        if (mimeType != null) {
            itemBuilder.setMimeType(mimeType);
        }

        // With resetPosition false, playback resumes where it was: switching at 95 s passes 95000
        // ms. With true, it starts at 0.
        long position = resetPosition || player == null
                ? C.TIME_UNSET
                : player.getCurrentPosition();

        player.setMediaItem(
                itemBuilder.build(),
                position == C.TIME_UNSET ? 0L : position);

        player.prepare();
        player.play();
    }

    /**
     * Returns true when it has started the fallback URL at the current position. It returns false
     * when there is no fallback or it has already been tried, so the caller moves on.
     */
    private boolean trySameQualityFallback() {
        if (variants.isEmpty()) return false;

        Variant variant = variants.get(currentVariant);

        if (!triedFallbackUrl && variant.fallbackUrl != null && !variant.fallbackUrl.isEmpty()) {
            triedFallbackUrl = true;
            playUrl(variant.fallbackUrl, variant.fallbackKind, false);
            return true;
        }

        return false;
    }

    /**
     * Runs when the stall timer fires. It moves up one variant and keeps the position; on the last
     * variant it does nothing and the player keeps buffering.
     */
    private void fallbackWhileAutomatic() {
        if (!autoMode || variants.isEmpty()) return;

        if (currentVariant < variants.size() - 1) {
            currentVariant++;
            playCurrent(false);
        }
    }

    /**
     * Example with labels [1080p, 720p HD, 480p]: 15000 kbps picks 0, 6000 kbps picks 1 (the first
     * label containing HD), and 2000 kbps picks 2.
     */
    private int selectAutomaticInitialVariant() {
        if (variants.size() <= 1) return 0;

        int bandwidth = estimatedDownstreamKbps();
        // An unknown or zero estimate picks the second entry; a single variant was already handled
        // above.
        if (bandwidth <= 0) {
            return Math.min(1, variants.size() - 1);
        }

        if (bandwidth >= 12000) {
            return 0;
        }

        if (bandwidth >= 4500) {
            return findLabelOrFallback("HD", Math.min(1, variants.size() - 1));
        }

        return variants.size() - 1;
    }

    /**
     * Matches case-insensitively by upper-casing each label, and returns the first index whose
     * label contains the target.
     */
    private int findLabelOrFallback(String target, int fallback) {
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).label.toUpperCase(Locale.ROOT).contains(target)) {
                return i;
            }
        }

        return fallback;
    }

    /**
     * Returns the link's downstream estimate in kbps from the active network's capabilities, which
     * is the system's figure and not measured throughput. It returns -1 with no capabilities or on
     * any exception.
     */
    private int estimatedDownstreamKbps() {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            NetworkCapabilities caps =
                    manager.getNetworkCapabilities(manager.getActiveNetwork());

            return caps == null ? -1 : caps.getLinkDownstreamBandwidthKbps();
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * True when the view or any descendant holds focus; false for a null view.
     */
    private boolean hasFocusInside(View view) {
        return view != null && view.findFocus() != null;
    }

    /**
     * Shows both bars, the live hint only for live content, and the player's built-in controller;
     * it does not touch the hide timer.
     */
    private void revealChrome() {
        if (topBar != null) {
            topBar.setVisibility(View.VISIBLE);
            topBar.setAlpha(1f);
        }

        if (bottomControlsBar != null) {
            bottomControlsBar.setVisibility(View.VISIBLE);
        }

        if (liveHint != null && liveContent) {
            liveHint.setVisibility(View.VISIBLE);
        }

        if (playerView != null) {
            playerView.showController();
        }
    }

    private void restartChromeAutoHideTimer() {
        // Removing first leaves at most one pending hide, so each call pushes the deadline to 6
        // seconds from now.
        handler.removeCallbacks(hideChromeRunnable);
        handler.postDelayed(hideChromeRunnable, CHROME_HIDE_MS);
    }

    private void showChromeForNavigation() {
        revealChrome();
        restartChromeAutoHideTimer();
    }

    private void showChromeTemporarily() {
        revealChrome();
        restartChromeAutoHideTimer();
    }

    /**
     * Reveals the bars and focuses the first bottom action, which is quality, or aspect when the
     * quality button is hidden.
     */
    private void focusBottomActions() {
        showChromeForNavigation();

        Button target = hideQualityMenu ? aspectButton : qualityButton;
        if (target != null) {
            target.requestFocus();
        }
    }

    private void focusTopActions() {
        showChromeForNavigation();

        // Live content with a visible channels button focuses that button; otherwise focus goes to
        // back.
        View target = liveContent && channelsButton != null
                && channelsButton.getVisibility() == View.VISIBLE
                ? channelsButton
                : backButton;

        if (target != null) {
            target.requestFocus();
        }
    }

    private void hideChromeNow() {
        // While an error is showing, the bars stay up so retry remains reachable.
        if (errorText != null && errorText.getVisibility() == View.VISIBLE) {
            return;
        }

        // Also tears down any open panel, clearing its option list and source button, and gives
        // focus back to the player surface so later arrow keys take the surface branch in
        // dispatchKeyEvent.
        if (settingsPanel != null) {
            settingsPanel.setVisibility(View.GONE);
        }

        if (settingsOptions != null) {
            settingsOptions.removeAllViews();
        }

        settingsOptionButtons.clear();
        settingsSourceButton = null;

        if (topBar != null) {
            topBar.setVisibility(View.GONE);
        }

        if (bottomControlsBar != null) {
            bottomControlsBar.setVisibility(View.GONE);
        }

        if (liveHint != null) {
            liveHint.setVisibility(View.GONE);
        }

        if (playerView != null) {
            playerView.hideController();
            playerView.requestFocus();
        }
    }

    private void returnToChannelGuide() {
        // Closes this activity, returning to the previous screen on the back stack.
        finish();
    }


    private int dp(int value) {
        // Converts dp to pixels with rounding; 48 at density 2.0 gives 96.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private boolean isSettingsPanelOpen() {
        return settingsPanel != null && settingsPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Prepares the shared panel for a new menu. It drops the old options, records the opening
     * button for focus return, hides the live hint and restarts the hide timer. Callers then add
     * options and call showFirstSettingsOption.
     */
    private void beginSettingsPanel(String panelTitle, Button source) {
        handler.removeCallbacks(hideChromeRunnable);
        settingsSourceButton = source;
        settingsOptionButtons.clear();
        settingsOptions.removeAllViews();
        settingsPanelTitle.setText(panelTitle);
        settingsPanel.setVisibility(View.VISIBLE);

        if (liveHint != null) {
            liveHint.setVisibility(View.GONE);
        }

        showChromeForNavigation();
    }

    private void addSettingsOption(String label, Runnable action) {
        Button option = new Button(this);
        option.setText(label);
        option.setAllCaps(false);
        option.setTextColor(getColor(R.color.white));
        option.setTextSize(15f);
        option.setFocusable(true);
        option.setFocusableInTouchMode(true);
        option.setBackgroundResource(R.drawable.player_option_button);
        option.setPadding(dp(18), dp(10), dp(18), dp(10));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48));
        // Only buttons after the first get a 6 dp top gap.
        params.setMargins(0, settingsOptionButtons.isEmpty() ? 0 : dp(6), 0, 0);

        settingsOptions.addView(option, params);
        settingsOptionButtons.add(option);

        option.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                showChromeForNavigation();
            }
        });

        // The action runs before the panel closes, and closing returns focus to the button that
        // opened the panel.
        option.setOnClickListener(view -> {
            action.run();
            closeSettingsPanel(true);
        });
    }

    /**
     * Adds an informational row. It is not put in settingsOptionButtons, so up/down moves and the
     * OK fallback skip it; it gets the 6 dp gap when an option precedes it.
     */
    private void addDisabledSettingsMessage(String label) {
        Button option = new Button(this);
        option.setText(label);
        option.setAllCaps(false);
        option.setEnabled(false);
        option.setTextColor(0xFF9EA4B5);
        option.setTextSize(14f);
        option.setBackgroundResource(R.drawable.player_option_button);
        option.setPadding(dp(18), dp(10), dp(18), dp(10));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(48));
        params.setMargins(0, settingsOptionButtons.isEmpty() ? 0 : dp(6), 0, 0);
        settingsOptions.addView(option, params);
    }

    /**
     * Focuses the first option, or the opening button when the panel has no options.
     */
    private void showFirstSettingsOption() {
        if (!settingsOptionButtons.isEmpty()) {
            settingsOptionButtons.get(0).requestFocus();
        } else if (settingsSourceButton != null) {
            settingsSourceButton.requestFocus();
        }
    }

    /**
     * Option views stay in the layout until the next beginSettingsPanel removes them. With the
     * flag set, focus goes back to the opening button and the hide timer restarts; both callers
     * pass true.
     */
    private void closeSettingsPanel(boolean restorePlayerFocus) {
        if (settingsPanel != null) {
            settingsPanel.setVisibility(View.GONE);
        }

        settingsOptionButtons.clear();

        if (liveHint != null && liveContent) {
            liveHint.setVisibility(View.VISIBLE);
        }

        if (restorePlayerFocus && settingsSourceButton != null) {
            settingsSourceButton.requestFocus();
            showChromeForNavigation();
        }
    }

    /**
     * direction is -1 for up and +1 for down. It clamps at both ends without wrapping, so with 3
     * options and focus on the last, down keeps it there; if focus is not on an option, the first
     * one is focused. It returns true so the key is consumed.
     */
    private boolean moveSettingsOptionFocus(int direction) {
        View currentFocus = getCurrentFocus();
        int currentIndex = -1;

        for (int i = 0; i < settingsOptionButtons.size(); i++) {
            if (settingsOptionButtons.get(i) == currentFocus) {
                currentIndex = i;
                break;
            }
        }

        if (settingsOptionButtons.isEmpty()) return true;

        int next = currentIndex < 0
                ? 0
                : Math.max(0, Math.min(settingsOptionButtons.size() - 1, currentIndex + direction));

        settingsOptionButtons.get(next).requestFocus();
        showChromeForNavigation();
        return true;
    }

    /**
     * The AUTO entry clears video overrides and re-picks the variant from bandwidth. Each variant
     * not labelled AUTO switches to that variant in manual mode. With a single variant, the
     * per-height entries pin a video track inside the stream instead of loading another URL.
     */
    private void showQualityMenu() {
        beginSettingsPanel("QUALIDADE", qualityButton);

        addSettingsOption("Automático (AUTO)", () -> {
            autoMode = true;
            trackSelector.setParameters(
                    trackSelector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_VIDEO));
            // Re-picks from the current bandwidth estimate and resumes at the current position.
            currentVariant = selectAutomaticInitialVariant();
            playCurrent(false);
        });

        for (int i = 0; i < variants.size(); i++) {
            Variant variant = variants.get(i);
            if ("AUTO".equalsIgnoreCase(variant.label)) {
                continue;
            }

            int selectedIndex = i;
            addSettingsOption(variant.label, () -> {
                // Manual mode stops stall and error switching between variants; the fallback URL
                // is still tried once on error.
                autoMode = false;
                currentVariant = selectedIndex;
                playCurrent(false);
            });
        }

        if (variants.size() == 1) {
            // hlsTracks comes from the last track change, so before tracks are known this adds
            // nothing.
            for (HlsTrackOption option : hlsTracks) {
                addSettingsOption(option.label, () -> {
                    autoMode = false;
                    // Set here because no new source is loaded, so playCurrent does not relabel
                    // the button.
                    qualityButton.setText("Qualidade: " + option.label);
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .addOverride(new TrackSelectionOverride(
                                    option.group.getMediaTrackGroup(),
                                    Collections.singletonList(option.trackIndex))));
                });
            }
        }

        showFirstSettingsOption();
    }

    private void showAspectMenu() {
        beginSettingsPanel("FORMATO DA TELA", aspectButton);

        // Each choice stores its resize mode, labels the button and applies the mode at once.
        addSettingsOption("Ajustar à tela", () -> {
            currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
            aspectButton.setText("Formato: Ajustar");
            playerView.setResizeMode(currentResizeMode);
        });

        addSettingsOption("Preencher tela", () -> {
            currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
            aspectButton.setText("Formato: Preencher");
            playerView.setResizeMode(currentResizeMode);
        });

        addSettingsOption("Zoom", () -> {
            currentResizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            aspectButton.setText("Formato: Zoom");
            playerView.setResizeMode(currentResizeMode);
        });

        showFirstSettingsOption();
    }

    private void showAudioMenu() {
        beginSettingsPanel("ÁUDIO", audioButton);

        // Automático re-enables audio and drops any pinned audio track, leaving the choice to the
        // track selector.
        addSettingsOption("Automático", () -> {
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_AUDIO));
            audioButton.setText("Áudio: AUTO");
        });

        // With no tracks collected, only Automático can be selected.
        if (audioTracks.isEmpty()) {
            addDisabledSettingsMessage("Nenhum áudio alternativo");
        } else {
            for (TrackOption option : audioTracks) {
                // Each option replaces any earlier audio override with this single track.
                addSettingsOption(option.label, () -> {
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                            .addOverride(new TrackSelectionOverride(
                                    option.group.getMediaTrackGroup(),
                                    Collections.singletonList(option.trackIndex))));
                    audioButton.setText("Áudio: " + option.shortLabel);
                });
            }
        }

        showFirstSettingsOption();
    }

    private void showSubtitleMenu() {
        beginSettingsPanel("LEGENDA", subtitleButton);

        // Turns text tracks off entirely; picking a subtitle below turns them back on.
        addSettingsOption("Desativada", () -> {
            trackSelector.setParameters(trackSelector.buildUponParameters()
                    .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true));
            subtitleButton.setText("Legenda: OFF");
        });

        if (subtitleTracks.isEmpty()) {
            addDisabledSettingsMessage("Nenhuma legenda disponível");
        } else {
            for (TrackOption option : subtitleTracks) {
                addSettingsOption(option.label, () -> {
                    trackSelector.setParameters(trackSelector.buildUponParameters()
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .addOverride(new TrackSelectionOverride(
                                    option.group.getMediaTrackGroup(),
                                    Collections.singletonList(option.trackIndex))));
                    subtitleButton.setText("Legenda: " + option.shortLabel);
                });
            }
        }

        showFirstSettingsOption();
    }

    /**
     * Labels come from the format's label, then its language, then a numbered fallback, and und
     * counts as missing. The numbering counts every track of that type, so an unnamed third audio
     * track is named Áudio 3. Two tracks both in language por become por and por 2, and both keep
     * por as shortLabel.
     */
    private void collectLanguageTracks(Tracks tracks) {
        audioTracks.clear();
        subtitleTracks.clear();
        int audioCount = 1;
        int subtitleCount = 1;

        for (Tracks.Group group : tracks.getGroups()) {
            int type = group.getType();
            if (type != C.TRACK_TYPE_AUDIO && type != C.TRACK_TYPE_TEXT) continue;

            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                TrackOption option = new TrackOption();
                option.group = group;
                option.trackIndex = i;

                String fallback;
                if (type == C.TRACK_TYPE_AUDIO) {
                    fallback = "Áudio " + audioCount;
                    audioCount++;
                } else {
                    fallback = "Legenda " + subtitleCount;
                    subtitleCount++;
                }

                String label = format.label != null && !format.label.trim().isEmpty()
                        ? format.label
                        : format.language;
                if (label == null || label.trim().isEmpty() || "und".equalsIgnoreCase(label)) {
                    label = fallback;
                }

                option.shortLabel = label;
                option.label = label;

                List<TrackOption> destination = type == C.TRACK_TYPE_AUDIO ? audioTracks : subtitleTracks;
                boolean duplicate = false;

                for (TrackOption existing : destination) {
                    if (existing.label.equals(option.label)) {
                        duplicate = true;
                        break;
                    }
                }

                if (duplicate) {
                    // The suffix is the list size plus one, so a clash found when one entry is
                    // already in the list yields the suffix 2.
                    option.label = option.label + " " + (destination.size() + 1);
                }

                destination.add(option);
            }
        }
    }

    /**
     * Keeps the first track seen for each distinct positive height across all video groups, in
     * discovery order. Heights of 1080 and up are FHD, 720 and up are HD, and the rest are SD. A
     * later height in an already-used band gets its height added, so 1080, 720, 480 and 360 give
     * FHD, HD, SD and SD 360p.
     */
    private void collectHlsVideoTracks(Tracks tracks) {
        hlsTracks.clear();
        Map<Integer, HlsTrackOption> byHeight = new LinkedHashMap<>();

        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;

            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                int height = format.height;
                if (height <= 0 || byHeight.containsKey(height)) continue;

                HlsTrackOption option = new HlsTrackOption();
                option.group = group;
                option.trackIndex = i;
                option.label = height >= 1080 ? "FHD" : height >= 720 ? "HD" : "SD";

                boolean duplicate = false;
                for (HlsTrackOption existing : byHeight.values()) {
                    if (existing.label.equals(option.label)) {
                        duplicate = true;
                        break;
                    }
                }

                if (duplicate) {
                    option.label = option.label + " " + height + "p";
                }

                byHeight.put(height, option);
            }
        }

        hlsTracks.addAll(byHeight.values());
    }

    /**
     * Cancels the auto-hide, shows the message with both bars and the controller, and focuses the
     * first bottom action so retry and the menus can be reached; playback itself is not stopped
     * here.
     */
    private void showError(String message) {
        handler.removeCallbacks(hideChromeRunnable);
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);

        if (topBar != null) topBar.setVisibility(View.VISIBLE);
        if (bottomControlsBar != null) bottomControlsBar.setVisibility(View.VISIBLE);
        if (liveHint != null && liveContent) liveHint.setVisibility(View.VISIBLE);

        playerView.showController();
        (hideQualityMenu ? aspectButton : qualityButton).requestFocus();
    }

    /**
     * Case-insensitive substring checks in the order m3u8, mpd, ts: a.m3u8?x gives hls, and null
     * or no match gives video.
     */
    private String inferKind(String url) {
        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (lower.contains(".m3u8")) return "hls";
        if (lower.contains(".mpd")) return "dash";
        if (lower.contains(".ts")) return "mpegts";
        return "video";
    }

    /**
     * A recognised kind wins over the URL. For any other kind, only a URL containing .mp4 gets a
     * type, and null lets the player detect the format.
     */
    private String mimeTypeFor(String kind, String url) {
        if ("hls".equalsIgnoreCase(kind)) return MimeTypes.APPLICATION_M3U8;
        if ("dash".equalsIgnoreCase(kind)) return MimeTypes.APPLICATION_MPD;
        if ("mpegts".equalsIgnoreCase(kind)) return MimeTypes.VIDEO_MP2T;

        String lower = url == null ? "" : url.toLowerCase(Locale.ROOT);
        if (lower.contains(".mp4")) return MimeTypes.VIDEO_MP4;
        return null;
    }

    /**
     * Sticky immersive mode hides the status and navigation bars, lets the layout draw behind
     * them, and lets a swipe bring them back only briefly.
     */
    private void enterImmersiveMode() {
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flags are applied again each time the window regains focus, so the bars hide again
        // after a dialog or a switch away.
        if (hasFocus) enterImmersiveMode();
    }

    private boolean isOkKey(int keyCode) {
        // Center, Enter and numpad Enter all count as OK.
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    /**
     * Moves left or right through quality, aspect, audio and subtitle, stopping at both ends. Left
     * from aspect stays on aspect when quality is hidden. Focus not on a known button goes to
     * aspect for left and to subtitle for right.
     */
    private void moveBottomActionFocus(int keyCode) {
        View current = getCurrentFocus();

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (current == subtitleButton) {
                audioButton.requestFocus();
            } else if (current == audioButton) {
                aspectButton.requestFocus();
            } else if (current == aspectButton && !hideQualityMenu) {
                qualityButton.requestFocus();
            } else {
                aspectButton.requestFocus();
            }
        } else {
            if (!hideQualityMenu && current == qualityButton) {
                aspectButton.requestFocus();
            } else if (current == aspectButton) {
                audioButton.requestFocus();
            } else if (current == audioButton) {
                subtitleButton.requestFocus();
            } else {
                subtitleButton.requestFocus();
            }
        }

        showChromeForNavigation();
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed here; key-up events go straight to default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        View focused = getCurrentFocus();

        boolean okKey = isOkKey(keyCode);
        boolean focusInOptions = hasFocusInside(settingsPanel);
        boolean focusInBottomActions = hasFocusInside(bottomControlsBar);
        boolean focusInTopActions = hasFocusInside(topBar);
        // The surface counts as focused when the player view holds focus or when focus is in none
        // of the three areas, including when nothing is focused.
        boolean focusInPlayerSurface = hasFocusInside(playerView)
                || (!focusInOptions && !focusInBottomActions && !focusInTopActions);

        // An open panel takes every key-down before the checks below, so play/pause and the menu
        // key do nothing until it closes.
        if (isSettingsPanelOpen()) {
            // Back or left closes the panel and returns focus to the button that opened it.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                closeSettingsPanel(true);
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return moveSettingsOptionFocus(-1);
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return moveSettingsOptionFocus(1);
            }

            if (okKey) {
                // OK clicks the focused option, or the first option when focus is elsewhere.
                if (focused instanceof Button
                        && settingsOptionButtons.contains(focused)) {
                    focused.performClick();
                } else if (!settingsOptionButtons.isEmpty()) {
                    settingsOptionButtons.get(0).performClick();
                }
                return true;
            }

            // A lista fica modal enquanto estiver aberta.
            return true;
        }

        // Toggles playback from any focus position once no panel is open.
        if ((keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE)
                && player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
            showChromeTemporarily();
            return true;
        }

        // The menu or settings key opens the quality panel, or the aspect panel when quality is
        // hidden.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || keyCode == KeyEvent.KEYCODE_SETTINGS) {
            if (hideQualityMenu) {
                showAspectMenu();
            } else {
                showQualityMenu();
            }
            return true;
        }

        // Up and down on the surface jump to the top or bottom actions before the area checks
        // below.
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && focusInPlayerSurface) {
            focusBottomActions();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && focusInPlayerSurface) {
            focusTopActions();
            return true;
        }

        // Left and right are handled manually here, so only the four action buttons take part and
        // focus cannot escape the bar sideways.
        if (focusInBottomActions) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                moveBottomActionFocus(keyCode);
                return true;
            }

            if (okKey && focused != null) {
                focused.performClick();
                return true;
            }

            // Up from the bottom bar goes back to the surface; the bars stay up and their timer
            // restarts.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                playerView.requestFocus();
                showChromeTemporarily();
                return true;
            }
        }

        if (focusInTopActions) {
            // Down from the top bar jumps to the bottom actions; left and right there fall through
            // to default navigation.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusBottomActions();
                return true;
            }

            if (okKey && focused != null) {
                focused.performClick();
                return true;
            }
        }

        // Fluxo IPTV/Live: OK sobre o vídeo volta para os canais/programação.
        if (okKey && liveContent && focusInPlayerSurface) {
            returnToChannelGuide();
            return true;
        }

        // Vídeo comum: OK sobre o vídeo mostra os controles
        // e entrega o foco ao primeiro botão. Um segundo OK aciona o botão.
        if (okKey && !liveContent && focusInPlayerSurface) {
            focusBottomActions();
            return true;
        }

        // Any other arrow key reveals the bars and then falls through to default focus search.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            showChromeTemporarily();
        }

        return super.dispatchKeyEvent(event);
    }


    /**
     * Cancels both timers so no switch or hide runs while hidden, and pauses; nothing here resumes
     * playback when the activity returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        handler.removeCallbacks(bufferingFallback);
        handler.removeCallbacks(hideChromeRunnable);
        if (player != null) player.pause();
    }
    @Override
    protected void onDestroy() {
        // Drops every pending callback first, then releases the session before the player it
        // wraps.
        handler.removeCallbacksAndMessages(null);
        if (mediaSession != null) mediaSession.release();
        if (player != null) player.release();
        super.onDestroy();
    }
}
