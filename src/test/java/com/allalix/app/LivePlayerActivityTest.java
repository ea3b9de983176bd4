package com.allalix.app;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerActivityTest {
    /** Opens the player as the page's bridge does; gives its screen. */
    static View open(String channel) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = MainActivityTest.play(main, channel, "Sonali News", "");
        return Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get()
            .findViewById(android.R.id.content);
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
}
