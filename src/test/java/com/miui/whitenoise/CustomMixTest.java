/*
 * Drives the custom-mix tab of the home screen against the server's elements. openMix builds the
 * home activity, switches tabs and waits until the grid holds both the seeded and the downloaded
 * elements. Cells are tapped through the Host, and the timer service's edit helper is read by
 * reflection to see which sounds really loop. The test covers the default choice, downloading a
 * missing sound, the three-sound limit, pausing, and restoring the last edit after the activity is
 * destroyed and reopened.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.playback.EditPlaybackHelper;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.PicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class CustomMixTest extends ServerTest {

    /** The grid's first row holds the header's placeholder cells. */
    private static final int HEADER_CELLS = 3;

    /**
     * The home activity from the latest openMix; grid() and names() read their views from it, so
     * openMix must run first.
     */
    private HomeActivity2_x mHome;

    @Before
    public void setUp() {
        // With consent already stored, the home activity starts without the first-run privacy
        // dialog.
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        mHost.setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private ActivityController<HomeActivity2_x> openMix() throws InterruptedException {
        ActivityController<HomeActivity2_x> controller = Robolectric.buildActivity(HomeActivity2_x.class).setup();
        mHome = controller.get();
        mHome.findViewById(R.id.tab_selfdefine).performClick();
        // With HEADER_CELLS = 3 the adapter must report 6 + 2 * 3 = 12 entries before any cell can
        // be tapped.
        mHost.waitFor("the seeded and the server's elements", () -> grid().getAdapter() != null
                && grid().getAdapter().getCount() == 6 + 2 * HEADER_CELLS);
        return controller;
    }

    private GridView grid() {
        return mHome.findViewById(R.id.define_grid_layout);
    }

    private String names() {
        return ((TextView) mHome.findViewById(R.id.define_play_names)).getText().toString();
    }

    private String playingLines() {
        // The timer service is taken from the Host, so it is the same instance the app started,
        // and its private helper holds the lines that are actually looping.
        EditPlaybackHelper helper = TestSupport.field(mHost.service(TimerService.class.getName()), "mEditPlaybackHelper");
        return helper.getLineNames();
    }

    private void tap(String title) throws InterruptedException {
        mHost.tapCell(grid(), title);
    }

    @Test
    public void chooseDownloadPlayAndComeBackToTheLastEdit() throws Exception {
        ActivityController<HomeActivity2_x> controller = openMix();
        // With no last edit, the first two are chosen.
        assertEquals("Rain/Wind", names());
        assertFalse(AudioUtils.isAudioCached("stream"));
        // The server's elements have no bundled icon, so theirs are fetched.
        mHost.waitFor("the server's icons", () -> PicUtils.isImageCached("stream.png")
                && PicUtils.isImageCached("heavy_rain.png"));

        // Stream's audio isn't here yet: it downloads, then loops with the others.
        tap("Stream");
        mHost.waitFor("stream to download and play", () -> AudioUtils.isAudioCached("stream")
                && playingLines().contains("Stream"));
        assertTrue(TimerService.isEditPlaying());
        assertEquals("Rain/Wind/Stream", names());

        tap("Fire");
        // A fourth sound is refused with a toast, and nothing new starts playing.
        assertEquals("Up to three sounds can play together", ShadowToast.getTextOfLatestToast());
        assertFalse(playingLines().contains("Fire"));

        // The play button sends an intent to the timer service, and deliver hands it over, so the
        // playing state changes only after deliver.
        mHome.findViewById(R.id.define_play_iv).performClick();
        mHost.deliver();
        assertFalse(TimerService.isEditPlaying());
        mHome.findViewById(R.id.define_play_iv).performClick();
        mHost.deliver();
        assertTrue(TimerService.isEditPlaying());

        tap("Wind");
        // Tapping a chosen sound removes it from the names and stops its line.
        assertEquals("Rain/Stream", names());
        assertFalse(playingLines().contains("Wind"));

        // The next visit comes back to the last edit.
        controller.pause().stop().destroy();
        mHost.deliver();
        TestSupport.reset();
        openMix();
        mHost.waitFor("the last edit", () -> "Rain/Stream".equals(names()));
    }
}
