package com.allalix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpsServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class DrmOverlayTest {
    /** Through the stand-in: the covert text carries the device id, and a settings message scrolls. */
    @Test
    public void theMainScreenShowsTheDeviceIdAndTheTickerMessage() throws Exception {
        HttpsServer server = AppServer.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "abc123");
            View screen = Screen.open(MainActivity.class, null).get().findViewById(android.R.id.content);
            // Message 1 runs three times in a process, then the forced message 2 takes its place.
            Screen.await(() -> Screen.texts(screen).contains("PH-ABC123")
                && Screen.texts(screen).stream().anyMatch(text -> text.equals("Welcome to Sonali+ on the stand-in server.")
                    || text.equals("Scheduled maintenance tonight at 02:00 UTC.")));
        } finally {
            server.stop(0);
        }
    }

    /**
     * everySeconds 10 is taken as 30; an ended message is skipped, one with an unparseable endAt
     * never ends and runs three times, and a forced one goes on past the cap.
     */
    @Test
    public void theScheduleAndTheMessagesFollowTheirRules() throws Exception {
        JSONObject data = new JSONObject("{fingerprint: {text: 'T', everySeconds: 10}, messages: ["
            + "{id: 91, text: 'Ended', endAt: '2020-01-01T00:00:00'}, {id: 92, text: 'Capped', endAt: 'never'},"
            + " {id: 93, text: 'Forced', forced: true}]}");
        Activity activity = Screen.open(Activity.class, null).get();
        new DrmOverlay(activity, channel -> data, null).start();
        View ticker = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        Screen.await(() -> Screen.texts(ticker).equals(List.of("Capped")));

        // The schedule is static and follows the real clock: make the next fingerprint due now.
        Field next = DrmOverlay.class.getDeclaredField("nextScheduledAt");
        next.setAccessible(true);
        next.setLong(null, 1);
        List<String> scrolls = new ArrayList<>();
        float x = Float.NEGATIVE_INFINITY;
        for (int tenth = 0; tenth < 650; tenth++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (ticker.getTranslationX() > x + 1) scrolls.add(Screen.texts(ticker).get(0));
            x = ticker.getTranslationX();
        }
        assertEquals(30, (next.getLong(null) - System.currentTimeMillis()) / 1000, 2);
        assertEquals(List.of("Capped", "Capped", "Capped", "Forced", "Forced", "Forced", "Forced"), scrolls.stream().limit(7).toList());
    }
}
