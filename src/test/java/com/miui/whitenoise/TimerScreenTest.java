/*
 * Exercises the countdown timer screen and its service under Robolectric: starting, pausing,
 * continuing and cancelling, and which alert sound plays when a countdown ends. Each click is
 * followed by a stretch of fake and real time and a delivery through mHost, so the service has
 * acted before the test looks. Alert checks read the klaxon service's private media player and the
 * raw resource it was created from.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.miui.whitenoise.service.TimerKlaxon;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.FBEUtil;
import com.miui.whitenoise.widget.TimePickerForTimer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerScreenTest extends AppTest {

    private MainActivity mTimer;
    private TimerService mService;

    @Before
    public void setUp() {
        // The alert plays at the media volume, which starts at 0 here.
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        mTimer = Robolectric.buildActivity(MainActivity.class).setup().get();
        mHost.deliver();
        mService = mHost.service(TimerService.class.getName());
    }

    private void click(int id) throws InterruptedException {
        mTimer.findViewById(id).performClick();
        // The screen hands a start to the service 300 ms later.
        TestSupport.play(400);
        mHost.deliver();
    }

    private boolean shown(int id) {
        return mTimer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String display() {
        return ((TextView) mTimer.findViewById(R.id.timer_display)).getText().toString();
    }

    @Test
    public void startPauseContinueAndCancel() throws Exception {
        click(R.id.start_timer);
        assertTrue(shown(R.id.pause_timer));
        assertFalse(mService.isTickerStopped());
        // A display beginning 04: means the count has started going down from its starting value.
        mHost.waitFor("the first tick", () -> display().startsWith("04:"));

        click(R.id.pause_timer);
        assertTrue(shown(R.id.continue_timer));
        assertTrue("the service's countdown stops", mService.isTickerStopped());
        String paused = display();
        // A running ticker would take off at least one second in 1.5 s, so unchanged text shows
        // that the pause held.
        TestSupport.play(1500);
        assertEquals("and stays where it stood", paused, display());
        assertTrue(shown(R.id.continue_timer));

        click(R.id.continue_timer);
        assertTrue(shown(R.id.pause_timer));
        assertFalse(mService.isTickerStopped());
        // Zero-padded mm:ss text compares correctly as strings; for example "04:57" sorts before
        // "04:58", so a smaller string means less time left.
        mHost.waitFor("the countdown to go on from there", () -> display().compareTo(paused) < 0);
        assertTrue(display().startsWith("04:"));

        click(R.id.cancel_timer);
        assertTrue(shown(R.id.start_timer));
        assertTrue(mService.isTickerStopped());
    }

    /** A two second countdown with the given alert type, started. */
    private void startTwoSeconds(int typeViewId) throws InterruptedException {
        click(typeViewId);
        TimePickerForTimer picker = mTimer.findViewById(R.id.time_picker);
        // Minutes and seconds are set separately, giving 00:02 before the start.
        picker.setCurrentMinute(0);
        picker.setCurrentSecond(2);
        click(R.id.start_timer);
    }

    private void runToTheEnd() throws InterruptedException {
        // The start button comes back only when the countdown has ended, so its visibility marks
        // the end.
        mHost.waitFor("the end", () -> shown(R.id.start_timer));
    }

    private int alertSound() {
        assertTrue(mHost.hasService(TimerKlaxon.class.getName()));
        TimerKlaxon klaxon = mHost.service(TimerKlaxon.class.getName());
        // The player is read from the klaxon's private field; null would mean no sound was
        // started.
        MediaPlayer player = TestSupport.field(klaxon, "mMediaPlayer");
        assertNotNull("the alert plays", player);
        assertTrue(player.isPlaying());
        // The shadow reports the raw resource the player was created from, and that resource tells
        // which alert type is sounding.
        return shadowOf(player).getSourceResId();
    }

    @Test
    public void theEndStartsTheAlertOfTheChosenType() throws Exception {
        startTwoSeconds(R.id.timer_type_beach);
        runToTheEnd();
        assertEquals(R.raw.timer_alert_beach, alertSound());
    }

    @Test
    public void aTypeChosenDuringTheCountdownIsTheOneThatSounds() throws Exception {
        startTwoSeconds(R.id.timer_type_rain);
        // The type is switched at 00:00, in the last second, so the end must use the latest choice
        // rather than the one the countdown started with.
        mHost.waitFor("the last second", () -> display().equals("00:00"));
        click(R.id.timer_type_stove_fire);
        runToTheEnd();
        assertEquals(R.raw.timer_alert_stove_fire, alertSound());
        // The tap armed the switch to full screen, but once stopped the picker stays.
        TestSupport.play(3500);
        assertTrue(shown(R.id.timer_items_layout));
        assertTrue(shown(R.id.timer_types_layout));
        // The choice is also stored in the default preferences under PREFERENCE_TIMER_TYPE; -1
        // would mean nothing was stored.
        assertEquals(MainActivity.TIMERTYPE_STOVE_FIRE,
                FBEUtil.getDefaultSharedPreferences().getInt(MainActivity.PREFERENCE_TIMER_TYPE, -1));
    }

    @Test
    public void muteStartsNoAlert() throws Exception {
        startTwoSeconds(R.id.timer_type_mute);
        runToTheEnd();
        // Mute must not even start the klaxon service, not merely keep it quiet.
        assertFalse(mHost.hasService(TimerKlaxon.class.getName()));
    }
}
