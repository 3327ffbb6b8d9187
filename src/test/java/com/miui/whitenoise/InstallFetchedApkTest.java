/*
 * On Wi-Fi the update is fetched ahead: the test waits until the stored apk version reaches 2,
 * checks that the file was saved under the media root, then checks that the update dialog offers
 * Install and opens the installer.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.Button;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.util.media.MediaBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstallFetchedApkTest extends UpdateTest {

    @Test
    public void onWifiTheApkIsFetchedAheadAndInstallInstallsIt() throws Exception {
        mHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        startApp();
        // The apk is marked downloaded and then given its version.
        mHost.waitFor("the apk", () -> SharePreferenceHelper.getLatestApkVersion() == 2);
        assertTrue(SharePreferenceHelper.isApkDownloaded());
        // The saved file's name carries the version: whitenoise-2.apk.
        assertTrue(new File(MediaBase.getFileRootPath() + "whitenoise-2.apk").exists());

        Button install = homeStart().findViewById(R.id.app_update_download);
        assertEquals("Install", install.getText().toString());
        install.performClick();
        assertInstallerStarts();
    }
}
