package com.allalix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start. Robolectric is the Android host here: this builds MainActivity as Android
 * would, runs the main looper in step with the real clock for -Dseconds, and prints what a person
 * would see as it changes: the page loaded, the shown texts, each dialog and each activity
 * started. -Dpress lists the dialog buttons that the person taps ("Allow" stands for granting the
 * install permission in Android's settings screen). With -Dchannel (and -Dname, -Dlogo) it then
 * calls the bridge as the page's script would and runs the live player that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    private final List<String> press = Arrays.asList(System.getProperty("press", "").split(","));
    private final Set<Dialog> dialogs = new HashSet<>();
    private final long start = System.currentTimeMillis();
    private String screen = "";

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("seconds", 30);
        ActivityController<MainActivity> main = Screen.open(MainActivity.class, null);
        print("MainActivity loaded " + shadowOf(Screen.webView(main.get())).getLastLoadedUrl());
        show(main, seconds);
        String channel = System.getProperty("channel");
        if (channel == null) return;
        Intent intent = MainActivityTest.play(main.get(), channel, System.getProperty("name"),
            System.getProperty("logo", "logo.png"));
        print("Bridge playLiveIsolated(" + channel + ") started " + (intent == null ? "nothing" : intent.toUri(0)));
        if (intent == null) return;
        main.pause().stop();
        show(Screen.open(LivePlayerActivity.class, intent), seconds);
    }

    private void show(ActivityController<?> controller, long seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            Screen.step();
            String now = String.join(" | ", Screen.texts(controller.get().getWindow().getDecorView()));
            if (!now.equals(screen)) print("Screen: " + (screen = now));
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (!dialog.isShowing() || !dialogs.add(dialog)) continue;
                ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
                print("Dialog: " + shown.getTitle() + " / " + shown.getMessage());
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button button = ((AlertDialog) dialog).getButton(which);
                    if (button != null && press.contains(button.getText().toString())) {
                        print("Tap: " + button.getText());
                        button.performClick();
                    }
                }
            }
            Intent started;
            while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
                print("Started activity: " + started.toUri(0));
                if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction()) && press.contains("Allow")) {
                    print("Android's settings: install permission allowed; back to the app");
                    shadowOf(controller.get().getPackageManager()).setCanRequestPackageInstalls(true);
                    controller.pause().resume();
                }
            }
        }
    }

    private void print(String line) {
        System.out.printf("[%5.1f s] %s%n", (System.currentTimeMillis() - start) / 1000.0, line);
    }
}
