package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.DownloadService;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.view.DownloadDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
/**
 * Alone in its class: FileProvider finds the apk under this test's cache folder, and MediaBase
 * fixes its folders from the first application of the test JVM (one per test class).
 */
public class InstallUpdateTest extends ServerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theDialogDownloadsWithProgressThenInstalls() throws Exception {
        mHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        checkForUpdate();
        assertTrue("off Wi-Fi nothing is fetched ahead", !SharePreferenceHelper.isApkDownloaded());

        InstructionActivity activity = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        UpdateHelper.checkUpdate(activity);
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("V2", ((TextView) dialog.findViewById(R.id.txv_version_code)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txv_network_advice).getVisibility());
        Button download = dialog.findViewById(R.id.app_update_download);
        assertEquals("Download", download.getText().toString());
        download.performClick();

        // The service reports progress in a notification, then opens the installer.
        DownloadService service = mHost.service(DownloadService.class.getName());
        service.onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 1);
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mHost.waitFor("the installer", () -> shadowOf(service).peekNextStartedActivity() != null);
        // The progress went into the notification, which the end of the download took away.
        Notification progress = TestSupport.<NotificationCompat.Builder>field(service, "mNotificationBuilder").build();
        assertEquals("Downloading White Noise  100%", progress.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, shadowOf(notifications).size());
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.miui.whitenoise.fileProvider/file/whitenoise-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
