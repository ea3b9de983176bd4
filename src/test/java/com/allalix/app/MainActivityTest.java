/*
 * Runs MainActivity under Robolectric and checks it from the outside. The tests cover the WebView
 * opening the app URL in a secure dark window, navigation kept to the site's host, the retry hint
 * after a failed main page, fullscreen video and Back, and the SonaliNative bridge. Each test gets
 * a freshly set-up activity from open() and drives the WebView's clients and the bridge through
 * Robolectric's shadow. The static play helper is also used by LaunchApp and by the live player's
 * tests to start the player as the page's script would.
 */
package com.allalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ViewGroup root;
    private WebView web;
    private ShadowWebView shadow;

    @Before
    public void open() {
        activity = Screen.open(MainActivity.class, null).get();
        web = Screen.webView(activity);
        // The tests find the progress bar and the retry hint by their index in this parent (1 and
        // 2), so reordering its children breaks them.
        root = (ViewGroup) web.getParent();
        shadow = shadowOf(web);
    }

    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed URL and every other method with mainFrame, so
        // isForMainFrame gives the flag; a method with any other non-boolean return type would
        // throw a ClassCastException when called.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** Calls the page's bridge as the page's script would; gives the activity started, if any. */
    static Intent play(MainActivity activity, String id, String name, String logo) throws Exception {
        // The bridge is found by its JavaScript name, as the page sees it, and its method is
        // called by reflection; setAccessible lets the call through even when the bridge's class
        // is not public.
        Object bridge = shadowOf(Screen.webView(activity)).getJavascriptInterface("SonaliNative");
        Method method = bridge.getClass().getMethod("playLiveIsolated", String.class, String.class, String.class);
        method.setAccessible(true);
        method.invoke(bridge, id, name, logo);
        // Null means the bridge started nothing, which the tests read as a refusal.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensTheSiteAtTheAppUrlInASecureDarkWindow() {
        assertEquals(BuildConfig.APP_URL, shadow.getLastLoadedUrl());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        // The status bar takes the page's dark background colour, fully opaque.
        assertEquals(0xFF090D16, activity.getWindow().getStatusBarColor());
        View bar = root.getChildAt(1);
        // Below 100 the bar shows; at 100 it is hidden again.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void navigationStaysOnTheSiteHost() {
        WebViewClient client = shadow.getWebViewClient();
        // False lets the WebView load a URL on the app's own host; true means the activity takes
        // the URL, here for another host and for a mailto link.
        assertFalse(client.shouldOverrideUrlLoading(web, request(BuildConfig.APP_URL + "live", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.com/sonali-plus/", true)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:someone", true)));
    }

    @Test
    public void aFailedMainPageShowsTheRetryHintAndATapReloads() {
        View hint = root.getChildAt(2);
        // A failed subresource, not for the main frame, must leave the page as it is.
        shadow.getWebViewClient().onReceivedError(web, request(BuildConfig.APP_URL + "logo.png", false), null);
        assertEquals(View.GONE, hint.getVisibility());
        shadow.getWebViewClient().onReceivedError(web, request(BuildConfig.APP_URL, true), null);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The tap hides the hint, shows the WebView again and reloads exactly once.
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(1, shadow.getReloadInvocations());
    }

    @Test
    public void fullscreenEndsByBackOrByThePageThenBackGoesBackThenCloses() {
        WebChromeClient chrome = shadow.getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = new boolean[2];
        // Going fullscreen turns the screen to landscape and hides the WebView behind the video
        // view.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(video.isShown());
        // A second request while one view is shown is turned down at once through its own
        // callback; the first view's callback is not called.
        chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
        assertTrue(hidden[1]);
        assertFalse(hidden[0]);

        shadow.setCanGoBack(true);
        // Back ends fullscreen first, even though the page has history, so it does not navigate.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertEquals(0, shadow.getGoBackInvocations());

        // This callback sets hidden[1] back to false, so the assertion below shows that hiding
        // from the page still calls it.
        chrome.onShowCustomView(video, () -> hidden[1] = false);
        chrome.onHideCustomView();
        assertFalse(hidden[1]);
        assertEquals(View.VISIBLE, web.getVisibility());
        // With fullscreen over, Back goes back in the page's history, and with no history it
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        shadow.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceIdIsTheUpperCasedAndroidId() throws Exception {
        Object bridge = shadow.getJavascriptInterface("SonaliNative");
        Method deviceId = bridge.getClass().getMethod("deviceId");
        deviceId.setAccessible(true);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        // "abc123" becomes "PH-ABC123"; an empty Android id gives "PH-UNKNOWN".
        assertEquals("PH-ABC123", deviceId.invoke(bridge));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        assertEquals("PH-UNKNOWN", deviceId.invoke(bridge));
    }

    @Test
    public void playLiveIsolatedOpensThePlayerForTheSitesChannelsOnly() throws Exception {
        Intent intent = play(activity, "ch12", "News", "logo.png");
        assertEquals(LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ch12", intent.getStringExtra("channelId"));
        assertEquals("News", intent.getStringExtra("channelName"));
        assertEquals("logo.png", intent.getStringExtra("channelLogo"));

        // A null name becomes "Live TV", and a 150-character logo is cut to 100 characters; a
        // 101-character name is cut the same way.
        intent = play(activity, "ch1", null, "x".repeat(150));
        assertEquals("Live TV", intent.getStringExtra("channelName"));
        assertEquals(100, intent.getStringExtra("channelLogo").length());
        assertEquals(100, play(activity, "ch1", "n".repeat(101), null).getStringExtra("channelName").length());

        // An upper-case prefix and a longer number are both refused, though "ch12" and "ch1" pass.
        assertNull(play(activity, "CH7", "News", ""));
        assertNull(play(activity, "ch12345", "News", ""));
        // Once the page has left the app's host, the bridge refuses even an id it accepted before.
        web.loadUrl("https://example.com/sonali-plus/");
        assertNull(play(activity, "ch1", "News", ""));
    }
}
