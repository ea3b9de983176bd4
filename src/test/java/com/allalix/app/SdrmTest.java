/*
 * Runs the live player's decoding path without a device: SdrmDecoder, SdrmLicence and StreamRelay.
 * The test is its own licence server: each licence() instance sends its requests to the swappable
 * answer fetcher, counting the fetches and noting the calling thread. reply encrypts per-period
 * keys to the request's RSA public key, and frame seals bodies under the same key(period), so the
 * keys the licence returns open the frames. upstream starts a local HTTP server as the stream
 * source, relay records listener failures, and play acts as the player on the relay's loopback
 * URL. The @After method stops whichever upstream is current.
 */
package com.allalix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The live player's back end behind the licence check: the test is its own licence server. */
@RunWith(RobolectricTestRunner.class)
public class SdrmTest {
    /**
     * Counts every licence fetch; the assertions on it show when the licence fetched and when it
     * answered from what it holds.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * Relay threads add to this list, so it is guarded by its own lock.
     */
    private final List<String> failures = new ArrayList<>();
    private volatile String fetchThread;
    /**
     * Tests swap this fetcher while the prefetch thread may read it, hence volatile; by default it
     * returns keys for periods 1 and 2.
     */
    private volatile SdrmLicence.Fetcher answer = request -> reply(request, "sdrm1", "ch1", 16, 1, 2);
    private HttpServer upstream;

    @After
    public void stop() {
        if (upstream != null) upstream.stop(0);
    }

