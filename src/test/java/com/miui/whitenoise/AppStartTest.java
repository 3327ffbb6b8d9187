package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.util.media.MediaBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theAppConfigsQqGroupReachesTheSettings() throws Exception {
        // The application starts again, now that the test's preferences are in place.
        mApp.onCreate();
        mHost.waitFor("the app config", () -> "314159265".equals(SharePreferenceHelper.getAppConfigQQ()));
        InstructionActivity settings = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        assertEquals("314159265", ((TextView) settings.findViewById(R.id.setting_qq_number)).getText().toString());
    }

    @Test
    public void onWifiTheNewApkIsFetchedAhead() throws Exception {
        mHost.setNetwork(ConnectivityManager.TYPE_WIFI);
        checkForUpdate();
        assertTrue(SharePreferenceHelper.getNewVersion().contains("\"latestVersion\":2"));
        // The apk is marked downloaded and then given its version.
        mHost.waitFor("the apk", () -> SharePreferenceHelper.getLatestApkVersion() == 2);
        assertTrue(SharePreferenceHelper.isApkDownloaded());
        assertTrue(new File(MediaBase.getFileRootPath() + "whitenoise-2.apk").exists());
        assertTrue(UpdateHelper.hasUpdate());
    }
}
