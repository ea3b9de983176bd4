/*
 * Relays one upstream channel to a local player over plain HTTP on loopback. The constructor opens
 * the listening socket and starts run, which accepts a single player connection and hands it to
 * serve on its own thread. serve reads the player's request, opens the upstream connection, loads
 * licence keys if needed, and copies or decrypts the stream to the player. Failures reach the
 * Listener through fail at most once. close shuts every socket so the blocked threads end, and the
 * closed flag then keeps their errors from being reported.
 */
package com.allalix.app;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

/**
 * Serves one channel to the player on a loopback address, fetching the
 * upstream stream and decrypting it when a licence is given.
 */
final class StreamRelay implements Closeable {

    private final String upstreamUrl;
    private final SdrmLicence licence;
    private final Listener listener;
    private final ServerSocket server;

    private volatile Socket client;
    private volatile HttpURLConnection upstream;
    private volatile SdrmDecoder decoder;
    private volatile boolean closed;
    private volatile boolean playerConnected;
    private volatile long relayed;
    private volatile int upstreamCode = -1;
    private volatile String problem = "";
    /**
     * Written only by the accept thread, so it needs no volatile; reported is guarded by fail's
     * lock.
     */
    private boolean served;
    private boolean reported;

    StreamRelay(String upstreamUrl, SdrmLicence licence, Listener listener) throws IOException {
        this.upstreamUrl = upstreamUrl;
        this.licence = licence;
        this.listener = listener;
        this.server = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
        this.server.setSoTimeout(20000);
        new Thread(this::run, "sonali-relay").start();
    }

