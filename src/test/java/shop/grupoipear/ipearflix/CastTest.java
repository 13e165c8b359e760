/*
 * Checks that MainActivity and PlayerActivity hand media to a Cast receiver instead of the local
 * player when a session is connected. Before each test, CastContext.getSharedInstance is mocked
 * statically, so the activities reach a SessionManager whose current session reports connected and
 * whose RemoteMediaClient records every load call. Tests switch isConnected to choose between
 * casting and local playback, and capture the session listener the activity registers so they can
 * fire start and resume events themselves. Each load's MediaInfo is read back through lastLoad.
 * The static mock must be closed after every test, and one test closes it early so the real
 * framework runs.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.ModuleUnavailableException;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 8, 9 and 22 with Cast. Google Play services and the receiver are a host program and a
 * device: a Mockito stand-in gives a CastContext whose session records the load requests.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * A live payload with one HLS variant on loopback; assertLiveHls expects exactly this URL and
     * title, and the live stream type that the "live" contentType asks for.
     */
    private static final String LIVE = "{\"title\":\"Canal 1\",\"contentType\":\"live\",\"variants\":"
            + "[{\"label\":\"HD\",\"url\":\"http://127.0.0.1:9/live/index.m3u8\"}]}";

    /**
     * While open, this static mock makes every CastContext.getSharedInstance call with any Context
     * return the mocked context built in standIn.
     */
    private MockedStatic<CastContext> castStatic;
    private SessionManager sessions;
    private CastSession session;
    private RemoteMediaClient receiver;

    /**
     * Builds the chain the activities walk: shared context, then session manager, then current
     * session, then remote media client. The session defaults to connected, so a test that changes
     * nothing takes the casting path. getMergedSelector is stubbed because an unstubbed mock would
     * hand the activity a null selector.
     */
    @Before
    public void standIn() {
        castStatic = mockStatic(CastContext.class);
        CastContext castContext = mock(CastContext.class);
        sessions = mock(SessionManager.class);
        session = mock(CastSession.class);
        receiver = mock(RemoteMediaClient.class);
        castStatic.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(castContext);
        when(castContext.getSessionManager()).thenReturn(sessions);
        when(castContext.getMergedSelector()).thenReturn(MediaRouteSelector.EMPTY);
        when(sessions.getCurrentCastSession()).thenReturn(session);
        when(session.getRemoteMediaClient()).thenReturn(receiver);
        when(session.isConnected()).thenReturn(true);
    }

    @After
    public void closeStandIn() {
        // Guarded because the Play-services test closes the static mock itself, and a second close
        // would fail in teardown.
        if (!castStatic.isClosed()) castStatic.close();
    }

    /**
     * Verifies that load has been called exactly `times` times so far, counting calls from earlier
     * in the same test. It returns the MediaInfo of the latest request, so after three loads
     * lastLoad(3) passes and lastLoad(2) fails.
     */
    private MediaInfo lastLoad(int times) {
        ArgumentCaptor<MediaLoadRequestData> request = ArgumentCaptor.forClass(MediaLoadRequestData.class);
        verify(receiver, times(times)).load(request.capture());
        return request.getValue().getMediaInfo();
    }

    private static void assertLiveHls(MediaInfo media) {
        assertEquals("http://127.0.0.1:9/live/index.m3u8", media.getContentId());
        assertEquals("application/x-mpegURL", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        assertEquals("Canal 1", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
    }

    /** Job 9. */
    @Test
    public void mainScreenShowsTheButtonAndSendsThePendingPayloadOnSessionStartAndResume() {
        // Disconnected at launch, so the payload sent below can only be kept as pending, not
        // loaded.
        when(session.isConnected()).thenReturn(false);
        MainActivity activity = AppHarness.launchMain(true).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.portraitCastButton).getVisibility());
        @SuppressWarnings("unchecked")
        ArgumentCaptor<SessionManagerListener<CastSession>> listener =
                ArgumentCaptor.forClass(SessionManagerListener.class);
        // The activity must register exactly one listener for CastSession; capturing it lets the
        // test play the framework's part.
        verify(sessions).addSessionManagerListener(listener.capture(), eq(CastSession.class));

        AppHarness.bridge(activity).setCastMedia(LIVE);
        // With no connected session the payload is held, and no request has reached the receiver.
        verify(receiver, never()).load(any(MediaLoadRequestData.class));

        // The session reports connected before the events fire, as it would once the framework has
        // joined it.
        when(session.isConnected()).thenReturn(true);
        listener.getValue().onSessionStarted(session, "s1");
        // The start event loads the pending payload once, and the resume event loads it again (two
        // in total). A payload sent while connected then loads straight away, making three.
        assertLiveHls(lastLoad(1));
        listener.getValue().onSessionResumed(session, false);
        assertLiveHls(lastLoad(2));
        AppHarness.bridge(activity).setCastMedia(LIVE);
        assertLiveHls(lastLoad(3));
        // DASH is told apart before the ".ts" in "?ts=1"; no contentType means a buffered stream.
        AppHarness.bridge(activity).setCastMedia(AppHarness.payload("", "HD", "http://127.0.0.1:9/a.mpd?ts=1"));
        MediaInfo dash = lastLoad(4);
        assertEquals("application/dash+xml", dash.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, dash.getStreamType());
    }

    /** Job 8. */
    @Test
    public void openPlayerWithASessionCastsInsteadOfStartingThePlayer() {
        // The session is connected by default here, so openPlayer casts.
        MainActivity activity = AppHarness.launchMain(true).get();
        AppHarness.bridge(activity).openPlayer(LIVE);
        assertLiveHls(lastLoad(1));
        // No intent was started, so the local PlayerActivity never opens.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 22. */
    @Test
    public void playerActivityCastsItsVariantAndCloses() {
        // Starts disconnected so that openPlayer falls back to starting PlayerActivity, and the
        // test gets that intent.
        when(session.isConnected()).thenReturn(false);
        MainActivity main = AppHarness.launchMain(true).get();
        AppHarness.bridge(main).openPlayer(LIVE);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);

        // The session connects before PlayerActivity is created, so during setup it casts the
        // payload carried in the intent and then finishes.
        when(session.isConnected()).thenReturn(true);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        assertLiveHls(lastLoad(1));
        assertTrue(player.get().isFinishing());
        // Runs the rest of the lifecycle so the finishing activity is torn down before the next
        // test.
        player.pause().stop().destroy();
    }

    /** Jobs 8 and 9. */
    @Test
    public void withoutPlayServicesTheButtonHidesAndTheLocalPlayerOpens() {
        // Closing the static mock here makes getSharedInstance the real framework call, which has
        // no Cast module under Robolectric, so the activity sees Cast as unavailable.
        castStatic.close();
        MainActivity activity = AppHarness.launchMain(true).get();
        // With no CastContext the button is GONE rather than merely invisible, and openPlayer
        // below falls back to the local player.
        assertEquals(View.GONE, activity.findViewById(R.id.portraitCastButton).getVisibility());
        AppHarness.bridge(activity).openPlayer(LIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The framework got as far as its module: it found and built the manifest's options provider.
        try {
            CastContext.getSharedInstance(activity);
            fail();
        } catch (RuntimeException error) {
            assertTrue(error.getCause() instanceof ModuleUnavailableException);
        }
    }
}
