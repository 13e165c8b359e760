/*
 * Tests PlayerActivity by launching MainActivity, having its page bridge call openPlayer with a
 * JSON payload, and building PlayerActivity from the intent MainActivity started. A local
 * MediaServer, filled before each test with an HLS master playlist and a one-segment playlist for
 * each rendition, exposes the paths and headers of the requests it got, so the tests can check
 * which source the player fetched and in what order. Bandwidth is faked on the shadowed
 * ConnectivityManager before opening. Remote keys go through dispatchKeyEvent with focus synced
 * first, and the settings panel is read and clicked as a list of buttons. Any test that opens the
 * player leaves controller set, so release can tear it down before the server closes.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import shop.grupoipear.ipearflix.databinding.ActivityPlayerBinding;

import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** PlayerActivity's jobs 16 to 21 and 23, opened the way MainActivity opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Three audio renditions in group "a" (two named and tagged pt, one with no LANGUAGE), one
     * English subtitle rendition, and four video variants from 1080 to 360 lines that all point at
     * both groups; the menu test expects exactly these as its options.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"pt\",LANGUAGE=\"pt\",DEFAULT=YES,URI=\"pt.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"pt\",LANGUAGE=\"pt\",URI=\"pt2.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"und\",URI=\"und.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Inglês\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
            + variant(1920, 1080) + variant(1280, 720) + variant(854, 480) + variant(640, 360);
    /**
     * A finished playlist with one 10-second segment. It is served for every variant and rendition
     * URI so that any track the player selects resolves.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\nseg.ts\n#EXT-X-ENDLIST\n";

    /**
     * Shared with the tests, which read its paths list in request order across every open in the
     * same test.
     */
    private MediaServer media;
    /**
     * Stays set after open so release can destroy it; a test that destroys the activity itself
     * sets it to null to avoid a second destroy.
     */
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    /**
     * BANDWIDTH is the width times 1000, so 1920x1080 gives 1920000 and 640x360 gives 640000: the
     * variants rank by size. The URI is v plus the height, matching the names served in
     * startMedia.
     */
    private static String variant(int width, int height) {
        return "#EXT-X-STREAM-INF:BANDWIDTH=" + width * 1000 + ",RESOLUTION=" + width + "x" + height
                + ",CODECS=\"avc1.64001f,mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\nv" + height + ".m3u8\n";
    }

    @Before
    public void startMedia() throws Exception {
        media = new MediaServer().text("/master.m3u8", MASTER);
        // These names must match the variant URIs (v + height) and the rendition URIs in MASTER,
        // or the request for that playlist has nothing to serve.
        for (String name : new String[] {"v1080", "v720", "v480", "v360", "pt", "pt2", "und", "en"}) {
            media.text("/" + name + ".m3u8", MEDIA);
        }
    }

    @After
    public void release() {
        // Pause, stop, destroy in lifecycle order, so the player's own stop and release paths run
        // as on a device.
        if (controller != null) controller.pause().stop().destroy();
        media.close();
    }

    /** The page asks MainActivity for the player, which starts PlayerActivity with the payload. */
    private void open(String payload) {
        // False is the touchscreen flag, so MainActivity starts as it would on a TV.
        MainActivity main = AppHarness.launchMain(false).get();
        AppHarness.bridge(main).openPlayer(payload);
        // Replays the exact intent MainActivity started into a fresh PlayerActivity, so the extras
        // are the ones MainActivity wrote; setup drives it through create, start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
    }

    private Player player() {
        return ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    /**
     * FHD, HD, SD in that order. The extra argument is spliced into the JSON as raw text, so it
     * must start with a comma, as the live test's fragment does.
     */
    private String three(String extra) {
        return AppHarness.payload(extra, "FHD", media.url("/fhd.wav"), "HD", media.url("/hd.wav"),
                "SD", media.url("/sd.wav"));
    }

    /**
     * Sets the active network's downstream bandwidth in kbps. The tests call it before open,
     * because the first variant is picked when the player starts.
     */
    private void bandwidth(int kbps) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).setLinkDownstreamBandwidthKbps(kbps);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), caps);
    }

    /** Robolectric's getCurrentFocus gives only what its shadow was told: it is told the real one. */
    private boolean key(int keyCode) {
        // Focus is copied to the shadow on every key, since focus moves between presses.
        shadowOf(activity).setCurrentFocus(focus());
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    private View focus() {
        return activity.getWindow().getDecorView().findFocus();
    }

    /**
     * Labels in on-screen order. Every child is cast to Button, so any other view in the list
     * would fail the cast.
     */
    private List<String> options() {
        LinearLayout list = activity.findViewById(R.id.settingsOptions);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) labels.add(((Button) list.getChildAt(i)).getText().toString());
        return labels;
    }

    private void choose(String label) {
        LinearLayout list = activity.findViewById(R.id.settingsOptions);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Clicks every button with that label, not just the first; a label that matches
            // nothing clicks nothing and raises no error.
            if (((Button) list.getChildAt(i)).getText().toString().equals(label)) list.getChildAt(i).performClick();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Job 16. */
    @Test
    public void playsTheVariantPickedByBandwidthWithTheAppsHeaders() throws Exception {
        // Set before open so the player finds the session cookie already stored when it builds its
        // cookie handling.
        CookieManager.getInstance().setCookie("https://tv.media.example/", "sessao=abc");
        open(three(""));
        // Binding throws if any view of the player layout is missing or of the wrong class.
        ActivityPlayerBinding.bind(activity.findViewById(R.id.playerRoot));
        assertEquals("Canal 1", text(R.id.titleText));
        assertEquals(View.GONE, activity.findViewById(R.id.channelsButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.liveHint).getVisibility());
        AppHarness.idleUntil(() -> player().getPlaybackState() >= Player.STATE_READY);
        // Unknown bandwidth picks the second variant.
        assertEquals("/hd.wav", media.paths.get(0));
        // The headers of the first request must carry the app's user agent and the site as
        // referer.
        assertEquals("PlayerApp/4.0 AndroidApp", media.headers.get(0).getFirst("User-Agent"));
        assertEquals("https://tv.media.example/", media.headers.get(0).getFirst("Referer"));
        // The session cookie goes to https requests for its own site alone.
        assertNull(media.headers.get(0).getFirst("Cookie"));
        // The default CookieHandler hands the cookie back for an https URL on the same host, but
        // not for the http URL checked next.
        assertEquals(Arrays.asList("sessao=abc"), CookieHandler.getDefault()
                .get(URI.create("https://tv.media.example/v.m3u8"), new HashMap<>()).get("Cookie"));
        assertNull(CookieHandler.getDefault().get(URI.create("http://tv.media.example/v.m3u8"), new HashMap<>()).get("Cookie"));
        assertEquals("Qualidade: AUTO", text(R.id.qualityButton));
    }

    /** Job 16. */
    @Test
    public void bandwidthPicksTheTopTheFirstHdLabelOrTheLowest() {
        // At 15000 kbps the top variant wins; the later cases show 6000 choosing the first HD
        // label and 2000 choosing the lowest.
        bandwidth(15000);
        open(three(""));
        assertEquals("/fhd.wav", media.paths.get(0));
        // Each open launches a new MainActivity, so the previous player is torn down first; the
        // server's paths keep growing, which is why later checks read indices 1 and 2.
        controller.pause().stop().destroy();
        bandwidth(6000);
        // The HD label is last here, yet at 6000 kbps it is chosen over 4K and SD.
        open(AppHarness.payload("", "4K", media.url("/4k.wav"), "SD", media.url("/sd.wav"),
                "HD", media.url("/hd.wav")));
        assertEquals("/hd.wav", media.paths.get(1));
        controller.pause().stop().destroy();
        bandwidth(2000);
        open(three(""));
        assertEquals("/sd.wav", media.paths.get(2));
    }

    /** Job 17. */
    @Test
    public void failuresTryTheFallbackThenTheNextVariantThenShowTheError() throws Exception {
        // With unknown bandwidth, playback starts at b, the second variant. It then tries b's
        // fallbackUrl, then c, and only then shows the error; a is never requested, so the list
        // stops at three paths.
        open("{\"variants\":[{\"url\":\"" + media.url("/a.mp4") + "\"},{\"url\":\"" + media.url("/b.mp4")
                + "\",\"fallbackUrl\":\"" + media.url("/b-fallback.mp4") + "\"},{\"url\":\""
                + media.url("/c.mp4") + "\"}]}");
        AppHarness.idleUntil(() -> activity.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("/b.mp4", "/b-fallback.mp4", "/c.mp4"), media.paths);
        assertEquals(activity.getString(R.string.player_error), text(R.id.errorText));

        // Retry requests the last variant tried, so the fourth path is c again.
        activity.findViewById(R.id.retryButton).performClick();
        AppHarness.idleUntil(() -> media.paths.size() == 4);
        assertEquals("/c.mp4", media.paths.get(3));
    }

    /** Job 17. */
    @Test
    public void aStallOf85SecondsInAutoModeStepsDown() throws Exception {
        // At 15000 kbps the top variant, the stalling HD source, is chosen.
        bandwidth(15000);
        open(AppHarness.payload("", "HD", media.url("/stall.wav"), "SD", media.url("/sd.wav")));
        // The first 4 s arrive and play, then the stream stalls.
        AppHarness.idleUntil(() -> player().getPlaybackState() == Player.STATE_BUFFERING
                && player().getBufferedPosition() >= 3900);
        // Seven seconds into the stall nothing else has been requested; the step down to SD comes
        // later, and the idleUntil below waits for it.
        AppHarness.advance(7000);
        assertEquals(Arrays.asList("/stall.wav"), media.paths);
        AppHarness.idleUntil(() -> media.paths.contains("/sd.wav"));
    }

    /** Job 17. */
    @Test
    public void aPayloadWithNoUsableVariantSaysSo() {
        // An ftp URL and a variant with no url are both rejected, so no source remains: the error
        // text shows and the server gets no request.
        open("{\"title\":\"X\",\"variants\":[{\"url\":\"ftp://127.0.0.1/a.mp4\"},{\"label\":\"HD\"}]}");
        assertEquals("Nenhuma fonte de reprodução recebida.", text(R.id.errorText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorText).getVisibility());
        assertTrue(media.paths.isEmpty());
    }

    /** Job 18. */
    @Test
    public void theQualityMenuOffersAutoTheLabelledVariantsAndPlaysTheChoice() throws Exception {
        // A variant labelled AUTO becomes the "Automático (AUTO)" entry, and the other labels are
        // listed as given.
        open(AppHarness.payload("", "AUTO", media.url("/auto.wav"), "HD", media.url("/hd.wav"),
                "SD", media.url("/sd.wav")));
        activity.findViewById(R.id.qualityButton).performClick();
        assertEquals("QUALIDADE", text(R.id.settingsPanelTitle));
        assertEquals(Arrays.asList("Automático (AUTO)", "HD", "SD"), options());
        choose("SD");
        assertEquals("Qualidade: SD", text(R.id.qualityButton));
        assertEquals(View.GONE, activity.findViewById(R.id.settingsPanel).getVisibility());
        // The new choice is actually fetched, not just shown on the button.
        AppHarness.idleUntil(() -> media.paths.contains("/sd.wav"));
    }

    /** Jobs 18 and 20. */
    @Test
    public void aSingleHlsVariantOffersItsRenditionsAudioAndSubtitles() throws Exception {
        // With one HLS variant, the menus are filled from the master playlist's tracks, which
        // exist only once the player has read it; hence the wait for non-empty tracks.
        open(AppHarness.payload("", "AUTO", media.url("/master.m3u8")));
        AppHarness.idleUntil(() -> !player().getCurrentTracks().isEmpty());

        activity.findViewById(R.id.qualityButton).performClick();
        // The four renditions become FHD, HD, SD and "SD 360p": the 480- and 360-line ones both
        // fall under SD, and the lower one shows its height to tell them apart.
        assertEquals(Arrays.asList("Automático (AUTO)", "FHD", "HD", "SD", "SD 360p"), options());
        choose("HD");
        assertEquals("Qualidade: HD", text(R.id.qualityButton));
        // Picking a rendition is a single track-selection override, not a source change.
        assertEquals(1, player().getTrackSelectionParameters().overrides.size());

        activity.findViewById(R.id.audioButton).performClick();
        // The two pt renditions show as "pt" and "pt 2", and the one with no LANGUAGE shows as
        // "Áudio 3" after its position.
        assertEquals(Arrays.asList("Automático", "pt", "pt 2", "Áudio 3"), options());
        choose("pt 2");
        // The button shows the language, so choosing "pt 2" still reads "Áudio: pt".
        assertEquals("Áudio: pt", text(R.id.audioButton));

        activity.findViewById(R.id.subtitleButton).performClick();
        assertEquals(Arrays.asList("Desativada", "Inglês"), options());
        choose("Desativada");
        assertEquals("Legenda: OFF", text(R.id.subtitleButton));
        // Turning subtitles off disables the whole text track type, not one rendition.
        assertTrue(player().getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    /** Job 19. */
    @Test
    public void theAspectMenuFitsFillsAndZooms() {
        open(three(""));
        PlayerView view = activity.findViewById(R.id.playerView);
        activity.findViewById(R.id.aspectButton).performClick();
        assertEquals(Arrays.asList("Ajustar à tela", "Preencher tela", "Zoom"), options());
        choose("Zoom");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        assertEquals("Formato: Zoom", text(R.id.aspectButton));
        activity.findViewById(R.id.aspectButton).performClick();
        choose("Preencher tela");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, view.getResizeMode());
    }

    /** Job 21. */
    @Test
    public void theRemoteMovesThroughTheBarsAndThePanelAndOkOnLiveGoesBack() {
        // Live content with hideQuality shows the channels button and live hint and hides quality,
        // which changes the order of the bar the remote walks through below.
        open(three(",\"contentType\":\"live\",\"hideQuality\":true"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.channelsButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveHint).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.qualityButton).getVisibility());

        // A remote's keys take the window out of touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // The first down is consumed and lands on aspect, the first visible bottom button. The two
        // rights then show the order aspect, audio, subtitle.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(R.id.aspectButton, focus().getId());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(R.id.subtitleButton, focus().getId());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(R.id.audioButton, focus().getId());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("FORMATO DA TELA", text(R.id.settingsPanelTitle));
        // Three downs end on Zoom, the third option, and Enter picks it; focus then returns to the
        // button that opened the panel.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals("Formato: Zoom", text(R.id.aspectButton));
        assertEquals(R.id.aspectButton, focus().getId());

        // Menu opens aspect when quality is hidden; Back closes the panel.
        key(KeyEvent.KEYCODE_MENU);
        // Menu opened the aspect panel because quality is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settingsPanel).getVisibility());
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.settingsPanel).getVisibility());

        // Play/pause is consumed and flips a paused player back to playing.
        player().pause();
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player().getPlayWhenReady());

        // After six idle seconds both bars are hidden; Up then brings the top bar back with focus
        // on the channels button.
        AppHarness.advance(6000);
        assertEquals(View.GONE, activity.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomControlsBar).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(R.id.channelsButton, focus().getId());
        // OK with focus on the video itself, for live content, finishes the activity and so
        // returns to the page.
        activity.findViewById(R.id.playerView).requestFocus();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(activity.isFinishing());
    }

    /** Job 23. */
    @Test
    public void aMediaSessionServesThePlayerStopPausesAndDestroyReleases() {
        open(three(""));
        assertTrue(player().getPlayWhenReady());
        // Stopping pauses playback without releasing it.
        controller.pause().stop();
        assertFalse(player().getPlayWhenReady());
        controller.destroy();
        // Cleared so release does not destroy the activity a second time.
        controller = null;
        // A session of the same id can be built again only once the first one is released.
        open(three(""));
    }
}