    /** Why a connection ended, in a form that helps when looking at a problem. */
    String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(playerConnected ? "player connected" : "player did not connect");
        if (upstreamCode >= 0) {
            sb.append("; server HTTP ").append(upstreamCode);
        }
        sb.append("; ").append(relayed / 1024).append(" KB received");
        // Read once into a local because serve sets the field on another thread; the frame
        // counters are plain fields and may lag slightly.
        SdrmDecoder d = decoder;
        if (d != null) {
            sb.append("; DRM frames ").append(d.frames).append(" ok, ").append(d.rejected).append(" skipped");
        }
        if (!problem.isEmpty()) {
            sb.append("; ").append(problem);
        }
        return sb.toString();
    }

    String localUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/live.ts";
    }

    private void run() {
        while (!closed) {
            Socket connection;
            try {
                connection = server.accept();
            } catch (SocketTimeoutException timedOut) {
                if (!served) {
                    fail(0, "The player did not start.");
                }
                return;
            } catch (IOException stopped) {
                return;
            }
            if (served) {
                // One player per relay.
                reject(connection);
                continue;
            }
            served = true;
            playerConnected = true;
            client = connection;
            new Thread(() -> serve(connection), "sonali-relay-stream").start();
        }
    }

    private void serve(Socket connection) {
        HttpURLConnection origin = null;
        try {
            // Bounds the wait for the player's request headers and any later blocking read on this
            // socket.
            connection.setSoTimeout(10000);
            readRequestHeaders(connection.getInputStream());

            origin = (HttpURLConnection) new URL(upstreamUrl).openConnection();
            origin.setConnectTimeout(15000);
            origin.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx reply counts as non-200 and the player gets a
            // 502.
            origin.setInstanceFollowRedirects(false);
            upstream = origin;

            int code = origin.getResponseCode();
            upstreamCode = code;
            if (code != 200) {
                writeStatus(connection, "502 Bad Gateway");
                fail(code, errorMessage(origin));
                return;
            }

            // Keys are loaded before the 200 header is sent, so a refusal can still become a 502;
            // the load is skipped when keys are already held.
            if (licence != null && !licence.hasKeys()) {
                try {
                    licence.load();
                } catch (SdrmLicence.Refused refused) {
                    writeStatus(connection, "502 Bad Gateway");
                    problem = "licence refused (" + refused.code + ")";
                    fail(refused.code, refused.getMessage());
                    return;
                }
            }

            OutputStream toPlayer = connection.getOutputStream();
            // HTTP/1.0 with no Content-Length, so the body ends when the socket closes.
            toPlayer.write(
                    ("HTTP/1.0 200 OK\r\n"
                            + "Content-Type: video/mp2t\r\n"
                            + "Cache-Control: no-store\r\n"
                            + "Connection: close\r\n"
                            + "\r\n")
                            .getBytes(StandardCharsets.US_ASCII));

            byte[] block = new byte[65536];
            try (InputStream fromOrigin = origin.getInputStream()) {
                if (licence == null) {
                    int n;
                    while (!closed && (n = fromOrigin.read(block)) != -1) {
                        toPlayer.write(block, 0, n);
                        relayed += n;
                    }
                } else {
                    decoder = new SdrmDecoder(licence);
                    // In decrypt mode relayed counts decrypted bytes, not the bytes received from
                    // upstream.
                    decoder.pump(fromOrigin, toPlayer, bytes -> relayed += bytes);
                }
            }
            // An upstream end of stream while the relay is still open is reported, since a live
            // stream should not end.
            if (!closed) {
                fail(0, "The live stream stopped.");
            }
        } catch (SdrmLicence.Refused refused) {
            if (!closed) {
                problem = "licence refused (" + refused.code + ")";
            }
            if (!closed) {
                fail(refused.code, refused.getMessage());
            }
        } catch (Exception failed) {
            // After close() errors are expected from the sockets it shut, so they are neither
            // recorded nor reported.
            if (!closed) {
                problem = failed.getClass().getSimpleName() + ": " + failed.getMessage();
            }
            if (!closed) {
                fail(0, failed instanceof SSLException
                        ? "Secure connection failed. Check the phone's date and time."
                        : "The connection to the server was lost.");
            }
        } finally {
            if (origin != null) {
                origin.disconnect();
            }
            closeQuietly(connection);
        }
    }

    /** The server's own explanation rather than "403 Forbidden". */
    static String errorMessage(HttpURLConnection connection) {
        try (InputStream body = connection.getErrorStream()) {
            if (body == null) {
                return "";
            }
            byte[] scrap = new byte[4096];
            // Only one read is made, so a body split over several reads usually fails to parse and
            // yields an empty message.
            int n = body.read(scrap);
            if (n <= 0) {
                return "";
            }
            return new JSONObject(new String(scrap, 0, n, StandardCharsets.UTF_8)).optString("error", "");
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Reads and discards the player's request up to the blank line. */
    private static void readRequestHeaders(InputStream in) throws IOException {
        int count = 0;
        int state = 0;
        while (true) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("The player closed the connection.");
            }
            if (++count > 16_384) {
                throw new IOException("Request too large");
            }
            // state keeps the last four bytes read: the headers end on CR LF CR LF or on two bare
            // LFs, and more than 16384 bytes throws.
            state = (state << 8) | (b & 0xFF);
            if (state == 0x0D0A0D0A || (state & 0xFFFF) == 0x0A0A) {
                return;
            }
        }
    }

    private static void writeStatus(Socket connection, String status) {
        try {
            connection.getOutputStream().write(
                    ("HTTP/1.0 " + status + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        } catch (IOException ignored) {
        }
    }

    /** A second connection while one is being served gets no work at all. */
    private static void reject(Socket connection) {
        writeStatus(connection, "503 Service Unavailable");
        closeQuietly(connection);
    }

    /**
     * Synchronized together with the reported flag, so the listener hears at most one failure and
     * none after close.
     */
    private synchronized void fail(int code, String message) {
        if (reported || closed) {
            return;
        }
        reported = true;
        listener.onRelayFailed(code, message);
    }

    @Override
    public void close() {
        // closed is set first so that exceptions caused by the closes below are suppressed in
        // serve.
        closed = true;
        closeQuietly(server);
        // Closing the player socket unblocks a thread that is writing to it.
        Socket c = client;
        if (c != null) {
            closeQuietly(c);
        }
        HttpURLConnection o = upstream;
        if (o != null) {
            // Disconnecting can block, so it is done on its own thread.
            new Thread(o::disconnect, "sonali-relay-close").start();
        }
    }

    private static void closeQuietly(Closeable socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    interface Listener {
        void onRelayFailed(int code, String message);
    }
}
