/*
 * Checks for, downloads, verifies and hands to the Android installer a newer signed build of this
 * app. Automatic and manual checks run on background threads and first reuse a release saved in
 * the "fieldops_updates" preferences, then fall back to fetching release metadata through
 * ApiClient and validating it with UpdatePolicy. downloadVerified writes the APK into a partial
 * file, verifies it, moves it into place and records the release JSON, so later checks can offer
 * the file without the network. Dialogs are always shown through runOnUiThread and skipped once
 * the activity is finishing or destroyed.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeUpdate {
    /**
     * True while an automatic check thread runs, so overlapping calls from several activities
     * start at most one.
     */
    private static final AtomicBoolean checking = new AtomicBoolean();
    /**
     * elapsedRealtime of the last started automatic check, guarded by the class lock; 0 means no
     * throttle applies.
     */
    private static long lastAutomaticCheck;

    /**
     * Fetches the published release JSON and validates it against a fixed package id and channel;
     * validate throws on mismatch, so a returned object has passed it.
     */
    static JSONObject inspect(ApiClient api) throws Exception {
        JSONObject release = api.getJson("/downloads/ClearCurrent-Toolcheck-pilot-release.json");
        UpdatePolicy.validate(release, "com.pelmemex.fieldops.toolcheck.pilot", "toolcheck-pilot",
                ApiClient.SERVER_URL);
        return release;
    }

    /**
     * Throttled background check that starts no dialog unless a verified APK is ready.
     */
    static void checkAutomatically(Activity activity) {
        synchronized (NativeUpdate.class) {
            // elapsedRealtime is in milliseconds and ignores wall-clock changes, so 900_000 gives
            // a 15-minute gap between automatic checks.
            long now = SystemClock.elapsedRealtime();
            // The compareAndSet comes last so the flag is only taken when the check will really
            // start; taking it earlier would leave it set after an early return.
            if (activity.isFinishing()
                    || (lastAutomaticCheck > 0 && now - lastAutomaticCheck < 900_000)
                    || !checking.compareAndSet(false, true)) return;
            lastAutomaticCheck = now;
        }
        new Thread(() -> {
            try {
                JSONObject retained = readRetainedRelease(activity);
                if (retained != null) {
                    File retainedApk = updateFile(activity, retained);
                    activity.runOnUiThread(() -> offerReady(activity, retainedApk, retained));
                    return;
                }
                JSONObject release = inspect(new ApiClient(activity));
                // A release that is not newer returns without clearing the timestamp, so the next
                // automatic check still waits the full interval.
                if (!UpdatePolicy.newer(release, 1792155117L)) return;
                File apk = downloadVerified(activity, release);
                activity.runOnUiThread(() -> offerReady(activity, apk, release));
            } catch (Exception ignored) {
                // Clearing the timestamp after any failure lets the next call retry at once rather
                // than after 15 minutes.
                synchronized (NativeUpdate.class) { lastAutomaticCheck = 0; }
            } finally {
                // Runs on the early returns too, so the flag is always released.
                checking.set(false);
            }
        }, "fieldops-update-check").start();
    }

    /**
     * User-triggered check with no throttle; errors are reported rather than ignored.
     */
    static void checkAndOffer(Activity activity) {
        new Thread(() -> {
            try {
                JSONObject retained = readRetainedRelease(activity);
                if (retained != null) {
                    File retainedApk = updateFile(activity, retained);
                    // Re-checks the retained file just before offering it, in case it changed
                    // after readRetainedRelease verified it.
                    verify(activity, retainedApk, retained);
                    activity.runOnUiThread(() -> offerReady(activity, retainedApk, retained));
                    return;
                }
                JSONObject release = inspect(new ApiClient(activity));
                activity.runOnUiThread(() -> offer(activity, release));
            } catch (Exception error) {
                // A null exception message falls back to a generic prompt so the dialog never
                // shows "null".
                activity.runOnUiThread(() -> message(activity, "Updates",
                        error.getMessage() == null ? "Connect to check for a signed update." : error.getMessage()));
            }
        }).start();
    }

    /**
     * Runs on the UI thread; validates again against the running package name before comparing
     * versions.
     */
    static void offer(Activity activity, JSONObject release) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            UpdatePolicy.validate(release, activity.getPackageName(), "toolcheck-pilot",
                    ApiClient.SERVER_URL);
        } catch (Exception error) {
            message(activity, "Update unavailable", error.getMessage());
            return;
        }
        if (!UpdatePolicy.newer(release, 1792155117L)) {
            message(activity, "Updates", "You have the current published version · 0.9.30-pilot");
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Toolcheck " + release.optString("versionName"))
                .setMessage("A signed update is available. Download it, verify it and open Android's installer?")
                .setNegativeButton("Later", null)
                .setPositiveButton("Download & install", (dialog, which) -> download(activity, release))
                .show();
    }

    /**
     * Runs the download off the UI thread, then opens the installer on the UI thread if
     * verification passes.
     */
    private static void download(Activity activity, JSONObject release) {
        new Thread(() -> {
            try {
                File apk = downloadVerified(activity, release);
                activity.runOnUiThread(() -> install(activity, apk, release));
            } catch (Exception error) {
                activity.runOnUiThread(() -> message(activity, "Update could not be verified",
                        error.getMessage() == null ? "Try again when connected." : error.getMessage()));
            }
        }).start();
    }

    /**
     * Synchronized so an automatic and a manual download cannot write the same partial file at
     * once.
     */
    private static synchronized File downloadVerified(Activity activity, JSONObject release) throws Exception {
        String expectedUrl = UpdatePolicy.validate(release, activity.getPackageName(), "toolcheck-pilot",
                ApiClient.SERVER_URL);
        File destination = updateFile(activity, release);
        File directory = destination.getParentFile();
        // An existing file whose hash already matches is reused without downloading; for
        // versionCode 42 the final file ends in "-42.apk" and the temporary one in
        // "-42.partial.apk".
        if (!destination.exists()
                || !hash(destination).equalsIgnoreCase(release.getString("apkSha256"))) {
            File partial = new File(directory, "ClearCurrent-FieldOps-" + release.getInt("versionCode")
                    + ".partial.apk");
            try {
                // Downloads into the partial file so a broken or unverified transfer never takes
                // the final name.
                new ApiClient(activity).downloadFile(expectedUrl, partial, 134217728L);
                verify(activity, partial, release);
                // The old file is removed before the rename because File.renameTo may fail when
                // the target exists.
                if (destination.exists() && !destination.delete())
                    throw new IllegalStateException("Unable to replace the previous update download");
                if (!partial.renameTo(destination))
                    throw new IllegalStateException("Unable to retain the verified update download");
            } finally {
                // After a successful rename the partial file is gone and this does nothing; after
                // a failure it removes the leftover.
                partial.delete();
            }
        }
        // Verifies the final file on both paths, so a reused file with a matching hash still has
        // its identity, version and signatures checked.
        verify(activity, destination, release);
        // Saving the release JSON lets readRetainedRelease offer this file later without
        // contacting the server.
        activity.getSharedPreferences("fieldops_updates", Context.MODE_PRIVATE).edit()
                .putString("verified_release", release.toString()).apply();
        return destination;
    }

    /**
     * Uses the app-specific external downloads directory, which is null when external storage is
     * unavailable; throws rather than returning a file that cannot be written.
     */
    private static File updateFile(Activity activity, JSONObject release) throws Exception {
        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null || (!directory.exists() && !directory.mkdirs()))
            throw new IllegalStateException("Unable to prepare update storage");
        return new File(directory, "ClearCurrent-FieldOps-" + release.getInt("versionCode") + ".apk");
    }

    /**
     * Returns a saved release only when it still validates, is newer than the fixed threshold, has
     * its APK on disk and passes verify; otherwise null.
     */
    private static JSONObject readRetainedRelease(Activity activity) {
        try {
            SharedPreferences preferences = activity.getSharedPreferences("fieldops_updates", Context.MODE_PRIVATE);
            String raw = preferences.getString("verified_release", "");
            if (raw.isEmpty()) return null;
            JSONObject release = new JSONObject(raw);
            UpdatePolicy.validate(release, activity.getPackageName(), "toolcheck-pilot",
                    ApiClient.SERVER_URL);
            // Not newer or no file returns null but keeps the record; only the exceptions below
            // remove it.
            if (!UpdatePolicy.newer(release, 1792155117L)
                    || !updateFile(activity, release).exists()) return null;
            verify(activity, updateFile(activity, release), release);
            return release;
        } catch (Exception error) {
            // Any parse, validation or verification failure drops the record so a bad entry is not
            // retried on every check.
            activity.getSharedPreferences("fieldops_updates", Context.MODE_PRIVATE).edit().remove("verified_release").apply();
            return null;
        }
    }

    /**
     * Offers an already verified file; runs on the UI thread.
     */
    private static void offerReady(Activity activity, File apk, JSONObject release) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
                .setTitle("Toolcheck update ready · " + release.optString("versionName"))
                .setMessage("The new version has been downloaded and verified. Android will ask you to confirm installation. Your saved work remains in this app.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Install update", (dialog, which) -> install(activity, apk, release))
                .show();
    }

    /**
     * Throws unless the file matches the published SHA-256, package id, exact version code and the
     * installed app's signing certificates.
     */
    private static void verify(Activity activity, File apk, JSONObject release) throws Exception {
        // Case-insensitive because hex() emits lowercase while the published checksum may be
        // uppercase.
        if (!hash(apk).equalsIgnoreCase(release.getString("apkSha256")))
            throw new IllegalStateException("The download does not match the published release checksum.");
        PackageManager packages = activity.getPackageManager();
        PackageInfo current = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        PackageInfo candidate = packages.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // The archive must parse, share the installed package name and equal the release's appId,
        // so all three names agree.
        if (candidate == null || !current.packageName.equals(candidate.packageName)
                || !candidate.packageName.equals(release.getString("appId")))
            throw new IllegalStateException("The update has a different app identity.");
        // getLongVersionCode exists from API 28; older releases only have the int versionCode.
        long candidateCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode() : candidate.versionCode;
        long currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? current.getLongVersionCode() : current.versionCode;
        // The archive must carry exactly the published versionCode and be strictly higher than the
        // installed one, so a reinstall or downgrade is refused.
        if (candidateCode != release.getInt("versionCode") || candidateCode <= currentCode)
            throw new IllegalStateException("The update version does not match the newer published release.");
        Set<String> currentSignatures = signatures(current.signatures);
        Set<String> candidateSignatures = signatures(candidate.signatures);
        // An empty installed set is rejected so two empty sets cannot count as a match.
        if (currentSignatures.isEmpty() || !currentSignatures.equals(candidateSignatures))
            throw new IllegalStateException("The update is not signed with this app's approved signing identity.");
    }

    /**
     * From Android 8 the user must allow this app to install packages; without that the user is
     * sent to settings and must start the install again afterwards.
     */
    private static void install(Activity activity, File apk, JSONObject release) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("Allow Android installation")
                    .setMessage("Android needs your permission to install an update from ClearCurrent. Return here afterwards and choose the update again.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Open Android settings", (d, w) -> {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception ignored) {
                            message(activity, "Settings unavailable",
                                    "Enable installation for ClearCurrent in Android settings, then try again.");
                        }
                    })
                    .show();
            return;
        }
        try {
            // The authority must match a FileProvider the app declares; the installer receives a
            // content URI rather than a file path.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".files", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception error) {
            message(activity, "Installer unavailable", "Android could not open the installer. The verified update remains on this device.");
        }
    }

    /**
     * SHA-256 of each signing certificate, held in a sorted set so the comparison ignores order
     * and duplicates; null gives an empty set.
     */
    private static Set<String> signatures(Signature[] source) throws Exception {
        Set<String> result = new TreeSet<>();
        if (source == null) return result;
        for (Signature signature : source)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream stream = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            // Streams the file in 8 KB chunks so the whole APK is never held in memory.
            for (int count; (count = stream.read(buffer)) != -1; ) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a negative
        // value; each byte gives two lowercase digits.
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    /**
     * Showing a dialog on a finishing or destroyed activity fails, so those cases are silently
     * skipped.
     */
    private static void message(Activity activity, String title, String body) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body)
                .setPositiveButton("OK", null).show();
    }
}
