/*
 * Checks that a QQ group number from the app's config reaches the settings screen. The
 * application's onCreate runs again, and the Host drives the app until the stored preference holds
 * the number. Only then is the settings activity built, so its text view is filled from the stored
 * value.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theAppConfigsQqGroupReachesTheSettings() throws Exception {
        // The application starts again, now that the test's preferences are in place.
        mApp.onCreate();
        // waitFor alternates service delivery, main-looper runs and 10 ms sleeps, so the config
        // answer has time to arrive on the app's own threads.
        mHost.waitFor("the app config", () -> "314159265".equals(SharePreferenceHelper.getAppConfigQQ()));
        // setup() runs create, start, resume and the first layout, so findViewById finds the
        // filled view.
        InstructionActivity settings = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        assertEquals("314159265", ((TextView) settings.findViewById(R.id.setting_qq_number)).getText().toString());
    }
}
