/*
 * Plays one live channel opened by the page's bridge. The video shows on a full-screen
 * SurfaceView under a top strip with the channel's logo and name. onResume starts a StreamRelay
 * for the channel, with the channel's SDRM licence, and an ExoPlayer reading the relay's loopback
 * URL; onPause releases both. A relay failure is shown with the server's message and the relay's
 * diagnostic text. The watermark overlay runs over the player with the channel id in its polls.
 */
package com.allalix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.InputStream;
import java.net.URL;

public final class LivePlayerActivity extends Activity implements StreamRelay.Listener {
    private SurfaceView surface;
    private TextView status;
    private String channelId;
    private SdrmLicence licence;
    private DrmOverlay overlay;
    private StreamRelay relay;
    private ExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelId = getIntent().getStringExtra("channelId");
        // Block screenshots, screen recording and recents previews, as the main screen does.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout strip = new LinearLayout(this);
        strip.setGravity(Gravity.CENTER_VERTICAL);
        strip.setBackgroundColor(0x99000000);
        strip.setPadding(dp(12), dp(8), dp(12), dp(8));
        ImageView logo = new ImageView(this);
        strip.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView name = new TextView(this);
        name.setText(getIntent().getStringExtra("channelName"));
        name.setTextColor(Color.WHITE);
        name.setTextSize(16);
        name.setPadding(dp(10), 0, 0, 0);
        strip.addView(name);
        root.addView(strip, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Hidden until the relay reports a failure.
        status = new TextView(this);
        status.setTextColor(Color.rgb(195, 204, 218));
        status.setTextSize(14);
        status.setGravity(Gravity.CENTER);
        status.setPadding(32, 24, 32, 24);
        status.setVisibility(View.GONE);
        root.addView(status, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // The logo URL may be relative to the app server; it is fetched off the main thread.
        String logoUrl = getIntent().getStringExtra("channelLogo");
        if (logoUrl != null && !logoUrl.isEmpty()) {
            new Thread(() -> {
                try (InputStream input = new URL(new URL(BuildConfig.APP_URL), logoUrl).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    runOnUiThread(() -> logo.setImageBitmap(bitmap));
                } catch (Exception ignored) {
                    // The strip keeps the name alone.
                }
            }, "sonali-logo").start();
        }

        licence = new SdrmLicence(this, channelId, request -> AppDevice.licence(this, request));
        overlay = new DrmOverlay(this, id -> AppDevice.overlay(this, id), () -> channelId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            relay = new StreamRelay(BuildConfig.APP_URL + "api/live?channel=" + channelId, licence, this);
            player = new ExoPlayer.Builder(this).build();
            player.setVideoSurfaceView(surface);
            player.setMediaItem(MediaItem.fromUri(relay.localUrl()));
            player.setPlayWhenReady(true);
            player.prepare();
        } catch (Exception failed) {
            onRelayFailed(0, failed.getMessage());
        }
        overlay.start();
    }

    @Override
    protected void onPause() {
        overlay.stop();
        if (player != null) player.release();
        if (relay != null) relay.close();
        player = null;
        relay = null;
        super.onPause();
    }

    @Override
    public void onRelayFailed(int code, String message) {
        StreamRelay failed = relay;
        runOnUiThread(() -> {
            String text = message == null || message.isEmpty() ? "The channel could not be played." : message;
            status.setText(failed == null ? text : text + "\n" + failed.describe());
            status.setVisibility(View.VISIBLE);
        });
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
