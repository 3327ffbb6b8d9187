/*
 * Covers the play-and-edit screen opened from the custom mix. setUp picks the default mix on the
 * home screen, waits for it to play, and opens the edit activity with the very intent the home
 * screen started. The tests then drive the screen. Dots are added and removed under the
 * three-sound limit and shown in the bottom bar. A volume change reaches the player's loudness
 * gain and the saved last edit. Play and pause go through the timer service, and during a
 * countdown back must be pressed twice.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.LoudnessEnhancer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.playback.EditPlaybackHelper;
import com.miui.whitenoise.service.TimerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlayAndEditTest extends AppTest {

    private PlayAndEditActivity mEdit;

    /** The custom mix with its first two sounds, then on to play and edit. */
    @Before
    public void setUp() throws Exception {
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        HomeActivity2_x home = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        home.findViewById(R.id.tab_selfdefine).performClick();
        // Either flag is enough: the mix counts as chosen as soon as lines exist, whether or not
        // playback has begun.
        mHost.waitFor("the chosen sounds", () -> TimerService.isEditPlaying() || playingLines().length() > 0);
        home.findViewById(R.id.define_play_display_layout).performClick();
        // The edit activity is built from the recorded intent, so it receives whatever extras the
        // home screen put on it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        mEdit = Robolectric.buildActivity(PlayAndEditActivity.class, intent).setup().get();
        mHost.deliver();
    }

    private EditPlaybackHelper helper() {
        // Each call reads the helper afresh from the service instance held by the Host.
        return TestSupport.field(mHost.service(TimerService.class.getName()), "mEditPlaybackHelper");
    }

    private String playingLines() {
        return helper().getLineNames();
    }

    /**
     * The dot players are keyed by lower-case names such as "bird", unlike the capitalised titles
     * that are tapped.
     */
    private Map<String, ?> playingDots() {
        return TestSupport.field(helper(), "mDotPlayers");
    }

    private boolean shown(int id) {
        return mEdit.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(String title) throws InterruptedException {
        mHost.tapCell(mEdit.findViewById(R.id.play_edit_dot_grid), title);
    }

    @Test
    public void dotsAreChosenAndRemovedThenShownInTheBottomBar() throws Exception {
        assertEquals("Rain+Wind", playingLines());
        assertTrue(shown(R.id.scene_add_dot));
        mEdit.findViewById(R.id.scene_add_dot).performClick();
        assertTrue(shown(R.id.play_edit_dot_layout));
        GridView grid = mEdit.findViewById(R.id.play_edit_dot_grid);
        // The grid holds only the 4 dots, with no header cells.
        assertEquals("the dots alone", 4, grid.getAdapter().getCount());

        tap("Bird");
        tap("Cricket");
        tap("Frog");
        assertEquals(3, playingDots().size());
        // After three dots, Drip is refused with a toast and gets no player.
        tap("Drip");
        assertEquals("Up to three sounds can play together", ShadowToast.getTextOfLatestToast());
        assertFalse(playingDots().containsKey("drip"));

        // Tapping a chosen dot again removes it and stops its player, while the other dots play
        // on.
        tap("Cricket");
        assertFalse("a removed dot stops", playingDots().containsKey("cricket"));
        assertTrue(playingDots().containsKey("bird"));

        mEdit.findViewById(R.id.play_edit_dot_layout_close).performClick();
        assertFalse(shown(R.id.play_edit_dot_layout));
        assertTrue(shown(R.id.scene_selected_layout));
        assertFalse(shown(R.id.scene_add_dot));
        // With Bird and Frog left, two of the three bottom-bar slots show and the third stays
        // hidden.
        assertTrue(shown(R.id.scene_selected_layout_c1));
        assertTrue(shown(R.id.scene_selected_layout_c2));
        assertFalse(shown(R.id.scene_selected_layout_c3));
    }

    @Test
    public void volumesAreSavedAndBackAsksTwiceDuringACountdown() throws Exception {
        mEdit.findViewById(R.id.scene_adjust_audio).performClick();
        assertTrue(shown(R.id.play_edit_layout));
        SeekBar rain = mEdit.findViewById(R.id.line_scene_seek_1);
        // setProgress does not trigger the stop-tracking callback, so the test calls it itself.
        // Progress 1500 must appear as a target gain of about -500 mB and as a saved volume of
        // 0.75.
        rain.setProgress(1500);
        mEdit.onStopTrackingTouch(rain);
        mHost.deliver();
        Map<String, LoudnessEnhancer> gains = TestSupport.field(helper(), "mLoudnessEnhancers");
        assertEquals(-500f, gains.get("rain").getTargetGain(), 0.5f);
        mEdit.findViewById(R.id.play_edit_layout_close).performClick();
        assertFalse(shown(R.id.play_edit_layout));
        assertTrue(SharePreferenceHelper.getLastEdit().contains("\"volume\":0.75"));

        // The restored mix waits paused; a tap plays it, another pauses it.
        assertFalse(TimerService.isEditPlaying());
        mEdit.findViewById(R.id.play_edit_play).performClick();
        mHost.deliver();
        assertTrue(TimerService.isEditPlaying());
        // The pause sign is hidden while the mix plays and shown once it is paused.
        assertFalse(shown(R.id.play_edit_pause));
        mEdit.findViewById(R.id.play_edit_play).performClick();
        mHost.deliver();
        assertFalse(TimerService.isEditPlaying());
        assertTrue(shown(R.id.play_edit_pause));
        mEdit.findViewById(R.id.play_edit_play).performClick();
        mHost.deliver();

        mEdit.findViewById(R.id.scene_countdown_btn).performClick();
        ((ViewGroup) mEdit.findViewById(R.id.scene_time_list)).getChildAt(0).performClick();
        mHost.waitFor("the countdown", () -> shown(R.id.scene_countdown_time));
        // During a countdown the first back press only warns. The second cancels the timer, stops
        // the mix and finishes the activity.
        mEdit.onBackPressed();
        assertEquals("Press back again to cancel the timer and leave", ShadowToast.getTextOfLatestToast());
        assertFalse(mEdit.isFinishing());
        mEdit.onBackPressed();
        mHost.deliver();
        assertTrue(mEdit.isFinishing());
        assertFalse(TimerService.isEditPlaying());
    }
}
