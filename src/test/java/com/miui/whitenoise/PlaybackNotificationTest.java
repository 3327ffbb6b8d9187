/*
 * Drives the recommend scene through its playback notification. The service's last foreground
 * notification is inflated from its RemoteViews into a real view, so its play/pause and cancel
 * buttons can be clicked as the shade would click them. Each click is followed by deliver so the
 * resulting intents reach the timer service. With a sleep timer running, pausing from the
 * notification also stops the ticker, and playing again resumes it. Cancel takes the service out
 * of the foreground and clears the notification.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackNotificationTest extends AppTest {

    /** The playback notification's own view, as the shade shows it. */
    private View shade(TimerService service) {
        // This reads the newest notification the service handed to startForeground, so the view
        // reflects the latest state.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the RemoteViews inflates a fresh view each time, so each tap below works on the
        // current notification rather than on a copy taken earlier.
        return notification.contentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void playPauseGoesThroughTheReceiverAndCancelHidesIt() throws Exception {
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        HomeActivity2_x home = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        mHost.deliver();
        // The next scene takes the notification.
        ((ViewPager) home.findViewById(R.id.recommend_list)).setCurrentItem(1);
        mHost.deliver();
        TimerService service = mHost.service(TimerService.class.getName());
        assertTrue(TimerService.isRecommendPlaying());
        View shade = shade(service);
        assertEquals("Campfire", ((TextView) shade.findViewById(R.id.notification_title)).getText().toString());

        shade.findViewById(R.id.notification_play_pause).performClick();
        mHost.deliver();
        assertFalse("the button pauses", TimerService.isRecommendPlaying());
        shade(service).findViewById(R.id.notification_play_pause).performClick();
        mHost.deliver();
        assertTrue("and plays again", TimerService.isRecommendPlaying());

        // With a sleep timer, the button pauses the countdown too, and the next tap continues it.
        home.findViewById(R.id.scene_countdown_btn).performClick();
        ((ViewGroup) home.findViewById(R.id.scene_time_list)).getChildAt(0).performClick();
        // The countdown counts as running once the service's ticker is no longer stopped.
        mHost.waitFor("the countdown", () -> !service.isTickerStopped());
        TextView countdown = home.findViewById(R.id.scene_countdown_time);
        shade(service).findViewById(R.id.notification_play_pause).performClick();
        mHost.deliver();
        assertFalse(TimerService.isRecommendPlaying());
        assertTrue(service.isTickerStopped());
        // While paused, the countdown text stays on screen.
        assertEquals(View.VISIBLE, countdown.getVisibility());
        shade(service).findViewById(R.id.notification_play_pause).performClick();
        mHost.deliver();
        assertTrue(TimerService.isRecommendPlaying());
        mHost.waitFor("the countdown to go on", () -> !service.isTickerStopped());
        // After resuming, the remaining time must read 14 or 15 minutes, for example "14:58".
        assertTrue(countdown.getText().toString().matches("1[45]:\\d\\d"));

        shade(service).findViewById(R.id.notification_cancel).performClick();
        mHost.deliver();
        // Cancel leaves the foreground, turns off the app's notification flag and leaves no
        // foreground notification behind.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(SoundEffectApp.isShowNotification());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
