/*
 * Static forwarding helpers, each making one Android platform call: reading from a media input
 * reader, building a notification for a channel id, or creating surface transactions and sync
 * groups. Every method is named m, so a caller picks one only by its argument types.
 */
package com.google.common.base;

import android.app.Notification;
import android.content.Context;
import android.media.MediaParser.InputReader;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.util.List;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static int m(InputReader inputReader, byte[] buffer, int offset, int length) throws IOException {
        return inputReader.read(buffer, offset, length);
    }

    public static long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    public static Notification.Builder m(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    /**
     * Casts without a check, so an argument that is not an InputReader throws ClassCastException
     * here.
     */
    public static InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * Passes the list unchanged to the time bar as its system gesture exclusion rectangles.
     */
    public static void m(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }
}
