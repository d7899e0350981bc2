/*
 * Drives the app-update flow from `FlowActivity` against the test server. First the published
 * release matches the installed version. The server release is then raised, and the shadow package
 * manager is given the same signer and the new version code for both download paths, so the
 * archive is accepted. Install permission is refused once and then granted, and the final tap must
 * start a VIEW intent for the downloaded package. A second test checks that a release offered
 * after the screen is destroyed opens no dialog.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public class AppUpdateTest extends ServerTest {
    @Test
    public void checkAppUpdatesSaysCurrentThenDownloadsVerifiesAndInstallsTheNewerRelease() throws Exception {
        Activity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Check app updates · 0.9.30-pilot");
        waitFor(home, "You have the current published version · 0.9.30-pilot");
        click(home, "OK");

        // Raising both the version code and the name on the server's release record makes the next
        // check see a newer build.
        server.data.getJSONObject("release").put("versionCode", 1792155118).put("versionName", "0.9.31-pilot");
        // What the device's package manager reads from the installed app and from the downloaded archive.
        ShadowPackageManager packages = shadowOf(home.getPackageManager());
        // The installed app and the archive carry the same signature object. The archive also has
        // the app's package name and the new long version code.
        Signature signer = new Signature("3082010a0282010100c3");
        packages.getInternalMutablePackageInfo(home.getPackageName()).signatures = new Signature[]{signer};
        PackageInfo archive = new PackageInfo();
        archive.packageName = home.getPackageName();
        archive.setLongVersionCode(1792155118);
        archive.signatures = new Signature[]{signer};
        File downloads = home.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk = new File(downloads, "ClearCurrent-FieldOps-1792155118.apk");
        // Archive info is registered for the .partial.apk name and for the final name, so
        // whichever path is inspected returns the same package data.
        packages.setPackageArchiveInfo(new File(downloads, "ClearCurrent-FieldOps-1792155118.partial.apk").getAbsolutePath(), archive);
        packages.setPackageArchiveInfo(apk.getAbsolutePath(), archive);

        click(home, "Check app updates · 0.9.30-pilot");
        waitFor(home, "Toolcheck 0.9.31-pilot");
        click(home, "Download & install");
        // Without install permission the app asks first. Choosing Later dismisses the request, and
        // granting the permission afterwards lets the next check offer Install update.
        waitFor(home, "Allow Android installation");
        click(home, "Later");
        packages.setCanRequestPackageInstalls(true);
        click(home, "Check app updates · 0.9.30-pilot");
        waitFor(home, "Toolcheck update ready · 0.9.31-pilot");
        click(home, "Install update");

        // The started intent must be ACTION_VIEW with the package-archive MIME type. Its URI must
        // come from the FileProvider authority formed from the package name plus ".files", for the
        // final apk and not the partial one.
        Intent installer = started(home);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(FileProvider.getUriForFile(home, home.getPackageName() + ".files", apk), installer.getData());
    }

    @Test
    public void anUpdateAnswerArrivingAfterTheScreenIsDestroyedShowsNoDialog() throws Exception {
        ActivityController<FlowActivity> screen = Robolectric.buildActivity(FlowActivity.class).setup();
        // The release is fetched while the screen is alive and offered only after pause, stop and
        // destroy. The latest shadow dialog must then be null.
        JSONObject release = NativeUpdate.inspect(new ApiClient(screen.get()));
        // Rotated while the check runs: the screen is destroyed without finishing.
        screen.pause().stop().destroy();
        NativeUpdate.offer(screen.get(), release);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
