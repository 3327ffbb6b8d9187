/*
 * Off Wi-Fi, nothing is downloaded ahead. The update dialog shows the new version with a network
 * advice and a Download button. Pressing it starts the download service, which reports progress in
 * notification id 1 and then opens the installer. The service instance is taken from the Host, so
 * its private notification builder still holds the last progress title after the notification
 * itself is gone.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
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
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallUpdateTest extends UpdateTest {

    @Test
    public void offWifiTheDialogDownloadsWithProgressThenInstalls() throws Exception {
        mHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        startApp();
        // The update answer is ready before any download starts; the assertion below makes sure a
        // mobile network did not trigger a download ahead.
        mHost.waitFor("the update answer", UpdateHelper::hasUpdate);
        assertTrue("off Wi-Fi nothing is fetched ahead", !SharePreferenceHelper.isApkDownloaded());

        DownloadDialog dialog = homeStart();
        assertEquals("V2", ((TextView) dialog.findViewById(R.id.txv_version_code)).getText().toString());
        // The advice line shows because the active network is mobile data.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txv_network_advice).getVisibility());
        Button download = dialog.findViewById(R.id.app_update_download);
        assertEquals("Download", download.getText().toString());
        download.performClick();

        // The service reports progress in a notification, then opens the installer.
        assertInstallerStarts();
        DownloadService service = mHost.service(DownloadService.class.getName());
        NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress went into the notification, which the end of the download took away.
        Notification progress = TestSupport.<NotificationCompat.Builder>field(service, "mNotificationBuilder").build();
        assertEquals("Downloading White Noise  100%", progress.extras.getString(Notification.EXTRA_TITLE));
        // The notification with id 1 is gone once the download is over.
        assertNull("the download's notification, id 1", shadowOf(notifications).getNotification(1));
    }
}
