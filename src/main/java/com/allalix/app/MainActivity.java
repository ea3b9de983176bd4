/*
 * Hosts the web app in a full-window WebView and adds native pieces around it: a top loading bar,
 * a tap-to-retry hint when the main page fails, HTML5 video fullscreen with landscape and
 * immersive mode, and a JavaScript bridge the page uses to read a device id and open the native
 * live player. Navigation is kept to the site's host. onResume and onPause tie the WebView, update
 * check and watermark overlay to the visible lifetime, and onDestroy leaves fullscreen before
 * destroying the WebView.
 */
package com.allalix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class MainActivity extends Activity {
    // Site shown in the WebView.
    private static final String APP_URL = BuildConfig.APP_URL;

    /**
     * Derived once from APP_URL and compared exactly, so other hosts and subdomains are refused by
     * the navigation check.
     */
    private static final String APP_HOST = Uri.parse(APP_URL).getHost();
    private FrameLayout rootContainer;
    private WebView webView;
    private ProgressBar progressBar;
    private AppUpdater updater;
    private DrmOverlay overlay;
    /**
     * Non-null exactly while the page's fullscreen element is shown; the back button and both
     * fullscreen methods key off it.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Window state saved on entering fullscreen and restored on leaving it.
     */
    private int previousSystemUiVisibility;
    private int previousOrientation;
    private int previousProgressVisibility;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceKeys.warmUp(this);

        // Block screenshots, screen recording and recents previews of the app.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The same dark colour is used for bars, container and WebView so no lighter gap shows
        // before the page paints.
        getWindow().setStatusBarColor(Color.rgb(9, 13, 22));
        getWindow().setNavigationBarColor(Color.rgb(9, 13, 22));

        rootContainer = new FrameLayout(this);
        rootContainer.setBackgroundColor(Color.rgb(9, 13, 22));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(9, 13, 22));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = webView.getSettings();
        // JavaScript and DOM storage are needed by the page and by the bridge below.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(true);// don't autoplay on launch
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        // Never load http content into https pages
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // First-party cookies are kept, and flushed in onPause; third-party cookies are refused
        // for this WebView.
        cookies.setAcceptThirdPartyCookies(webView, false);
        // Page scripts reach the @JavascriptInterface methods of the bridge under this name.
        webView.addJavascriptInterface(new NativePlayerBridge(), "SonaliNative");

        // Drives the loading bar and handles HTML5 fullscreen requests by giving
        // the page's fullscreen element the whole window.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView v, int p) {
                progressBar.setProgress(p);
                // The bar hides at 100 and reappears when a new load reports lower progress.
                progressBar.setVisibility(p >= 100 ? View.GONE : View.VISIBLE);
            }
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                showFullscreen(view, callback);
            }
            @Override public void onHideCustomView() {
                hideFullscreen();
            }
        });
        // Horizontal style draws a determinate bar, matching the 0 to 100 values from
        // onProgressChanged.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(113, 223, 237)));
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(113, 223, 237)));

        final TextView offlineHint = new TextView(this);
        offlineHint.setText("Connect to the internet, then tap to retry.");
        offlineHint.setTextColor(Color.rgb(195, 204, 218));
        offlineHint.setTextSize(14);
        offlineHint.setGravity(Gravity.CENTER);
        offlineHint.setPadding(32, 24, 32, 24);
        offlineHint.setVisibility(View.GONE);
        // Retry shows the WebView again before reloading, undoing what onReceivedError hid.
        offlineHint.setOnClickListener(v -> { offlineHint.setVisibility(View.GONE); webView.setVisibility(View.VISIBLE); webView.reload(); });

        rootContainer.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A 3 dp strip pinned to the top; added after the WebView so it draws over the page, and
        // the hint is added last so it covers both.
        FrameLayout.LayoutParams pbLp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(3), Gravity.TOP);
        rootContainer.addView(progressBar, pbLp);
        rootContainer.addView(offlineHint, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Keep navigation on the site's host; block anything else.
                String host = req.getUrl().getHost();
                // Returning true cancels the navigation; only URLs whose host equals the site's
                // host load, and a null host, as with some non-http schemes, is blocked too.
                return !(host != null && APP_HOST.equals(host));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame failure swaps in the hint; failed images or scripts leave the
                // page visible.
                if (req.isForMainFrame()) { view.setVisibility(View.GONE); offlineHint.setVisibility(View.VISIBLE); }
            }
        });

        setContentView(rootContainer);
        // Created after the content view; the check itself runs from onResume.
        updater = new AppUpdater(this);
        webView.loadUrl(APP_URL);
    }

    private void showFullscreen(View view, WebChromeClient.CustomViewCallback callback) {
        // A second request while already fullscreen is refused by telling its callback at once
        // that the view is hidden.
        if (fullscreenView != null) { callback.onCustomViewHidden(); return; }
        fullscreenView = view;
        fullscreenCallback = callback;
        // Saved before any change so hideFullscreen can put back exactly what was there.
        previousSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
        previousOrientation = getRequestedOrientation();
        previousProgressVisibility = progressBar.getVisibility();
        // Hiding rather than removing the WebView keeps its page state while the fullscreen view
        // sits in the same container.
        webView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        rootContainer.addView(fullscreenView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Allows either landscape side, chosen by the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        enterImmersiveMode();
    }

    private void hideFullscreen() {
        // Makes the method a no-op when not fullscreen, which lets onDestroy call it
        // unconditionally.
        if (fullscreenView == null) return;
        rootContainer.removeView(fullscreenView);
        fullscreenView = null;
        webView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(previousProgressVisibility);
        setRequestedOrientation(previousOrientation);
        // On Android 11 and later the bars are shown through the insets controller instead of
        // restoring the saved flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) controller.show(WindowInsets.Type.systemBars());
        } else {
            getWindow().getDecorView().setSystemUiVisibility(previousSystemUiVisibility);
        }
        // The callback is cleared before it is called; if that call leads back into
        // onHideCustomView, the already null fullscreenView makes the nested call return.
        WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        if (callback != null) callback.onCustomViewHidden();
    }

    @SuppressWarnings("deprecation")
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // Bars stay hidden, and a swipe shows them briefly.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // Before Android 11, sticky immersive flags hide status and navigation bars while the
            // layout keeps full size.
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

    /**
     * At density 3, dp(3) gives 9 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private final class NativePlayerBridge {
        @JavascriptInterface
        public String deviceId() {
            // Called from page JavaScript; returns whatever AppDevice.id gives for this activity.
            return AppDevice.id(MainActivity.this);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void playLiveIsolated(String channelId, String channelName, String logoUrl) {
            // Bridge methods are invoked off the main thread, so reading the WebView URL and
            // starting an activity are posted to the UI thread.
            runOnUiThread(() -> {
                final String currentUrl = webView == null ? null : webView.getUrl();
                // Only honoured while the WebView shows a page under APP_URL, so another page
                // cannot open the player.
                if (currentUrl == null || !currentUrl.startsWith(APP_URL)) return;
                // Channel ids must be ch followed by 1 to 4 digits: ch7 and ch1234 pass, while
                // ch12345 or CH7 return without launching.
                if (channelId == null || !channelId.matches("ch[0-9]{1,4}")) return;
                Intent intent = new Intent(MainActivity.this, LivePlayerActivity.class);
                intent.putExtra("channelId", channelId);
                // A null name becomes Live TV, and longer strings are cut to 100 characters, as is
                // the logo url, which defaults to empty.
                intent.putExtra("channelName",
                    channelName == null ? "Live TV" : channelName.substring(0, Math.min(100, channelName.length())));
                intent.putExtra("channelLogo",
                    logoUrl == null ? "" : logoUrl.substring(0, Math.min(100, logoUrl.length())));
                startActivity(intent);
            });
        }
    }

    // Back button walks back through the site instead of exiting the app.
    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then steps back through page history, and only then falls
        // through to the default behaviour.
        if (fullscreenView != null) {
            hideFullscreen();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // Runs on every resume, not only at launch.
        if (updater != null) updater.checkForUpdate();
        // Start the server-driven viewer fingerprint overlay.
        if (overlay == null) {
            // Built once and restarted on each resume; with a null channel source the fetcher
            // always receives a null channel id.
            overlay = new DrmOverlay(this,
                channelId -> AppDevice.overlay(this, channelId),
                null);
        }
        // stop() in onPause removed the layer and cleared running, so this start attaches a fresh
        // layer while the static fingerprint schedule carries over.
        overlay.start();
    }

    @Override
    protected void onPause() {
        // Stopped first so no overlay loop touches views while the activity is paused.
        if (overlay != null) overlay.stop();
        // Persist cookies before going to the background.
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Leaves fullscreen first so the page's callback is told before the WebView is destroyed.
        hideFullscreen();
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            // Nulled so onBackPressed, onResume, onPause and the bridge's null check skip it
            // afterwards.
            webView = null;
        }
        super.onDestroy();
    }
}
