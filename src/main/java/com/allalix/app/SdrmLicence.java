/*
 * Keeps a small set of per-period AES keys for one channel. load sends the channel and device
 * public key through the Fetcher and checks the reply. It then decrypts each key with DeviceKeys
 * and merges them under the object's lock, trimming to the newest eight periods, and takes the
 * server's fingerprint settings. key answers lookups and loads on demand. prefetch runs load on a
 * background thread, so the next period is usually held before the decoder asks for it.
 */
package com.allalix.app;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Obtains per-period AES keys for the SDRM1 protected channels and answers
 * the decryptor's "give me the key for period N" question.
 *
 * <p>The keys arrive encrypted to this device's public key (see
 * {@link DeviceKeys}) and are only kept in memory for {@link SdrmDecoder}.
 */
final class SdrmLicence {

    /** Most keys held at once. */
    private static final int MAX_KEYS = 8;

    private final Context context;
    private final String channelId;
    private final Fetcher fetcher;

    /** Period -> 16-byte AES-GCM key. */
    private final TreeMap<Integer, byte[]> keys = new TreeMap<>();

    /** Latest fingerprint configuration from the server. */
    volatile String fingerprintText = "";
    volatile int fingerprintEverySeconds = 600;
    volatile int fingerprintShowSeconds = 8;

    private volatile boolean prefetching;

    SdrmLicence(Context context, String channelId, Fetcher fetcher) {
        this.context = context.getApplicationContext();
        this.channelId = channelId;
        this.fetcher = fetcher;
    }

    void load() throws Exception {
        DeviceKeys device = DeviceKeys.get(context);
        JSONObject request = new JSONObject()
                .put("channelId", channelId)
                .put("publicKey", Base64.encodeToString(device.publicKey.getEncoded(), Base64.NO_WRAP))
                .put("padding", device.padding)
                .put("appVersion", "1.32")
                .put("model", (Build.MANUFACTURER + " " + Build.MODEL).trim());

        JSONObject response = fetcher.fetch(request);
        // A reply for another scheme or channel is refused before any key is touched.
        if (!"sdrm1".equals(response.optString("scheme")) || !channelId.equals(response.optString("channelId"))) {
            throw new IOException("The server sent an unexpected licence.");
        }

        JSONArray list = response.getJSONArray("keys");
        TreeMap<Integer, byte[]> fresh = new TreeMap<>();
        // Every key is decrypted and checked into a separate map first, so one bad entry throws
        // and leaves the held keys unchanged.
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            byte[] key = device.decrypt(Base64.decode(entry.getString("key"), Base64.DEFAULT));
            if (key.length != 16) {
                throw new IOException("The server sent an invalid key.");
            }
            fresh.put(entry.getInt("period"), key);
        }

        synchronized (this) {
            keys.putAll(fresh);
            // Drop the oldest periods beyond the limit.
            while (keys.size() > MAX_KEYS) {
                keys.remove(keys.firstKey());
            }
        }

        JSONObject fingerprint = response.optJSONObject("fingerprint");
        if (fingerprint != null) {
            fingerprintText = fingerprint.optString("text", "");
            // The values are clamped: the fingerprint is shown at most every 30 seconds and stays
            // for 2 to 60 seconds.
            fingerprintEverySeconds = Math.max(30, fingerprint.optInt("everySeconds", 600));
            fingerprintShowSeconds = Math.max(2, Math.min(60, fingerprint.optInt("showSeconds", 8)));
        }
    }

    /** The key for a period, fetching from the server when it is not held yet. */
    byte[] key(int period) throws Exception {
        synchronized (this) {
            byte[] held = keys.get(period);
            if (held != null) {
                return held;
            }
            // Only a period just ahead of the newest held key is worth asking
            // for; older or far-ahead periods get no key.
            if (!keys.isEmpty() && (period <= keys.lastKey() || period > keys.lastKey() + 2)) {
                return null;
            }
        }
        // The network call runs outside the lock, so lookups and prefetch are not blocked by it;
        // the second lookup returns null if the server still did not send the period.
        load();
        synchronized (this) {
            return keys.get(period);
        }
    }

    synchronized boolean hasKeys() {
        return !keys.isEmpty();
    }

    /** Asks for the next keys ahead of time in the background. */
    void prefetch(int currentPeriod) {
        synchronized (this) {
            // The flag is checked and set under the lock, so only one prefetch thread runs at a
            // time; it is cleared in finally even when load fails.
            if (prefetching || keys.containsKey(currentPeriod + 1)) {
                return;
            }
            prefetching = true;
        }
        new Thread(() -> {
            try {
                load();
            } catch (Exception ignored) {
                // The decryptor will reach for them again on demand.
            } finally {
                prefetching = false;
            }
        }, "sonali-drm-prefetch").start();
    }

    /** Raised when the server refuses to issue a key. */
    static final class Refused extends IOException {
        /**
         * Status code that StreamRelay passes to its listener and puts in its diagnostic text.
         */
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    interface Fetcher {
        JSONObject fetch(JSONObject request) throws Exception;
    }
}
