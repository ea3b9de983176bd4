/*
 * Stand-in for the app server at BuildConfig.APP_URL, which can't be had here. A small HTTPS
 * server on 127.0.0.1, at the port and path of the app URL, serving:
 *  - the site: a page listing the channels below, each opening the live player through the
 *    SonaliNative bridge, and showing the bridge's device id;
 *  - api/drm/overlay: the watermark JSON, its fingerprint text made from X-Device-Id and the
 *    channel, everything else from the settings file stubs/overlay.json, read on each request;
 *  - updates/latest.json and updates/*.apk: the feed computed from target/update.apk (this app as
 *    version 1.34, built by the Maven build), and that file;
 *  - api/drm/licence: a licence server's stand-in, which always refuses (403);
 *  - api/live?channel=: an endless MPEG-TS stream of null packets for a listed channel, else 404;
 *  - logo.png: one placeholder logo for every channel.
 * TLS uses target/stub.p12, the certificate for 127.0.0.1 that the build makes. Run it from the
 * project's root: see README.md.
 */
package stubs;

import com.allalix.app.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class AppServer {
    /** Channel id and name. */
    private static final String[][] CHANNELS = {{"ch1", "Sonali News"}, {"ch2", "Sonali Sports"}};
    /** The password that pom.xml gives keytool. */
    private static final char[] PASSWORD = "sonali-stub".toCharArray();
    private static final Path APK = Path.of("target/update.apk");

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in app server at " + BuildConfig.APP_URL);
    }

    /** Starts the server; the base path of the app URL is the root of each context. */
    public static HttpsServer start() throws Exception {
        URL app = new URL(BuildConfig.APP_URL);
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/stub.p12")) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", app.getPort()), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String base = app.getPath();
        serve(server, base, AppServer::page);
        serve(server, base + "logo.png", exchange ->
            send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/logo.png"))));
        serve(server, base + "api/drm/overlay", AppServer::overlay);
        serve(server, base + "api/drm/licence", exchange ->
            error(exchange, 403, "This stand-in licence server issues no keys."));
        serve(server, base + "api/live", AppServer::live);
        serve(server, base + "updates/latest.json", AppServer::feed);
        serve(server, base + "updates/", exchange ->
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(APK)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Replaces the handler at a path; org.json's checked errors end the exchange. */
    public static void serve(HttpsServer server, String path, Handler handler) {
        try {
            server.removeContext(path);
        } catch (IllegalArgumentException none) {
            // Not served yet.
        }
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception failed) {
                throw new IOException(failed);
            }
        });
    }

    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static void page(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<!doctype html><meta charset=utf-8><title>Sonali+</title>"
            + "<body style='background:#090d16;color:#c3ccda'><h1>Sonali+</h1><p id=device></p><ul>");
        for (String[] channel : CHANNELS) {
            html.append("<li><a href=# onclick=\"SonaliNative.playLiveIsolated('").append(channel[0])
                .append("','").append(channel[1]).append("','logo.png');return false\">")
                .append(channel[1]).append("</a>");
        }
        html.append("</ul><script>document.getElementById('device').textContent="
            + "'Device ' + SonaliNative.deviceId()</script>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void overlay(HttpExchange exchange) throws Exception {
        JSONObject overlay = new JSONObject(Files.readString(Path.of("stubs/overlay.json")));
        String channel = query(exchange, "channel");
        String device = exchange.getRequestHeaders().getFirst("X-Device-Id");
        overlay.getJSONObject("fingerprint").put("text", device + (channel == null ? "" : " " + channel));
        overlay.put("serverTime", System.currentTimeMillis());
        send(exchange, 200, "application/json", overlay.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void feed(HttpExchange exchange) throws Exception {
        byte[] apk = Files.readAllBytes(APK);
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", APK.toString()).start();
        Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'")
            .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (!version.find()) throw new IOException("No version in " + APK);
        JSONObject feed = new JSONObject()
            .put("versionCode", Integer.parseInt(version.group(1)))
            .put("versionName", version.group(2))
            .put("bytes", apk.length)
            .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk)))
            .put("apk", "updates/sonali-" + version.group(2) + ".apk");
        send(exchange, 200, "application/json", feed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void live(HttpExchange exchange) throws Exception {
        String channel = query(exchange, "channel");
        boolean known = false;
        for (String[] listed : CHANNELS) known |= listed[0].equals(channel);
        if (!known) {
            error(exchange, 404, "Channel " + channel + " is not on this server.");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, 0);
        // Null packets (PID 0x1FFF) with a running continuity counter, until the client leaves.
        byte[] packet = new byte[188];
        Arrays.fill(packet, (byte) 0xFF);
        packet[0] = 0x47;
        packet[1] = 0x1F;
        try (OutputStream body = exchange.getResponseBody()) {
            for (int count = 0; ; count++) {
                packet[3] = (byte) (0x10 | (count & 0x0F));
                body.write(packet);
                if (count % 64 == 63) {
                    body.flush();
                    Thread.sleep(20);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // The player or the relay closed the connection.
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static void error(HttpExchange exchange, int status, String why) throws Exception {
        send(exchange, status, "application/json",
            new JSONObject().put("error", why).toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
