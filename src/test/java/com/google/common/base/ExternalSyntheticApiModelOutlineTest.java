/*
 * Checks, under Robolectric, each static helper of Internal$$ExternalSyntheticApiModelOutline0
 * against real platform objects, one overload at a time: a MediaParser input reader, a builder
 * built for a channel id, and a media3 DefaultTimeBar's gesture exclusion rects.
 */
package com.google.common.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaParser;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalSyntheticApiModelOutlineTest {
    @Test
    public void eachHelperMakesItsPlatformCall() throws Exception {
        // The reader writes 7 at the given offset and reports one byte fewer than asked.
        MediaParser.InputReader reader = new MediaParser.InputReader() {
            public int read(byte[] buffer, int offset, int length) {
                buffer[offset] = 7;
                return length - 1;
            }
            public long getPosition() { return 0; }
            public long getLength() { return 42; }
        };
        byte[] buffer = new byte[4];
        // With offset 1 and length 3, the reader returns 3 - 1 = 2 and sets buffer[1] to 7, which
        // shows the arguments reached read unchanged.
        assertEquals(2, Internal$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 1, 3));
        assertEquals(7, buffer[1]);
        // 42 is the length the reader reports.
        assertEquals(42, Internal$$ExternalSyntheticApiModelOutline0.m(reader));
        assertSame(reader, Internal$$ExternalSyntheticApiModelOutline0.m((Object) reader));
        // The Object overload is expected to hand back the same reader and to reject a String with
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> Internal$$ExternalSyntheticApiModelOutline0.m((Object) "reader"));

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("live", Internal$$ExternalSyntheticApiModelOutline0.m(context, "live").build().getChannelId());
        assertNotNull(Internal$$ExternalSyntheticApiModelOutline0.m());
        assertNotNull(Internal$$ExternalSyntheticApiModelOutline0.m("sync"));

        DefaultTimeBar bar = new DefaultTimeBar(context);
        List<Rect> rects = List.of(new Rect(0, 0, 10, 10));
        Internal$$ExternalSyntheticApiModelOutline0.m(bar, rects);
        // The list set on the bar is expected back from getSystemGestureExclusionRects.
        assertEquals(rects, bar.getSystemGestureExclusionRects());
    }
}
