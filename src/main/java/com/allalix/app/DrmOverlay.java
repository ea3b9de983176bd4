/*
 * Draws a server-driven watermark layer over an activity's content: a faint always-on text, a
 * brighter fingerprint shown for a few seconds at random positions on a schedule or at server-set
 * times, and a bottom ticker that scrolls server messages. start() attaches the layer and posts
 * two main-thread loops: poll fetches JSON on a background thread every minute into the shared
 * latest field, and tick runs step() every second to drive the three views from it. Schedule
 * state, shown targeted ids and message run counts are static, so they survive stop(), restart and
 * new instances in the same process.
 */
package com.allalix.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class DrmOverlay {
    /**
     * Called off the main thread from poll; a null result is ignored and an exception skips that
     * round until the next poll.
     */
    interface Fetcher { JSONObject fetch(String channelId) throws Exception; }
    /**
     * Queried on the main thread each poll; when the source itself is null the fetcher receives a
     * null channel id.
     */
    interface ChannelSource { String current(); }

    private static final long POLL_MS = 60 * 1000L;
    private static final Random RANDOM = new Random();
    /**
     * Ids of targeted fingerprints already shown; a given id is shown at most once per process,
     * even across overlay instances.
     */
    private static final Set<Integer> shownTargeted = new HashSet<>();
    /**
     * Message id to number of times it has scrolled, used to cap non-forced messages at three
     * runs.
     */
    private static final Map<Integer, Integer> messageRuns = new HashMap<>();
    /**
     * Last non-null poll result, written by the fetch thread and read on the main thread by step()
     * and applyCovert(); volatile makes the new object visible across threads.
     */
    private static volatile JSONObject latest;
    /**
     * Wall-clock time of the next scheduled fingerprint; zero until the first start(), which sets
     * it five seconds ahead.
     */
    private static long nextScheduledAt;
    /**
     * Server time minus local time from the last poll, added to local time to compare against
     * server timestamps; stays zero when the response lacks serverTime.
     */
    private static long serverOffset;

    private final Activity activity;
    private final Fetcher fetcher;
    private final ChannelSource channel;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout layer;
    private TextView covert;   // nearly-invisible watermark
    private TextView visible;  // timed on-screen fingerprint
    private TextView ticker;   // scrolling server messages
    private boolean running;
    private boolean scrolling;
    /**
     * Local time at which the shown fingerprint should hide; step() checks it as well as the
     * posted hideVisible runnable.
     */
    private long visibleUntil;

    DrmOverlay(Activity activity, Fetcher fetcher, ChannelSource channel) {
        this.activity = activity;
        this.fetcher = fetcher;
        this.channel = channel;
    }

    void start() {
        // Makes repeated start() calls harmless; without it a second pair of poll and tick loops
        // would run.
        if (running) return;
        running = true;
        attach();
        // Only the first start in a process sets this, so a resume does not reset a schedule
        // already running.
        if (nextScheduledAt == 0) nextScheduledAt = System.currentTimeMillis() + 5_000L;
        handler.post(poll);
        handler.post(tick);
    }

    void stop() {
        running = false;
        // Removing every callback also cancels the pending hideVisible and both loops; a fetch
        // thread already running can still store latest afterwards.
        handler.removeCallbacksAndMessages(null);
        if (ticker != null) ticker.animate().cancel();
        scrolling = false;
        if (layer != null && layer.getParent() instanceof ViewGroup) {
            ((ViewGroup) layer.getParent()).removeView(layer);
        }
        // Clearing layer makes step() and the still-queued place() and scroll() callbacks return
        // early.
        layer = null;
    }

    private final Runnable poll = new Runnable() {
        public void run() {
            if (!running) return;
            final String channelId = channel == null ? null : channel.current();
            // Network work runs on a fresh thread so the main looper never blocks; results come
            // back through handler.post.
            new Thread(() -> {
                try {
                    JSONObject data = fetcher.fetch(channelId);
                    if (data != null) {
                        // Example: serverTime 1,000,500 while the device reads 1,000,000 gives an
                        // offset of +500 ms.
                        serverOffset = data.optLong("serverTime", System.currentTimeMillis())
                            - System.currentTimeMillis();
                        latest = data;
                        handler.post(DrmOverlay.this::applyCovert);
                    }
                } catch (Exception ignored) {}
            }, "sonali-drm-overlay").start();
            // Reschedules itself whether or not the fetch succeeds, so polling continues every
            // minute until stop().
            handler.postDelayed(this, POLL_MS);
        }
    };

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!running) return;
            // Errors in one step are swallowed so a malformed response cannot end the one-second
            // loop.
            try { step(); } catch (Exception ignored) {}
            handler.postDelayed(this, 1_000L);
        }
    };

    private final Runnable hideVisible = () -> {
        if (visible != null) visible.setVisibility(View.GONE);
    };

    /**
     * Builds one non-clickable, non-focusable full-size frame on top of android.R.id.content so
     * touches pass to the views beneath; views are added covert, visible, ticker, so the ticker
     * draws last.
     */
    private void attach() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        layer = new FrameLayout(activity);
        layer.setClickable(false);
        layer.setFocusable(false);
        layer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        covert = text(9);
        // White at alpha 0x0B, about 4% opacity.
        covert.setTextColor(0x0BFFFFFF);
        covert.setVisibility(View.GONE);
        layer.addView(covert, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        visible = text(12);
        visible.setPadding(dp(5), dp(2), dp(5), dp(2));
        visible.setShadowLayer(dp(2), 0, dp(1), 0x99000000);
        visible.setVisibility(View.GONE);
        layer.addView(visible, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));

        ticker = text(18);
        ticker.setSingleLine(true);
        ticker.setEllipsize(null);
        ticker.setHorizontallyScrolling(true);
        ticker.setTextColor(Color.WHITE);
        ticker.setBackgroundColor(0xCC000000);
        ticker.setPadding(dp(12), dp(6), dp(12), dp(6));
        ticker.setVisibility(View.GONE);
        FrameLayout.LayoutParams tlp = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        tlp.bottomMargin = dp(24);
        layer.addView(ticker, tlp);

        root.addView(layer, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Shows the faint text immediately if an earlier poll already filled latest.
        applyCovert();
    }

    private TextView text(int sizeSp) {
        TextView tv = new TextView(activity);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        tv.setClickable(false);
        tv.setFocusable(false);
        return tv;
    }

    /**
     * Converts dp to pixels; at density 2.75, dp(24) is 66 pixels.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private void step() {
        JSONObject data = latest;
        // Nothing is drawn until the first poll returns data, and nothing after stop() clears
        // layer.
        if (data == null || layer == null) return;
        long now = System.currentTimeMillis();
        JSONObject fp = data.optJSONObject("fingerprint");

        if (visible.getVisibility() == View.VISIBLE && now >= visibleUntil) {
            visible.setVisibility(View.GONE);
        }
        // Both scheduled and targeted fingerprints require non-empty text in the main fingerprint
        // object, whose text and style they share.
        if (fp != null && !fp.optString("text").isEmpty()) {
            if (now >= nextScheduledAt) {
                // The interval is at least 30 seconds: everySeconds 10 becomes 30, and a missing
                // value gives 600.
                int every = Math.max(30, fp.optInt("everySeconds", 600));
                nextScheduledAt = now + every * 1000L;
                showVisible(fp, fp.optInt("showSeconds", 8));
            }
            JSONArray targeted = data.optJSONArray("fingerprints");
            // Targeted start times are compared against server time, not device time.
            long masterNow = now + serverOffset;
            for (int i = 0; targeted != null && i < targeted.length(); i++) {
                JSONObject t = targeted.optJSONObject(i);
                if (t == null || shownTargeted.contains(t.optInt("id"))) continue;
                long start = parseTime(t.optString("startAt"));
                // A start of 0 means missing or unparseable and is skipped; the id is recorded
                // before showing so it fires once.
                if (start > 0 && start <= masterNow) {
                    shownTargeted.add(t.optInt("id"));
                    showVisible(fp, t.optInt("showSeconds", 10));
                }
            }
        }

        // A new message starts only after the previous scroll's end action has cleared scrolling.
        if (!scrolling) nextMessage(data, now + serverOffset);
    }

    private void showVisible(JSONObject fp, int seconds) {
        // Size is clamped to 8 to 24 sp, so 40 becomes 24.
        visible.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            Math.max(8, Math.min(24, fp.optInt("size", 12))));
        visible.setText(fp.optString("text"));
        visible.setTextColor(colour(fp.optString("color", "random"), true));
        String bg = fp.optString("background", "none");
        visible.setBackgroundColor("none".equals(bg) ? 0 : colour(bg, false));
        // Opacity percent is clamped to 20 to 100; the default 60 gives alpha 0.6, and 5 gives
        // 0.2.
        visible.setAlpha(Math.max(20, Math.min(100, fp.optInt("opacity", 60))) / 100f);
        visible.setVisibility(View.VISIBLE);
        // Duration is clamped to 2 to 120 seconds, so 0 shows for 2 seconds.
        long millis = Math.max(2, Math.min(120, seconds)) * 1000L;
        visibleUntil = System.currentTimeMillis() + millis;
        // Drops any earlier hide so a new showing is not cut short by the previous timer.
        handler.removeCallbacks(hideVisible);
        handler.postDelayed(hideVisible, millis);
        place(visible);
    }

    private void applyCovert() {
        JSONObject data = latest;
        if (covert == null || data == null) return;
        JSONObject fp = data.optJSONObject("fingerprint");
        // covert defaults to true, so the faint text is on whenever the fingerprint has text
        // unless the server sets covert false.
        boolean on = fp != null && fp.optBoolean("covert", true) && !fp.optString("text").isEmpty();
        covert.setText(on ? fp.optString("text") : "");
        covert.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) place(covert);
    }

    private void place(View view) {
        // Posted so the view has been measured with its new text before its size is read.
        view.post(() -> {
            if (layer == null) return;
            // Random offset keeps the view fully inside the layer and 60 dp clear of the bottom;
            // with layer width 1080 and view width 200, x ranges 0 to 879.
            int x = Math.max(0, layer.getWidth() - view.getWidth());
            int y = Math.max(0, layer.getHeight() - view.getHeight() - dp(60));
            // nextInt needs a positive bound, hence the zero check when the view fills the space.
            view.setTranslationX(x == 0 ? 0 : RANDOM.nextInt(x));
            view.setTranslationY(y == 0 ? 0 : RANDOM.nextInt(y));
        });
    }

    private static int colour(String value, boolean foreground) {
        // Only #RRGGBB is accepted; anything else, including the default random, yields a random
        // colour.
        if (value != null && value.matches("#[0-9A-Fa-f]{6}")) return Color.parseColor(value);
        float hue = RANDOM.nextInt(360);
        // Foreground is opaque, pale and full brightness; background is alpha 150, saturated and
        // dark, so random text stays readable on a random background.
        float sat = foreground ? (0.10f + RANDOM.nextFloat() * 0.25f) : (0.6f + RANDOM.nextFloat() * 0.4f);
        float val = foreground ? 1f : (0.15f + RANDOM.nextFloat() * 0.25f);
        return Color.HSVToColor(foreground ? 255 : 150, new float[] { hue, sat, val });
    }

    /**
     * Picks the first message that has not ended and is under its run limit, counts the run and
     * scrolls it; with none left, the ticker is hidden.
     */
    private void nextMessage(JSONObject data, long masterNow) {
        JSONArray messages = data.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject msg = messages.optJSONObject(i);
            if (msg == null) continue;
            int id = msg.optInt("id");
            long end = parseTime(msg.optString("endAt"));
            // A missing or unparseable endAt parses to 0, so that message never expires.
            if ((end > 0 && end <= masterNow)) continue;
            // Forced messages skip the three-run cap but still add to the count.
            if (!msg.optBoolean("forced") && messageRuns.getOrDefault(id, 0) >= 3) continue;
            messageRuns.put(id, messageRuns.getOrDefault(id, 0) + 1);
            scroll(msg.optString("text"));
            return;
        }
        ticker.setVisibility(View.GONE);
    }

    private void scroll(String text) {
        // Empty text returns without setting scrolling, so step() tries the list again next
        // second, and that message has already used one run.
        if (TextUtils.isEmpty(text) || layer == null) return;
        scrolling = true;
        ticker.setText(text);
        ticker.setVisibility(View.VISIBLE);
        // Posted so the ticker width reflects the new text.
        ticker.post(() -> {
            if (layer == null) return;
            float from = layer.getWidth();
            float to = -ticker.getWidth();
            // Travel runs from the right edge to fully off the left, about 12 ms per dp; layer
            // 1080 px, ticker 600 px, density 2 gives 1680 / 2 x 12 = 10080 ms, never below 4000.
            long duration = (long) ((from - to)
                / Math.max(1f, activity.getResources().getDisplayMetrics().density) * 12f);
            ticker.setTranslationX(from);
            ticker.animate().translationX(to).setDuration(Math.max(4000, duration))
                .setInterpolator(new LinearInterpolator())
                .withEndAction(() -> { scrolling = false; if (ticker != null) ticker.setVisibility(View.GONE); })
                .start();
        });
    }

    private static long parseTime(String value) {
        // Only the first 19 characters, yyyy-MM-dd'T'HH:mm:ss, are read as UTC, so fractional
        // seconds or a zone suffix are dropped; shorter or unparseable input returns 0.
        if (value == null || value.length() < 19) return 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(value.substring(0, 19)).getTime();
        } catch (Exception exception) {
            return 0;
        }
    }
}
