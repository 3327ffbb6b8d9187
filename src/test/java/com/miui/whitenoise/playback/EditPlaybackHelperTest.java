/*
 * Robolectric tests for EditPlaybackHelper, which takes lines and dots one element at a time.
 * Elements are built by element(), with type 1 passed to playLine and type 2 to playDot. The
 * helper's private maps and lists are reached by reflection to see its players, loudness enhancers
 * and scheduled dots. Time is stepped with TestSupport.play, and each dot test starts a line
 * first. A dot appears in mDotList only after its preview has played.
 */
package com.miui.whitenoise.playback;

import static com.miui.whitenoise.TestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.audiofx.LoudnessEnhancer;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EditPlaybackHelperTest {

    private final EditPlaybackHelper mHelper = new EditPlaybackHelper();

    @After
    public void tearDown() {
        // clear runs even when an assertion fails midway, so everything a test started is always
        // handed to clear.
        mHelper.clear();
    }

    /**
     * The element's title and audio name are both name, and its one audio URL is name plus ".mp3";
     * engTitle is the part getLineNames joins, as in Rain+Wind.
     */
    private static ElementDetails element(String name, String engTitle, int type, float volume) {
        ElementDetails element = new ElementDetails();
        element.setAudioName(name);
        element.setTitle(name);
        element.setEngTitle(engTitle);
        element.setType(type);
        element.setVolume(volume);
        ElementAudio audio = new ElementAudio();
        audio.setUrl(name + ".mp3");
        element.setAudioUrls(Collections.singletonList(audio));
        return element;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) throws Exception {
        Field field = EditPlaybackHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(mHelper);
    }


    @Test
    public void linesAreAddedOnceAndReleased() throws Exception {
        assertTrue(mHelper.playLine(element("rain", "Rain", 1, 0.5f)));
        assertFalse("a name already playing is not added again", mHelper.playLine(element("rain", "Rain", 1, 0.5f)));
        assertTrue(mHelper.playLine(element("wind", "Wind", 1, 0.5f)));
        // The English titles are joined with + in the order the lines were added.
        assertEquals("Rain+Wind", mHelper.getLineNames());
        assertTrue(mHelper.isPlaying());

        mHelper.pauseAll();
        assertFalse(mHelper.isPlaying());
        // A new line resumes the paused ones so that it doesn't play alone.
        assertTrue(mHelper.playLine(element("fire", "Fire", 1, 0.5f)));
        // mPlayer is keyed by audio name. Rain's playWhenReady is true again after pauseAll only
        // because fire was added.
        Map<String, SimpleExoPlayer> players = field("mPlayer");
        assertTrue(players.get("rain").getPlayWhenReady());

        SimpleExoPlayer rain = players.get("rain");
        // releaseLine leaves the player in STATE_IDLE and removes its title from the names,
        // keeping the other titles in order.
        mHelper.releaseLine("rain");
        assertEquals(Player.STATE_IDLE, rain.getPlaybackState());
        assertEquals("Wind+Fire", mHelper.getLineNames());
        mHelper.releaseLine("wind");
        mHelper.releaseLine("fire");
        // With every line released, the helper reports that it is not playing, and getLineNames
        // gives an empty string rather than null.
        assertFalse(mHelper.isPlaying());
        assertEquals("", mHelper.getLineNames());
    }

    @Test
    public void lineVolumeBecomesALoudnessGain() throws Exception {
        // A volume of 0.75 is expected to give a target gain of -500, in the millibels
        // LoudnessEnhancer uses; the 0.5 delta only absorbs float error.
        mHelper.playLine(element("rain", "Rain", 1, 0.75f));
        // The first volume is applied once the player reports its audio session.
        ShadowLooper.idleMainLooper();
        // The idle above ran what was queued on the main looper, which includes the
        // onAudioSessionId report that SimpleExoPlayer posts to its handler when it is prepared.
        Map<String, LoudnessEnhancer> enhancers = field("mLoudnessEnhancers");
        assertEquals(-500f, enhancers.get("rain").getTargetGain(), 0.5f);

        // The expected gains for the same enhancer are -1000 after adjustLineVolume("rain", 1000)
        // and then 0 after restoreConfigVolume.
        mHelper.adjustLineVolume("rain", 1000);
        assertEquals(-1000f, enhancers.get("rain").getTargetGain(), 0.5f);
        mHelper.restoreConfigVolume();
        assertEquals(0f, enhancers.get("rain").getTargetGain(), 0.5f);
    }

    @Test
    public void aDotIsScheduledAfterItsPreviewEnds() throws Exception {
        mHelper.playLine(element("rain", "Rain", 1, 0.5f));
        ElementDetails bird = element("bird", "Bird", 2, 0.8f);
        bird.setFrequency(1);
        mHelper.playDot(bird);

        // mDotList maps a dot's name to its PlayPoints. It is fetched once and read after each
        // play, which works because field() returns the live map.
        Map<String, List<PlayPoint>> dots = field("mDotList");
        play(300);
        assertTrue("the preview is still playing", dots.isEmpty());
        // After 600 ms the preview is over and bird has one PlayPoint, so the preview ends between
        // 300 and 600 ms in.
        play(300);
        assertEquals(1, dots.get("bird").size());

        // The point starts each time the base line passes its time, here the start of the loop.
        List<PlayBean> players = field("playerList");
        awaitPoint(players);
        assertEquals("bird.mp3", players.get(0).getPlayPoint().getAudioName());

        mHelper.releaseDot("bird");
        // The check comes after a further play(50), so the dot may leave mDotList some time after
        // releaseDot returns rather than inside it.
        play(50);
        assertTrue("a released dot is dropped", dots.isEmpty());

        // The task ended with the last dot; a dot added afterwards gets a new one.
        mHelper.playDot(bird);
        // As before, 600 ms covers the new preview before the wait for the point.
        play(600);
        awaitPoint(players);
        assertEquals("bird.mp3", players.get(0).getPlayPoint().getAudioName());
    }

    /**
     * Steps time 5 ms at a time until a PlayBean appears, for at most 800 steps. Those 4000 ms
     * cover one full pass of the 4 s rain line, whose start the point waits for; if no point came,
     * the assertion fails.
     */
    private static void awaitPoint(List<PlayBean> players) throws InterruptedException {
        for (int i = 0; i < 800 && players.isEmpty(); i++) {
            play(5);
        }
        assertFalse("a point starts", players.isEmpty());
    }

    @Test
    public void aDotReleasedDuringItsPreviewCanBeAddedAgain() throws Exception {
        mHelper.playLine(element("rain", "Rain", 1, 0.5f));
        ElementDetails cricket = element("cricket", "Cricket", 2, 0.8f);
        cricket.setFrequency(1);
        ElementDetails bird = element("bird", "Bird", 2, 0.8f);
        bird.setFrequency(1);
        mHelper.playDot(cricket);
        // 600 ms lets the cricket's preview finish, as in the test above.
        play(600);

        // bird is released while its own preview plays and is then added again at once. The 700 ms
        // that follow are more than the 600 ms that were enough to get a dot past its preview.
        mHelper.playDot(bird);
        mHelper.releaseDot("bird");
        mHelper.playDot(bird);
        play(700);
        Map<String, List<PlayPoint>> dots = field("mDotList");
        // The bird key shows that the second playDot was scheduled even though the dot was
        // released during the first preview.
        assertTrue(dots.containsKey("bird"));
    }
}
