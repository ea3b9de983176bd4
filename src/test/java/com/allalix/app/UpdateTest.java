/*
 * Drives MainActivity's update flow against a local HTTPS AppServer that each test starts fresh
 * and stops afterwards, swapping single handlers to serve altered APKs or feeds. Each test opens
 * the activity, waits for alert dialogs by title and sometimes taps their positive button. It then
 * checks which intent the activity started: the unknown-sources settings screen, the package
 * installer, or none. The feed helper fetches the server's own latest.json, so tests can derive
 * broken or mirrored variants from a valid one.
 */
package com.allalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import stubs.AppServer;

/** Updating through the stand-in server, which offers this app as 1.34. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Must equal the path of BuildConfig.APP_URL, since AppServer roots its contexts there;
     * otherwise serve would add new contexts instead of replacing the server's handlers.
     */
    private static final String BASE = "/sonali-plus/";
    private HttpsServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // A new server per test, so handlers replaced by serve never carry over to the next test.
        server = AppServer.start();
    }

    @After
    public void stop() {
        // No grace period, so the port of the app URL is free when the next test starts its
        // server.
        server.stop(0);
    }

    private MainActivity open() {
        // The permission is static in Robolectric's package manager; each test starts without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Kept so tests can drive the lifecycle with pause and resume.
        controller = Screen.open(MainActivity.class, null);
        return controller.get();
    }

    /** Waits for the dialog with this title; taps its positive button when given. */
    private static AlertDialog dialog(String title, boolean tap) throws Exception {
        // Matches on title rather than mere presence, because an earlier dialog stays the latest
        // one until the next appears.
        Screen.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
            && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (tap) dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.step();
        return dialog;
    }

    private void serve(String path, byte[] body) {
        // Contexts match by longest prefix, so serving BASE + "updates/" replaces only the APK
        // download while latest.json keeps its own context.
        AppServer.serve(server, path, exchange -> AppServer.send(exchange, 200, "application/octet-stream", body));
    }

    /**
     * Reads the valid feed from the running server, to be altered field by field.
     */
    private static JSONObject feed() throws Exception {
        return new JSONObject(new String(new URL(BuildConfig.APP_URL + "updates/latest.json").openStream()
            .readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void theUpdateGoesFromTheOfferToAndroidsInstallerOnceInstallsAreAllowed() throws Exception {
        MainActivity activity = open();
        // With installs not yet allowed, tapping the offer leads to the permission dialog, whose
        // button opens the settings screen.
        dialog("Sonali+ 1.34 is available", true);
        dialog("Allow Sonali+ to install this update", true);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        // Resuming while still unpermitted must start nothing, neither the installer nor the
        // settings screen again.
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, the next resume hands the downloaded file to the installer
        // through a content URI.
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.allalix.app.updates/updates/update.apk", install.getDataString());
    }

    @Test
    public void aTamperedDownloadEndsInUpdateFailed() throws Exception {
        byte[] apk = Files.readAllBytes(Path.of("target/update.apk"));
        // Flipping one bit of the middle byte keeps the size but changes the SHA-256, and the feed
        // is still computed from the untouched file on disk.
        apk[apk.length / 2] ^= 1;
        serve(BASE + "updates/", apk);
        open();
        dialog("Sonali+ 1.34 is available", true);
        dialog("Update failed", false);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aFeedThatBreaksARuleOffersNothing() throws Exception {
        JSONObject good = feed();
        // Each pair overrides one feed field: a version code of 33, a bad hash, an APK outside
        // updates/, a path escaping it with "..", an absolute URL on another host, zero bytes, and
        // 251 MiB (263,192,576 bytes).
        String[][] broken = {{"versionCode", "33"}, {"sha256", "00"}, {"apk", "downloads/a.apk"},
            {"apk", "updates/../a.apk"}, {"apk", "http://example.com/sonali-plus/updates/a.apk"},
            {"bytes", "0"}, {"bytes", String.valueOf(251L * 1024 * 1024)}};
        for (String[] rule : broken) {
            serve(BASE + "updates/latest.json", new JSONObject(good.toString()).put(rule[0], rule[1]).toString().getBytes());
            open();
            // A rejected feed shows nothing to wait for, so the test waits for the named check
            // thread to end.
            Screen.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("sonali-update-check")));
            Screen.step();
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            // The message names the field, so a failure shows which rule slipped through.
            assertTrue(rule[0] + " " + rule[1], shown == null || !shown.isShowing());
        }
        // Serving the unaltered feed again proves that the earlier silence came from the broken
        // fields and not from a dead server.
        serve(BASE + "updates/latest.json", good.toString().getBytes());
        open();
        dialog("Sonali+ 1.34 is available", false);
    }

    @Test
    public void aMirrorMatchingThePatternIsTheOneDownloaded() throws Exception {
        AtomicInteger origin = new AtomicInteger();
        AtomicInteger mirror = new AtomicInteger();
        byte[] apk = Files.readAllBytes(Path.of("target/update.apk"));
        // The mirror URL is the app URL with its base path replaced by /assets/updates/m.apk, so
        // it keeps the same host and port.
        String feed = feed().put("cdnApk", BuildConfig.APP_URL.replace(BASE, "/assets/updates/m.apk")).toString();
        serve(BASE + "updates/latest.json", feed.getBytes());
        AppServer.serve(server, BASE + "updates/", exchange -> {
            origin.incrementAndGet();
            AppServer.send(exchange, 200, "x", apk);
        });
        AppServer.serve(server, "/assets/updates/", exchange -> {
            mirror.incrementAndGet();
            AppServer.send(exchange, 200, "x", apk);
        });
        open();
        dialog("Sonali+ 1.34 is available", true);
        // The tampered-download test fails before this dialog appears, so by now the APK has been
        // fetched and the counts are final.
        dialog("Allow Sonali+ to install this update", false);
        // Exactly one request reached the mirror, and the origin's updates/ path got none.
        assertEquals(1, mirror.get());
        assertEquals(0, origin.get());
    }
}
