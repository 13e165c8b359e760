/*
 * Tests the native preview MainActivity draws over the page when the page bridge calls
 * previewChannel with a channel payload and bounds given as fractions of the page. The local
 * MediaServer shows the order in which sources are tried, and the status and hint texts show
 * whether playback started or every source failed. OK is sent as a remote key: depending on when
 * it comes and whether a preview is up, it either opens PlayerActivity with the same payload or
 * passes an enter to the page.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: the native preview over the page, on a TV remote. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private MediaServer media;
    private MainActivity activity;
    private View container;
    private TextView status;
    private TextView hint;

    @Before
    public void start() throws Exception {
        media = new MediaServer();
        activity = AppHarness.launchMain(false).get();
        container = activity.findViewById(R.id.nativePreviewContainer);
        status = activity.findViewById(R.id.nativePreviewStatus);
        hint = activity.findViewById(R.id.nativePreviewHint);
    }

    @After
    public void stop() {
        media.close();
    }

    /**
     * allowTvPreview is set because on a TV launch the preview is refused without it; the second
     * variant carries the fallback.
     */
    private String payload(String firstUrl, String lastUrl, String lastFallback) {
        return "{\"title\":\"Canal 1\",\"allowTvPreview\":true,\"variants\":[{\"url\":\"" + firstUrl
                + "\"},{\"url\":\"" + lastUrl + "\",\"fallbackUrl\":\"" + lastFallback + "\"}]}";
    }

    /**
     * Goes through the activity's dispatchKeyEvent, as a remote's OK would.
     */
    private void pressOk() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /** Job 7. */
    @Test
    public void playsTheLastVariantThenItsFallbackThenEarlierOnesAndOkOpensThePlayer() throws Exception {
        String payload = payload(media.url("/first.wav"), media.url("/last.mp4"), media.url("/fallback.mp4"));
        // Bounds are fractions of the WebView: left half, a quarter down, a quarter wide, half
        // high.
        AppHarness.bridge(activity).previewChannel(payload,
                "{\"left\":0.5,\"top\":0.25,\"width\":0.25,\"height\":0.5}");

        assertEquals(View.VISIBLE, container.getVisibility());
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Robolectric's WebView has no frame (its provider sets none), so the fractions apply to
        // the 1 px guard and the overlay keeps its 160x100 minimum.
        assertEquals(Arrays.asList(1, 0, 160, 100),
                Arrays.asList(bounds.leftMargin, bounds.topMargin, bounds.width, bounds.height));
        // The status hides once a source plays; by then the order below shows the last variant and
        // its fallback were tried before the first.
        AppHarness.idleUntil(() -> status.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("/last.mp4", "/fallback.mp4", "/first.wav"), media.paths);
        assertEquals("ÁUDIO ATIVO · OK novamente para tela cheia", hint.getText().toString());

        // Half a second in, OK no longer goes to the page and instead opens the player, handing
        // over the payload string unchanged and hiding the overlay.
        AppHarness.advance(500);
        pressOk();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(payload, player.getStringExtra(AppConfig.EXTRA_PLAYER_PAYLOAD));
        assertEquals(View.GONE, container.getVisibility());
    }

    /** Job 7. */
    @Test
    public void okAtTheStartOfAPreviewOrWithNoneGoesToThePage() throws Exception {
        // OK right after a preview starts is sent to the page as enter rather than opening the
        // player.
        WebView webView = AppHarness.webView(activity);
        AppHarness.bridge(activity).previewChannel(
                payload(media.url("/a.wav"), media.url("/b.wav"), ""), null);
        pressOk();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handle('enter')"));

        // Once the preview is stopped and a second passes, OK still goes to the page; the script
        // is cleared first so the check sees a fresh enter.
        AppHarness.bridge(activity).stopPreview();
        assertEquals(View.GONE, container.getVisibility());
        AppHarness.advance(1000);
        webView.evaluateJavascript("", null);
        pressOk();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handle('enter')"));
    }

    /** Job 7. */
    @Test
    public void whenEveryVariantFailsItSaysUnavailableAndOkStillOpensThePlayer() throws Exception {
        // The last variant, its fallback and then the first all fail. The status then says the
        // preview is unavailable, yet after the same half-second wait OK still opens the player.
        AppHarness.bridge(activity).previewChannel(
                payload(media.url("/a.mp4"), media.url("/b.mp4"), media.url("/c.mp4")), "{}");
        AppHarness.idleUntil(() -> "Prévia indisponível neste servidor".equals(status.getText().toString()));
        assertEquals(Arrays.asList("/b.mp4", "/c.mp4", "/a.mp4"), media.paths);
        assertEquals("OK para assistir em tela cheia", hint.getText().toString());
        AppHarness.advance(500);
        pressOk();
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 7. */
    @Test
    public void aTvShowsNoPreviewUnlessThePageAllowsIt() {
        // Without allowTvPreview, a TV launch shows no overlay and requests nothing.
        AppHarness.bridge(activity).previewChannel(
                "{\"variants\":[{\"url\":\"" + media.url("/a.wav") + "\"}]}", null);
        assertEquals(View.GONE, container.getVisibility());
        assertTrue(media.paths.isEmpty());
    }
}