    /**
     * The key for a period is 16 bytes all equal to the period, for example period 3 gives sixteen
     * 0x03 bytes, so reply and frame agree without sharing state.
     */
    private static byte[] key(int period) {
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) period);
        return key;
    }

    /** A licence reply with the periods' keys encrypted to the request's public key and padding. */
    private static JSONObject reply(JSONObject request, String scheme, String channel, int length, int... periods)
            throws Exception {
        // "pkcs1" selects PKCS#1 v1.5 padding; any other padding value selects OAEP with SHA-1,
        // matching what the licence asked for.
        Cipher rsa = Cipher.getInstance("pkcs1".equals(request.getString("padding"))
            ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.getDecoder().decode(request.getString("publicKey")))));
        JSONArray keys = new JSONArray();
        for (int period : periods) {
            // Arrays.copyOf with length lets a test send a key of the wrong size: 15 cuts the
            // 16-byte key short, and more pads it with zero bytes.
            keys.put(new JSONObject().put("period", period)
                .put("key", Base64.getEncoder().encodeToString(rsa.doFinal(Arrays.copyOf(key(period), length)))));
        }
        // The fingerprint asks for every 5 s, shown 100 s; the licence test below finds 30 and 60
        // instead.
        return new JSONObject().put("scheme", scheme).put("channelId", channel).put("keys", keys)
            .put("fingerprint", new JSONObject().put("text", "fp").put("everySeconds", 5).put("showSeconds", 100));
    }

    private SdrmLicence licence() {
        return new SdrmLicence(RuntimeEnvironment.getApplication(), "ch1", request -> {
            fetches.incrementAndGet();
            fetchThread = Thread.currentThread().getName();
            return answer.fetch(request);
        });
    }

    /** An SDRM1 frame: the 26-byte header, then the body sealed with AES-GCM under the header as AAD. */
    private static byte[] frame(int period, String body) throws Exception {
        // Header layout as built here: "SDRM" in bytes 0 to 3, version 1 in byte 4, the period in
        // byte 9, the GCM IV in bytes 10 to 21, and the body length in bytes 22 to 25, of which
        // only the low byte is set.
        byte[] header = new byte[26];
        System.arraycopy("SDRM".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 4);
        header[4] = 1;
        header[9] = (byte) period;
        header[25] = (byte) body.length();
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(period), "AES"), new GCMParameterSpec(128, header, 10, 12));
        // The whole header is authenticated data, so changing any header byte also makes the frame
        // fail to open.
        gcm.updateAAD(header);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(header);
        frame.write(gcm.doFinal(body.getBytes(StandardCharsets.US_ASCII)));
        return frame.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) all.writeBytes(part);
        return all.toByteArray();
    }

    @Test
    public void theDecoderJoinsFramesAcrossReadsAndSkipsJunkAndFramesThatDoNotAuthenticate() throws Exception {
        byte[] damaged = frame(1, "bad");
        // Byte 30 lies past the 26-byte header in the sealed body and tag, so GCM authentication
        // fails for this frame.
        damaged[30] ^= 1;
        byte[] tooLong = Arrays.copyOf(frame(1, "x"), 26);
        // A bare header whose length field is all 0xFF bytes claims a body far beyond the stream;
        // the decoder must move past it.
        Arrays.fill(tooLong, 22, 26, (byte) 0xFF);
        // Junk with a partial magic comes first, then the bare header, a good frame, the damaged
        // one and a second good frame.
        InputStream stream = new ByteArrayInputStream(join("junkSDR".getBytes(StandardCharsets.US_ASCII), tooLong,
            frame(1, "one"), damaged, frame(1, "two"))) {
            @Override public synchronized int read(byte[] buffer, int offset, int length) {
                // Each read gives at most 7 bytes, so every header and body is split across reads.
                return super.read(buffer, offset, Math.min(length, 7));
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long[] progress = new long[1];
        SdrmDecoder decoder = new SdrmDecoder(licence());
        decoder.pump(stream, out, bytes -> progress[0] += bytes);
        assertEquals("onetwo", out.toString(StandardCharsets.US_ASCII));
        assertEquals(2, decoder.frames);
        assertEquals(1, decoder.rejected);
        // Only the damaged frame counts as rejected, and progress gets 6, the plain bytes of "one"
        // and "two".
        assertEquals(6, progress[0]);
    }

    @Test
    public void theLicenceKeepsEightPeriodsAndItsKeysThroughABadReply() throws Exception {
        assertSame(DeviceKeys.get(RuntimeEnvironment.getApplication()), DeviceKeys.get(RuntimeEnvironment.getApplication()));
        SdrmLicence licence = licence();
        // Of ten periods the licence keeps the newest eight, 3 to 10; key(2) then gives null
        // without a fetch, as the count of 4 below shows.
        answer = request -> reply(request, "sdrm1", "ch1", 16, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        licence.load();
        assertEquals(30, licence.fingerprintEverySeconds);
        assertEquals(60, licence.fingerprintShowSeconds);
        assertNull(licence.key(2));
        assertArrayEquals(key(3), licence.key(3));

        answer = request -> reply(request, "other", "ch1", 16, 11);
        // A wrong scheme, a wrong channel and a reply with one 15-byte key each fail the whole
        // load; period 11 is not taken, and key 3 survives.
        assertThrows(IOException.class, licence::load);
        answer = request -> reply(request, "sdrm1", "ch2", 16, 11);
        assertThrows(IOException.class, licence::load);
        answer = request -> {
            JSONObject reply = reply(request, "sdrm1", "ch1", 16, 11);
            reply.getJSONArray("keys").put(reply(request, "sdrm1", "ch1", 15, 12).getJSONArray("keys").get(0));
            return reply;
        };
        assertThrows(IOException.class, licence::load);
        assertArrayEquals(key(3), licence.key(3));
        assertEquals(4, fetches.get());
    }

    @Test
    public void theLicenceLoadsAPeriodOneOrTwoAheadAndPrefetchesTheNext() throws Exception {
        SdrmLicence licence = licence();
        answer = request -> reply(request, "sdrm1", "ch1", 16, 1);
        // With nothing held, period 1 is fetched; period 3 is two ahead of 1, so it is fetched
        // too.
        assertArrayEquals(key(1), licence.key(1));
        answer = request -> reply(request, "sdrm1", "ch1", 16, 3);
        assertArrayEquals(key(3), licence.key(3));
        // Period 6 is three past the newest held key, 3, so the licence gives null without
        // fetching.
        assertNull(licence.key(6));
        assertEquals(2, fetches.get());

        answer = request -> reply(request, "sdrm1", "ch1", 16, 4);
        // Prefetching after period 3 fetches period 4 on a thread of its own; the loop waits up to
        // 5 seconds for it.
        licence.prefetch(3);
        for (int wait = 0; wait < 100 && fetches.get() < 3; wait++) Thread.sleep(50);
        assertEquals("sonali-drm-prefetch", fetchThread);
        Thread.sleep(100);
        // Period 4 now comes from what the licence holds, and a second prefetch(3) fetches
        // nothing, so the count stays at 3.
        assertArrayEquals(key(4), licence.key(4));
        licence.prefetch(3);
        Thread.sleep(100);
        assertEquals(3, fetches.get());
    }

    /** Serves the body (then holds the stream open until released) or an error status at an upstream of the test's own. */
    private String upstream(int status, byte[] body, CountDownLatch release) throws IOException {
        // Port 0 lets the system choose a free port; the returned URL carries the port actually
        // bound.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        upstream.createContext("/", exchange -> {
            // A 200 is sent with length 0, so the body is chunked and stays open until release;
            // error statuses carry a fixed length.
            exchange.sendResponseHeaders(status, status == 200 ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // Ends the stream.
            }
        });
        upstream.start();
        return "http://127.0.0.1:" + upstream.getAddress().getPort() + "/live";
    }

    private StreamRelay relay(String url, SdrmLicence licence) throws IOException {
        // The relay's threads call the listener, so each failure is added under the list's lock as
        // "code message".
        return new StreamRelay(url, licence, (code, message) -> {
            synchronized (failures) {
                failures.add(code + " " + message);
            }
        });
    }

    /** Connects a player and reads until the text shows up or the relay closes the connection. */
    private static String play(Socket player, StreamRelay relay, String until) throws IOException {
        // The player sends a bare HTTP/1.0 GET to the relay's loopback port and reads byte by
        // byte, each byte taken as one char; with until null it reads until the relay closes the
        // connection.
        player.connect(new InetSocketAddress("127.0.0.1", new URL(relay.localUrl()).getPort()));
        player.getOutputStream().write("GET /live.ts HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        StringBuilder text = new StringBuilder();
        InputStream in = player.getInputStream();
        int b;
        while ((until == null || !text.toString().contains(until)) && (b = in.read()) != -1) text.append((char) b);
        return text.toString();
    }

    @Test
    public void withoutALicenceTheRelayPassesTheStreamToOnePlayerAndAfterCloseReportsNothing() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // With a null licence the relay passes the upstream bytes on unchanged.
        StreamRelay relay = relay(upstream(200, "plain ts".getBytes(StandardCharsets.US_ASCII), release), null);
        Socket player = new Socket();
        assertTrue(play(player, relay, "plain ts").matches("(?s)HTTP/1.0 200 OK\r\n.*\r\n\r\nplain ts"));
        // While the first player is connected, a second one is turned away with 503.
        assertTrue(play(new Socket(), relay, null).startsWith("HTTP/1.0 503 Service Unavailable"));
        relay.close();
        release.countDown();
        // Closing the relay ends the first player's stream, and the 200 ms pause lets the relay's
        // threads finish before the check that no failure was reported.
        assertEquals(-1, player.getInputStream().read());
        Thread.sleep(200);
        assertEquals(List.of(), failures);
    }

    @Test
    public void withALicenceTheRelayDecryptsTheFrames() throws Exception {
        StreamRelay relay = relay(upstream(200, join(frame(1, "one"), frame(2, "two")), new CountDownLatch(0)), licence());
        assertTrue(play(new Socket(), relay, null).endsWith("\r\n\r\nonetwo"));
        // The relay received less than one kilobyte, so its description reads 0 KB, with both
        // frames opened and none skipped.
        assertTrue(relay.describe(), relay.describe().contains("server HTTP 200; 0 KB received; DRM frames 2 ok, 0 skipped"));
    }

    @Test
    public void refusalsByTheServerOrTheLicenceGiveThePlayerA502AndTheListenerTheReason() throws Exception {
        StreamRelay relay = relay(upstream(403, "{\"error\": \"Not in your region\"}".getBytes(StandardCharsets.UTF_8),
            new CountDownLatch(0)), null);
        assertTrue(play(new Socket(), relay, null).startsWith("HTTP/1.0 502 Bad Gateway"));
        // The listener gets the upstream's 403 status and the text of the body's error field; the
        // player only sees 502.
        assertEquals(List.of("403 Not in your region"), failures);
        // The first upstream is stopped here because the next call replaces the field that @After
        // stops.
        upstream.stop(0);

        answer = request -> {
            // A licence refusal passes its own code and message to the listener, and the relay's
            // description ends with the refused code.
            throw new SdrmLicence.Refused(451, "No rights here");
        };
        relay = relay(upstream(200, frame(1, "one"), new CountDownLatch(0)), licence());
        assertTrue(play(new Socket(), relay, null).startsWith("HTTP/1.0 502 Bad Gateway"));
        assertEquals(List.of("403 Not in your region", "451 No rights here"), failures);
        assertTrue(relay.describe().endsWith("licence refused (451)"));
    }
}
