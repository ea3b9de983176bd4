/*
 * Polls a JSON update feed on the app server at most once an hour and offers a newer version in a
 * dialog. If accepted, it downloads the APK on a background thread, checks its size, SHA-256,
 * package name and version code, then opens Android's installer. The path is checkForUpdate,
 * readUpdate, offer, download, downloadVerified, requestInstall, install. Background threads hand
 * their results back through runOnUiThread, where the busy flags are cleared. When install
 * permission is missing, the verified file waits in pendingInstall and the next checkForUpdate
 * call resumes the install.
 */
package com.allalix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * One hour: 60 * 60 * 1000 = 3,600,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 60L * 60L * 1000L;
    /**
     * 250 MiB = 262,144,000 bytes; feeds advertising more are rejected.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;

    private final MainActivity activity;
    /**
     * True while a feed request is in flight; it stops overlapping checks.
     */
    private boolean checking;
    private boolean downloading;
    /**
     * Set only after a successful feed read, so a failed check can be retried on the very next
     * call.
     */
    private long lastCheck;
    /**
     * A verified APK that is waiting for the user to grant install permission.
     */
    private File pendingInstall;

    AppUpdater(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * While an install is pending, no feed check runs at all. With lastCheck at 0, the first call
     * always passes the interval test.
     */
    void checkForUpdate() {
        if (pendingInstall != null) {
            // Before API 26 there is no per-app install permission, so the parked file installs at
            // once. If permission is still missing, the file stays parked.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls()) {
                File ready = pendingInstall;
                pendingInstall = null;
                install(ready);
            }
            return;
        }

        long now = System.currentTimeMillis();
        if (checking || downloading || now - lastCheck < CHECK_INTERVAL_MS) return;
        checking = true;

        new Thread(() -> {
            Update update = null;
            try {
                update = readUpdate();
            } catch (Exception ignored) {
                // Network or feed errors stay silent.
            }

            Update found = update;
            activity.runOnUiThread(() -> {
                checking = false;
                // A null result means the check failed. lastCheck is left unchanged, so the hourly
                // wait does not start.
                if (activity.isFinishing() || activity.isDestroyed() || found == null) return;
                lastCheck = System.currentTimeMillis();
                // Only a strictly higher version code is offered; an equal or lower one is ignored
                // silently.
                if (found.versionCode > BuildConfig.VERSION_CODE) offer(found);
            });
        }, "sonali-update-check").start();
    }

    /**
     * Any failure throws, and checkForUpdate treats a throw the same as no update.
     */
    private Update readUpdate() throws Exception {
        URL url = new URL(BuildConfig.APP_URL + "updates/latest.json");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(7000);
        connection.setReadTimeout(7000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Update feed unavailable");
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The limit is checked before writing, so the buffered body never goes over
                    // 16384 bytes.
                    if (output.size() + read > 16384) throw new IllegalStateException("Update feed too large");
                    output.write(chunk, 0, read);
                }
            }

            JSONObject feed = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            int versionCode = feed.getInt("versionCode");
            long bytes = feed.getLong("bytes");
            String sha256 = feed.getString("sha256");
            String apk = feed.getString("apk");
            String versionName = feed.getString("versionName");
            // The apk value must be a single file name under "updates/" ending in ".apk", which
            // also rules out "../" path segments.
            if (versionCode < 1 || bytes < 1 || bytes > MAX_APK_BYTES
                || !sha256.matches("[a-fA-F0-9]{64}") || !apk.matches("updates/[a-zA-Z0-9._-]+\\.apk")
                || versionName.length() > 30) {
                throw new IllegalStateException("Invalid update feed");
            }

            // The relative path is resolved against APP_URL. For example, "updates/a.apk" becomes
            // APP_URL plus "updates/a.apk". The next check then requires https, the same host and
            // a path under the base path plus "updates/".
            URL apkUrl = new URL(new URL(BuildConfig.APP_URL), apk);
            URL expectedOrigin = new URL(BuildConfig.APP_URL);
            if (!"https".equals(apkUrl.getProtocol()) || !expectedOrigin.getHost().equals(apkUrl.getHost())
                || !apkUrl.getPath().startsWith(expectedOrigin.getPath() + "updates/")) {
                throw new IllegalStateException("Invalid update URL");
            }

            // An optional mirror is used only when it matches the strict https
            // "/assets/updates/<name>.apk" pattern; otherwise the origin URL is kept. The
            // advertised size and hash apply to either source.
            String mirror = feed.optString("cdnApk", "");
            URL downloadUrl = mirror.matches("https://[A-Za-z0-9.:\\[\\]-]+/assets/updates/[a-zA-Z0-9._-]+\\.apk")
                ? new URL(mirror) : apkUrl;
            // The hash is lowercased because hex() always produces lowercase digits.
            return new Update(versionCode, versionName, bytes, sha256.toLowerCase(), downloadUrl);
        } finally {
            connection.disconnect();
        }
    }

    private void offer(Update update) {
        new AlertDialog.Builder(activity)
            .setTitle("Sonali+ " + update.versionName + " is available")
            .setMessage("Download the verified update and open Android's install screen?")
            .setPositiveButton("Update", (dialog, which) -> download(update))
            .setNegativeButton("Later", null)
            .show();
    }

    private void download(Update update) {
        // Guards against a second tap starting a parallel download.
        if (downloading) return;
        downloading = true;
        AlertDialog progress = new AlertDialog.Builder(activity)
            .setTitle("Downloading Sonali+ update")
            .setMessage("The install prompt will open when verification finishes.")
            .setView(new ProgressBar(activity))
            .setCancelable(false)
            .create();
        progress.show();

        new Thread(() -> {
            File verified = null;
            try {
                verified = downloadVerified(update);
            } catch (Exception ignored) {
                // Failed or tampered downloads never reach Android's installer.
            }

            File ready = verified;
            activity.runOnUiThread(() -> {
                downloading = false;
                progress.dismiss();
                // The flag and the progress dialog are reset before the lifecycle check, so they
                // are cleared even when the activity is closing.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (ready == null) {
                    new AlertDialog.Builder(activity)
                        .setTitle("Update failed")
                        .setMessage("The download could not be verified. Please try again later.")
                        .setPositiveButton("OK", null)
                        .show();
                    return;
                }
                requestInstall(ready);
            });
        }, "sonali-update-download").start();
    }

    /**
     * Streams into a temporary part file while hashing. The file is renamed to update.apk only
     * after every check passes.
     */
    private File downloadVerified(Update update) throws Exception {
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) throw new IllegalStateException("Cache unavailable");
        File part = new File(directory, "update.part.apk");
        File ready = new File(directory, "update.apk");
        HttpURLConnection connection = (HttpURLConnection) update.apk.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("APK unavailable");

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[32768];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Stops as soon as more bytes arrive than the feed advertised. Short downloads
                    // are caught after the loop.
                    if (total > update.bytes) throw new IllegalStateException("APK size mismatch");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                // Flushes the data to disk before verification and the rename.
                output.getFD().sync();
            }
            if (total != update.bytes || !hex(digest.digest()).equals(update.sha256)) {
                throw new IllegalStateException("APK checksum mismatch");
            }

            // Parsing the archive confirms it is this app's package with the advertised version
            // code, not just a file with a matching hash.
            PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(part.getAbsolutePath(), 0);
            if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.versionCode != update.versionCode) {
                throw new IllegalStateException("APK identity mismatch");
            }

            if (ready.exists() && !ready.delete()) throw new IllegalStateException("Cache busy");
            if (!part.renameTo(ready)) throw new IllegalStateException("Cache move failed");
            return ready;
        } finally {
            connection.disconnect();
            // After a successful rename the part file no longer exists, so only failed attempts
            // are cleaned up here.
            if (part.exists()) part.delete();
        }
    }

    private void requestInstall(File file) {
        // On API 26 and above without install permission, the file is parked and the user is sent
        // to settings. Choosing "Later" drops the parked file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            pendingInstall = file;
            new AlertDialog.Builder(activity)
                .setTitle("Allow Sonali+ to install this update")
                .setMessage("Android needs your permission before it can open the install screen. Return to Sonali+ afterward.")
                .setPositiveButton("Open settings", (dialog, which) -> activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()))))
                .setNegativeButton("Later", (dialog, which) -> pendingInstall = null)
                .show();
            return;
        }
        install(file);
    }

    private void install(File file) {
        try {
            // The authority is the package name plus ".updates". Any failure to build the URI or
            // start the installer is caught and shown as a dialog.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", file);
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
        } catch (Exception ignored) {
            new AlertDialog.Builder(activity)
                .setTitle("Install unavailable")
                .setMessage("Android could not open the install screen. You can install the APK manually.")
                .setPositiveButton("OK", null)
                .show();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes a negative byte such as -1 print as "ff" instead of a
        // sign-extended value.
        for (byte one : bytes) value.append(String.format("%02x", one & 0xff));
        return value.toString();
    }

    /**
     * Immutable result of one feed read. sha256 is already lowercase, and apk is the URL actually
     * downloaded, which may be the mirror.
     */
    private static final class Update {
        final int versionCode;
        final String versionName;
        final long bytes;
        final String sha256;
        final URL apk;

        Update(int versionCode, String versionName, long bytes, String sha256, URL apk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.apk = apk;
        }
    }
}
