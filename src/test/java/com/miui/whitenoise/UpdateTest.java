/*
 * Base for tests of the in-app update. It restarts the application once the test's preferences are
 * set, opens the home screen to get the update dialog, and checks that the download service then
 * opens the installer for the new package. The content server from ServerTest supplies the update
 * data.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.DownloadService;
import com.miui.whitenoise.view.DownloadDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An update test, one to a class: FileProvider finds the apk under the cache folder of the test
 * that first asks it, and MediaBase fixes its folders from the first application of the test JVM
 * (one per test class).
 */
public abstract class UpdateTest extends ServerTest {

    /**
     * The application Robolectric created for the current test, which is already running before
     * the test body starts.
     */
    protected final Application mApp = RuntimeEnvironment.getApplication();

    /** The application starts again, now that the test's preferences are in place. */
    protected void startApp() {
        // Calling onCreate again reruns the start-up work, so it reads the preferences the test
        // has just written.
        mApp.onCreate();
    }

    /** The update dialog that the next home start shows. */
    protected DownloadDialog homeStart() {
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        Robolectric.buildActivity(HomeActivity2_x.class).setup();
        // getLatestDialog returns the most recently shown dialog; the cast fails if that is not
        // the download dialog.
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** The download service opens the installer for the new apk. */
    protected void assertInstallerStarts() throws InterruptedException {
        DownloadService service = mHost.service(DownloadService.class.getName());
        // Peeking leaves the intent queued, so the get on the next line still finds it.
        mHost.waitFor("the installer", () -> shadowOf(service).peekNextStartedActivity() != null);
        Intent install = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content://com.miui.whitenoise.fileProvider/file/whitenoise-2.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
