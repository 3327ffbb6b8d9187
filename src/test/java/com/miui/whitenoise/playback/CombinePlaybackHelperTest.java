/*
 * Robolectric tests that feed CombinePlaybackHelper a JSON scene of one looping line and two timed
 * points, step time with TestSupport.play, and then check which players exist. The helper's
 * private lists linePlayerList and playerList are read by reflection. The tests treat each
 * PlayBean in playerList as a point that is playing now. Every expected result follows from the
 * scene's start times and the running total of the play arguments. tearDown clears the helper
 * after each test.
 */
package com.miui.whitenoise.playback;

import static com.miui.whitenoise.TestSupport.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.miui.whitenoise.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CombinePlaybackHelperTest {

    /** A 4 s rain line and two bird dots at 300 ms and 1200 ms. */
    private static final String SCENE = "["
            + "{\"audioName\":\"rain.mp3\",\"isLineAudio\":true,\"volume\":0.5},"
            + "{\"audioName\":\"bird.mp3\",\"isPointAudio\":true,\"startPlayTime\":1200,\"volume\":0.8},"
            + "{\"audioName\":\"cricket.mp3\",\"isPointAudio\":true,\"startPlayTime\":300,\"volume\":0.8}]";

    private final CombinePlaybackHelper mHelper = new CombinePlaybackHelper();

    @After
    public void tearDown() {
        // clear runs after every test, pass or fail. pauseResumeAndClear shows that clear leaves
        // the line player idle, so no player from one test is still playing when the next one
        // starts.
        mHelper.clear();
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> field(String name) throws Exception {
        Field field = CombinePlaybackHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return new ArrayList<>((List<T>) field.get(mHelper));
    }

    /**
     * Gives the clip names behind the current PlayBeans, in list order; an empty list means no
     * point is playing, and [cricket.mp3] means exactly that one is.
     */
    private List<String> playingDots() throws Exception {
        List<String> names = new ArrayList<>();
        for (PlayBean bean : this.<PlayBean>field("playerList")) {
            names.add(bean.getPlayPoint().getAudioName());
        }
        return names;
    }


    @Test
    public void linesLoopAndDotsStartAtTheirTimesThenEnd() throws Exception {
        mHelper.playback(SCENE);
        List<SimpleExoPlayer> lines = field("linePlayerList");
        assertEquals(1, lines.size());
        assertTrue(mHelper.isPlaying());
        // execute() queues this task on AsyncTask's serial executor, which runs one task at a
        // time. The 1 s get below therefore succeeds only if nothing the helper started is holding
        // that queue; otherwise get throws TimeoutException.
        AsyncTask<Void, Void, String> other = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                return "done";
            }
        };
        assertEquals("the app's other background work goes on", "done", other.execute().get(1, TimeUnit.SECONDS));

        // The running total of play is 250 ms, short of the cricket's 300 ms, so no point has
        // started yet; after the next call it is 400 ms and the cricket is playing.
        play(250);
        assertTrue(playingDots().isEmpty());
        play(150);
        assertEquals("[cricket.mp3]", playingDots().toString());
        // The 500 ms clip ends and its player is dropped.
        play(500);
        // The total is now 900 ms: the cricket started at 300 ms and its 500 ms clip ended at 800
        // ms, while the bird's 1200 ms is still ahead.
        assertTrue(playingDots().isEmpty());
        play(500);
        // At 1400 ms the bird, due at 1200 ms, is the only point playing.
        assertEquals("[bird.mp3]", playingDots().toString());

        // The line repeats: past its 4 s it is still playing, from the start again.
        play(3200);
        // The total reaches 4600 ms, when a one-shot 4 s clip would be in STATE_ENDED. The looping
        // line is still ready, and its position has wrapped to 4600 − 4000 = 600 ms, hence the
        // bound of 1000.
        assertEquals(Player.STATE_READY, lines.get(0).getPlaybackState());
        assertTrue(lines.get(0).getCurrentPosition() < 1000);
    }

    @Test
    public void aSceneOfDotsAloneScansNothing() throws Exception {
        mHelper.playback("[{\"audioName\":\"bird.mp3\",\"isPointAudio\":true,\"startPlayTime\":0}]");
        // The scan is the helper's private AsyncTask. The get below throws ExecutionException if
        // the task failed and TimeoutException if it is still running after 1 s.
        AsyncTask<?, ?, ?> scan = TestSupport.field(mHelper, "updateTask");
        // The scan ends at once rather than failing on the missing line.
        scan.get(1, TimeUnit.SECONDS);
        // With no line, the bird never starts even though it is due at 0 ms, and the helper
        // reports that it is not playing.
        assertFalse(mHelper.isPlaying());
        assertTrue(playingDots().isEmpty());
    }

    @Test
    public void pauseResumeAndClear() throws Exception {
        mHelper.playback(SCENE);
        // Pausing 100 ms in leaves the cricket, due at 300 ms, still ahead.
        play(100);
        mHelper.pause();
        assertTrue(mHelper.isPaused());
        SimpleExoPlayer line = this.<SimpleExoPlayer>field("linePlayerList").get(0);
        long position = line.getCurrentPosition();
        // If these 400 ms counted, the scene would be at 500 ms with the cricket started. The
        // unchanged position and the empty dot list show that pause stopped both the line and the
        // timing of the points.
        play(400);
        assertEquals("a paused line keeps its place", position, line.getCurrentPosition());
        assertTrue("no dot starts while paused", playingDots().isEmpty());

        assertTrue(mHelper.resume());
        assertTrue(mHelper.isPlaying());
        // Only playing time counts: 100 ms before the pause plus 300 ms now gives 400 ms, which is
        // past the cricket's 300 ms start and before its clip ends at 800 ms.
        play(300);
        assertEquals("[cricket.mp3]", playingDots().toString());

        // line is the player fetched before the pause, so its state after clear can still be
        // checked here.
        mHelper.clear();
        assertFalse(mHelper.isPlaying());
        assertEquals(Player.STATE_IDLE, line.getPlaybackState());
        assertTrue(playingDots().isEmpty());
        // The same scene plays again after a clear.
        mHelper.playback(SCENE);
        assertTrue(mHelper.isPlaying());
    }
}
