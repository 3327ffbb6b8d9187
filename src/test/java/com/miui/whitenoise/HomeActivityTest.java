/*
 * Covers the home activity's first run and its toolbar. On a fresh start the privacy dialog shows.
 * Agreeing stores consent, opens the recommend page and plays its first scene, while declining
 * finishes the activity. Later starts skip the dialog. The permission-advice window hides after a
 * tap and stays hidden on later starts. Intents from the home screen are only recorded by
 * Robolectric, and the Host delivers intents meant for the app's services.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.service.TimerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends AppTest {

    /**
     * Fails the test unless a dialog was shown and is still showing. ShadowDialog remembers the
     * most recent dialog across activities, so a stale one would also pass unless it has been
     * reset.
     */
    private AlertDialog privacyDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("the privacy dialog shows on the first run", dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void agreeingStoresConsentAndOpensTheRecommendPage() {
        ActivityController<HomeActivity2_x> controller = Robolectric.buildActivity(HomeActivity2_x.class).setup();
        // Runs posted work and hands started service intents to their services before the dialog
        // is read.
        mHost.deliver();
        AlertDialog dialog = privacyDialog();
        assertFalse(SharePreferenceHelper.isUserPrivacyAgreed());

        // The buttons belong to the dialog's own layout, so they are found through the window's
        // decor view rather than through AlertDialog's standard buttons.
        dialog.getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
        mHost.deliver();
        assertFalse(dialog.isShowing());
        assertTrue(SharePreferenceHelper.isUserPrivacyAgreed());
        HomeActivity2_x home = controller.get();
        assertFalse(home.isFinishing());
        // Page 0 of the home pager is the recommend page.
        assertEquals(0, ((android.support.v4.view.ViewPager) home.findViewById(R.id.home_view_pager)).getCurrentItem());
        // The recommend page shows the first bundled scene and plays it.
        assertEquals("Forest", ((TextView) home.findViewById(R.id.scene_text_title)).getText().toString());
        assertTrue(TimerService.isRecommendPlaying());

        // The next start asks no more.
        ShadowDialog.reset();
        Robolectric.buildActivity(HomeActivity2_x.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void thePermissionAdviceWindowShowsUntilTapped() {
        ActivityController<HomeActivity2_x> controller = Robolectric.buildActivity(HomeActivity2_x.class).setup();
        mHost.deliver();
        privacyDialog().getWindow().getDecorView().findViewById(R.id.btn_ok).performClick();
        mHost.deliver();
        HomeActivity2_x home = controller.get();
        View window = home.findViewById(R.id.lyt_permission_advice);
        assertEquals(View.VISIBLE, window.getVisibility());
        // Before the tap, the window shows and the small advice image is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.img_advice).getVisibility());

        // This brand is not listed, so the tap opens the advice dialog.
        window.performClick();
        assertEquals(View.GONE, window.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_advice).getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.cb_hide_advice));

        // A fresh activity after the tap keeps the window hidden, so the tap's effect is
        // persisted, not held only in the old activity.
        HomeActivity2_x next = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        assertEquals(View.GONE, next.findViewById(R.id.lyt_permission_advice).getVisibility());
    }

    @Test
    public void decliningFinishes() {
        HomeActivity2_x home = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        // Declining is checked without deliver; the activity is already finishing by the time the
        // click returns.
        privacyDialog().getWindow().getDecorView().findViewById(R.id.btn_cancel).performClick();
        assertTrue(home.isFinishing());
        assertFalse(SharePreferenceHelper.isUserPrivacyAgreed());
    }

    @Test
    public void theSettingsButtonOpensTheSettings() {
        // Consent is stored ahead so setup() shows no privacy dialog in front of the toolbar.
        SharePreferenceHelper.setUserPrivacyAgreed(true);
        HomeActivity2_x home = Robolectric.buildActivity(HomeActivity2_x.class).setup().get();
        home.findViewById(R.id.more_setting).performClick();
        // Robolectric only records the started intent, so the home activity stays in place and its
        // button remains visible.
        assertEquals(InstructionActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, home.findViewById(R.id.more_setting).getVisibility());
    }
}
