/*
 * Covers the recommend page of the home screen. launch sets the network, builds the home activity
 * with consent already stored, and delivers pending service intents. Bundled scenes play at once,
 * and the server's two scenes join the pager and are saved. Their thumbnails and audio are fetched
 * on Wi-Fi. On mobile data nothing is fetched ahead, and a download waits for the user's grant.
 * Being offline shows a reload view. The current page and its views are read from the pager
 * adapter's private field.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.database.SceneHelper;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.PicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends ServerTest {

    /**
     * Set by launch; pager(), title() and currentPage() read from it.
     */
    private HomeActivity2_x mHome;

    @Before
    public void setUp() {
        SharePreferenceHelper.setUserPrivacyAgreed(true);
    }

    private void launch(int network) {
        mHost.setNetwork(network);
        mHome = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        // Runs posted work and hands started service intents to their services, so the first scene
        // is already playing when the test resumes.
        mHost.deliver();
    }

    private ViewPager pager() {
        return mHome.findViewById(R.id.recommend_list);
    }

    private String title() {
        return ((TextView) mHome.findViewById(R.id.scene_text_title)).getText().toString();
    }

    private View currentPage() {
        // The adapter's current page is the view of the page now shown, so its child views belong
        // to that scene.
        return TestSupport.field(pager().getAdapter(), "mCurrentView");
    }

    @Test
    public void bundledScenesPlayThenTheServersScenesArriveAndPlay() throws Exception {
        launch(ConnectivityManager.TYPE_WIFI);
        assertEquals("Forest", title());
        assertTrue("a bundled scene plays at once", TimerService.isRecommendPlaying());

        // Four pages are the two bundled scenes plus the server's two; only the server's scenes
        // appear in SceneHelper.
        mHost.waitFor("the server's scenes", () -> pager().getAdapter().getCount() == 4);
        List<String> saved = new ArrayList<>();
        for (Scene scene : SceneHelper.getScenes()) {
            saved.add(scene.getTitle());
        }
        assertEquals("[thunderstorm, seaside]", saved.toString());
        mHost.waitFor("thumbnails and audio", () -> PicUtils.isImageCached("thunderstorm.jpg")
                && AudioUtils.isAudioCached("heavy_rain.mp3") && AudioUtils.isAudioCached("thunder.mp3"));

        // A swipe plays the next scene.
        pager().setCurrentItem(1);
        mHost.deliver();
        assertEquals("Campfire", title());
        assertTrue(TimerService.isRecommendPlaying());
        // Page 2 is the first server scene; it plays only after its play JSON is stored.
        pager().setCurrentItem(2);
        mHost.waitFor("the downloaded scene to play", () -> TimerService.isRecommendPlaying()
                && SceneHelper.getScene(sceneTitled("thunderstorm")).getPlayJson() != null);
        assertEquals("Thunderstorm", title());

        // A tap pauses, another resumes.
        View image = currentPage().findViewById(R.id.scene_image);
        // The same image view is tapped twice: once to pause, which shows the play/pause sign, and
        // once to resume.
        image.performClick();
        mHost.deliver();
        assertFalse(TimerService.isRecommendPlaying());
        assertEquals(View.VISIBLE, currentPage().findViewById(R.id.scene_play_pause).getVisibility());
        image.performClick();
        mHost.deliver();
        assertTrue(TimerService.isRecommendPlaying());
    }

    @Test
    public void offlineShowsReloadAndMobileDataAsksBeforeDownloading() throws Exception {
        launch(ConnectivityManager.TYPE_MOBILE);
        mHost.waitFor("the server's scenes", () -> pager().getAdapter().getCount() == 4);
        // The server's scenes arrive on mobile data, but their audio is not fetched ahead without
        // the grant.
        assertFalse("no prefetch on mobile data without the grant", AudioUtils.isAudioCached("surf.mp3"));

        mHost.setNetwork(-1);
        // Page 3 is the second server scene; with no network it shows the no-network view instead
        // of playing.
        pager().setCurrentItem(3);
        mHost.deliver();
        assertEquals(View.VISIBLE, currentPage().findViewById(R.id.scene_no_network).getVisibility());

        mHost.setNetwork(ConnectivityManager.TYPE_MOBILE);
        currentPage().findViewById(R.id.scene_reload).performClick();
        mHost.deliver();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("mobile data asks first", dialog.isShowing());
        assertFalse(AudioUtils.isAudioCached("surf.mp3"));

        // The positive button stores the grant, and only then does the scene's audio download and
        // play.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHost.deliver();
        assertTrue(SharePreferenceHelper.isDataDownloadGrant());
        mHost.waitFor("the scene to download and play", () -> TimerService.isRecommendPlaying()
                && AudioUtils.isAudioCached("surf.mp3"));
        assertEquals("Seaside", title());
    }

    /**
     * Builds a Scene that holds only the title, used as the key for SceneHelper.getScene.
     */
    private static Scene sceneTitled(String title) {
        Scene scene = new Scene();
        scene.setTitle(title);
        return scene;
    }
}
