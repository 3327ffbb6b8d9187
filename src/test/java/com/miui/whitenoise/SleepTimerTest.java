/*
 * Checks the home screen's sleep countdown under Robolectric. Choosing a duration starts the timer
 * service, its ticks fill the countdown text, and the end or a cancel hides the countdown and
 * brings back the timer button. The end also pauses the recommended playback. Tests use mHost from
 * the shared base class to deliver to the host, fetch a running service and wait on conditions
 * while time passes.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest extends AppTest {

    private HomeActivity2_x mHome;

    @Before
    public void setUp() {
        // Consent is stored before the home screen is built; the first test then finds the
        // recommended sound already playing.
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        mHome = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        mHost.deliver();
    }

    private View view(int id) {
        return mHome.findViewById(id);
    }

    /** Opens the timer choices and picks the first, 15 minutes. */
    private void chooseFifteenMinutes() throws InterruptedException {
        view(R.id.scene_countdown_btn).performClick();
        assertEquals(View.VISIBLE, view(R.id.scene_time_scrollview).getVisibility());
        ViewGroup choices = (ViewGroup) view(R.id.scene_time_list);
        // Each choice's tag holds its minutes as a string, so a first tag of "15" pins down the
        // order of the list.
        assertEquals("15", choices.getChildAt(0).getTag());
        choices.getChildAt(0).performClick();
        // The wait ends once the countdown text is non-empty, which happens when the service has
        // reported a remaining time.
        mHost.waitFor("the countdown", () -> ((TextView) view(R.id.scene_countdown_time)).getText().length() > 0);
    }

    @Test
    public void theCountdownPausesPlaybackWhenItEnds() throws Exception {
        assertTrue(TimerService.isRecommendPlaying());
        chooseFifteenMinutes();
        assertEquals(View.VISIBLE, view(R.id.scene_countdown_time).getVisibility());
        // Either 14 or 15 minutes may show, depending on whether a tick has passed: 15:00 at once,
        // or 14:59 a second later.
        assertTrue(((TextView) view(R.id.scene_countdown_time)).getText().toString().matches("1[45]:\\d\\d"));
        assertTrue(TimerService.isRecommendPlaying());

        // Rather than wait out a quarter of an hour, the service is set to the last second.
        TimerService service = mHost.service(TimerService.class.getName());
        service.setTimeRemined(1500);
        // Restarting the timer puts the shortened remainder into effect, and the wait below ends
        // once the finished countdown has paused playback.
        service.startTimer();
        mHost.waitFor("the end of the countdown", () -> !TimerService.isRecommendPlaying());
        assertEquals(View.GONE, view(R.id.scene_countdown_time).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.scene_countdown_btn).getVisibility());
    }

    @Test
    public void cancelStopsTheCountdown() throws Exception {
        chooseFifteenMinutes();
        TimerService service = mHost.service(TimerService.class.getName());
        // A one-element array lets the lambda add to a count that the test can read afterwards.
        int[] reports = {0};
        // Registering reports once, then each second's tick does.
        service.registerTimerInfoListener((remained, end, state) -> reports[0]++);
        TestSupport.play(3000);
        // Three seconds should give about three ticks plus the report made on registering. The
        // limit of 4 allows that, but fails if ticks come faster than one a second.
        assertTrue("one tick a second, not " + reports[0], reports[0] <= 4);

        view(R.id.scene_countdown_cancel).performClick();
        mHost.waitFor("the countdown to go", () -> view(R.id.scene_countdown_time).getVisibility() == View.GONE);
        // Hiding the countdown on screen is not enough: the service's ticker must have stopped
        // too.
        assertTrue(service.isTickerStopped());
        assertEquals(View.VISIBLE, view(R.id.scene_countdown_btn).getVisibility());
    }
}
