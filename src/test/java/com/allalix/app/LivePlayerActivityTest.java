package com.allalix.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {
    /** Opens the player as the page's bridge does; gives its screen. */
    static View open(String channel) throws Exception {
        Intent intent = MainActivityTest.play(Screen.open(MainActivity.class, null).get(), channel, "Sonali News", "");
        return Screen.open(LivePlayerActivity.class, intent).get().findViewById(android.R.id.content);
    }

    /** Nothing answers at the app URL: the player reaches the relay, whose failure is shown. */
    @Test
    public void showsTheRelaysFailureWithItsDiagnosticText() throws Exception {
        View screen = open("ch1");
        Screen.await(() -> Screen.texts(screen).stream().anyMatch(text -> text.contains("player connected")));
        assertTrue(Screen.texts(screen).contains("Sonali News"));
        assertTrue(Screen.texts(screen).contains("The connection to the server was lost.\n"
            + "player connected; 0 KB received; ConnectException: Connection refused"));
    }

    /** Through the stand-in: the stream answers but the licence is refused; an unknown channel is not served. */
    @Test
    public void showsTheServersRefusalOfTheLicenceAndOfAnUnknownChannel() throws Exception {
        HttpsServer server = AppServer.start();
        try {
            View screen = open("ch1");
            Screen.await(() -> Screen.texts(screen).contains("This stand-in licence server issues no keys.\n"
                + "player connected; server HTTP 200; 0 KB received; licence refused (403)"));
            View unknown = open("ch9");
            Screen.await(() -> Screen.texts(unknown).contains("Channel ch9 is not on this server.\n"
                + "player connected; server HTTP 404; 0 KB received"));
        } finally {
            server.stop(0);
        }
    }
}
