/*
 * Tests how MainActivity turns remote keys, raw key codes, scan codes and gamepad axes into handle
 * calls on the page, and how its repeat guards drop duplicates within a short window. It also
 * covers how the navigation script is injected after a page load, depending on touchscreen and on
 * whether the page already has a handler, and the bridge calls that show and hide the soft
 * keyboard. Every result is read from the last script that Robolectric's WebView shadow recorded.
 */
package shop.grupoipear.ipearflix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 10 and 11: remote control and the soft keyboard. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private MainActivity activity;
    private WebView webView;

    private void launch(boolean touchscreen) {
        activity = AppHarness.launchMain(touchscreen).get();
        webView = AppHarness.webView(activity);
    }

    /** What the key sent to the page, or null: the last script is cleared first. */
    private String send(KeyEvent event) {
        // An empty script marks "nothing sent", so an unchanged last script becomes null.
        webView.evaluateJavascript("", null);
        assertTrue(activity.dispatchKeyEvent(event));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Keeps only the word inside handle('…'); a script without that pattern comes back whole.
        return script.isEmpty() ? null : script.replaceAll(".*handle\\('(\\w+)'\\).*", "$1");
    }

    private void pageLoads() {
        // The shadow WebView loads nothing, so the client's start and finish callbacks are called
        // by hand to act as a load.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
    }

    private static KeyEvent key(int keyCode, int repeat, int scanCode) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with the given repeat count and scan code; meta
        // state is zero.
        return new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, repeat, 0, 0, scanCode);
    }

    private static MotionEvent axes(float hatX, float stickX, float stickY) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, hatX);
        coords.setAxisValue(MotionEvent.AXIS_X, stickX);
        coords.setAxisValue(MotionEvent.AXIS_Y, stickY);
        // One pointer, an ACTION_MOVE from a gamepad source, with the hat and stick values set on
        // its coordinates.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_GAMEPAD, 0);
    }

    /** Job 10. */
    @Test
    public void keysScanCodesAndAxesReachThePageAsDirections() {
        launch(false);
        assertEquals("up", send(key(KeyEvent.KEYCODE_DPAD_UP, 0, 0)));
        assertEquals("enter", send(key(KeyEvent.KEYCODE_BUTTON_A, 0, 0)));
        // A raw key code, and scan codes with KEYCODE_UNKNOWN, are mapped to directions too.
        assertEquals("left", send(key(282, 0, 0)));
        assertEquals("right", send(key(KeyEvent.KEYCODE_UNKNOWN, 0, 106)));
        // Time moves on before the next enter, clear of the earlier one sent by BUTTON_A.
        AppHarness.advance(100);
        assertEquals("enter", send(key(KeyEvent.KEYCODE_UNKNOWN, 0, 353)));
        // Volume is not consumed, so it returns false and is left to the system.
        assertFalse(activity.dispatchKeyEvent(key(KeyEvent.KEYCODE_VOLUME_UP, 0, 0)));

        webView.evaluateJavascript("", null);
        // Hat x 0.3 is under the threshold, so the stick's -0.7 gives left; horizontal wins.
        assertTrue(activity.dispatchGenericMotionEvent(axes(0.3f, -0.7f, 0.9f)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handle('left')"));
    }

    /** Job 10. */
    @Test
    public void repeatGuardsSwallowDuplicatesButKeepTheKey() {
        launch(false);
        // The second down, 20 ms after the first, is dropped; the third, 30 ms after the first, is
        // sent. The event is consumed either way, as send asserts.
        assertEquals("down", send(key(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0)));
        AppHarness.advance(20);
        assertEquals(null, send(key(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0)));
        AppHarness.advance(10);
        assertEquals("down", send(key(KeyEvent.KEYCODE_DPAD_DOWN, 0, 0)));
        AppHarness.advance(40);
        // Auto-repeats have their own guard: repeat 3 at 40 ms is dropped, and repeat 4 at 12 ms
        // later is sent. A different key right after passes at once, so the guard is per key.
        assertEquals(null, send(key(KeyEvent.KEYCODE_DPAD_DOWN, 3, 0)));
        AppHarness.advance(12);
        assertEquals("down", send(key(KeyEvent.KEYCODE_DPAD_DOWN, 4, 0)));
        assertEquals("right", send(key(KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0)));

        webView.evaluateJavascript("", null);
        activity.dispatchGenericMotionEvent(axes(1f, 0f, 0f));
        AppHarness.advance(30);
        webView.evaluateJavascript("", null);
        // The same hat direction 30 ms later is consumed but sends nothing, while the opposite
        // direction goes through at once.
        assertTrue(activity.dispatchGenericMotionEvent(axes(1f, 0f, 0f)));
        assertEquals("", shadowOf(webView).getLastEvaluatedJavascript());
        assertTrue(activity.dispatchGenericMotionEvent(axes(-1f, 0f, 0f)));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handle('left')"));
    }

    /** Job 10. */
    @Test
    public void theAssetIsInjectedWhereThePageHasNoHandlerAndTvPagesGetFocus() throws Exception {
        launch(false);
        ShadowWebView page = shadowOf(webView);
        pageLoads();
        // On a TV launch the page load injects the compact styling, and about 110 ms later it
        // moves focus to the page's first element.
        assertTrue(page.getLastEvaluatedJavascript().contains("ipear-tv-compact"));
        AppHarness.advance(110);
        assertTrue(page.getLastEvaluatedJavascript().contains("__ipearRemote.focusInitial()"));

        // Resolved against the working directory the tests run in, that is, the module root.
        String asset = new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/dpad_navigation.js")), "UTF-8");

        launch(true);
        page = shadowOf(webView);
        pageLoads();
        // On a touchscreen the app first asks whether the page already has a handler. An answer of
        // true evaluates nothing new, so the probe remains the last script; an answer of false
        // injects the asset verbatim.
        assertTrue(page.getLastEvaluatedJavascript().contains("typeof window.__ipearRemote.handle"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(page.getLastEvaluatedJavascript().contains("typeof window.__ipearRemote.handle"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(asset, page.getLastEvaluatedJavascript());
    }

    /** Job 11. */
    @Test
    public void thePageShowsAndHidesTheKeyboard() {
        launch(true);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        AppHarness.bridge(activity).requestKeyboard();
        // Showing waits a short delay, so the clock is advanced before checking; hiding needs no
        // wait.
        AppHarness.advance(70);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        AppHarness.bridge(activity).hideKeyboard();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
