/*
 * Builds a stable per-device identifier and fetches a JSON overlay description for a channel from
 * the app server, and posts DRM licence requests to it. Both requests send that identifier in a
 * header and forward any WebView cookies stored for the app URL. For the overlay a non-200 status
 * gives null; a refused licence throws SdrmLicence.Refused with the server's message. Network and
 * JSON errors reach the caller as exceptions.
 */
package com.allalix.app;

import android.content.Context;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class AppDevice {
    private AppDevice() {}

    /**
     * For example, a secure ID of "abc123" becomes "PH-ABC123". A missing or empty ID gives
     * "PH-UNKNOWN", so every such device shares that value. Locale.ROOT keeps the uppercasing
     * independent of the device language.
     */
    static String id(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) id = "unknown";
        return ("PH-" + id).toUpperCase(Locale.ROOT);
    }

    static JSONObject overlay(Context context, String channelId) throws Exception {
        // A null channel leaves out the query entirely; otherwise the id is appended as given.
        String query = channelId == null ? "" : "?channel=" + channelId;
        HttpURLConnection connection = open(context, "api/drm/overlay" + query);
        try {
            // The early return still runs the finally block, so the connection is always
            // disconnected.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            return body(connection);
        } finally {
            connection.disconnect();
        }
    }

    /** Posts the licence request as JSON; the reply is read as the overlay's is. */
    static JSONObject licence(Context context, JSONObject request) throws Exception {
        HttpURLConnection connection = open(context, "api/drm/licence");
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = connection.getOutputStream()) {
                output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new SdrmLicence.Refused(status, StreamRelay.errorMessage(connection));
            }
            return body(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(Context context, String path) throws Exception {
        URL url = new URL(BuildConfig.APP_URL + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        connection.setUseCaches(false);
        connection.setRequestProperty("X-Device-Id", id(context));
        String cookie = CookieManager.getInstance().getCookie(BuildConfig.APP_URL);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        return connection;
    }

    private static JSONObject body(HttpURLConnection connection) throws Exception {
        // Lines are joined without separators. The length check runs before each append, so
        // reading stops once 65536 characters have built up, and the last line can push the
        // total past that.
        StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null && body.length() < 65536) body.append(line);
        }
        return new JSONObject(body.toString());
    }
}
