/*
 * Drives the settings screen and the permission-guide screens under Robolectric, checking what
 * they show, which intents their rows start and what the guide page saves when it closes. Each
 * test first clears the app's leftover singletons and media files, then builds an activity through
 * its full lifecycle. It then clicks views and reads the shadow's queue of started activities. The
 * brand set on the build decides whether the permission row appears and how many steps a guide
 * lists.
 */
package com.miui.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Reads a TextView's current text as a plain String; the cast fails if the id names another
     * kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheVersionAndQqAndCopyAndShare() {
        // Saved before the activity is built, so the value is already in place when setup fills
        // the screen.
        SharePreferenceHelper.saveAppConfigQQ("123456");
        InstructionActivity settings = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        assertEquals("Version 1.0", text(settings, R.id.tv_desc));
        assertEquals("123456", text(settings, R.id.setting_qq_number));
        // Weibo and QQ are for Chinese only; no known brand, no permission row.
        assertEquals(View.GONE, settings.findViewById(R.id.setting_weibo_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_qq_layout).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.setting_authority_management).getVisibility());

        // The copy row puts the address on the system clipboard, and the first item of the primary
        // clip holds it.
        settings.findViewById(R.id.setting_copy_mail).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("whitenoise@app.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        settings.findViewById(R.id.setting_share_layout).performClick();
        // getNextStartedActivity removes the oldest started intent from the shadow's queue, so
        // each call sees what the latest click started.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in its EXTRA_INTENT extra, and only the link at
        // the end of the text is checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.app.example/zt/whitenoise.html"));

        // The privacy link carries the locale as a lang query, en_US under the test's default
        // locale.
        settings.findViewById(R.id.setting_privacy_policy).performClick();
        assertEquals("http://www.app.example/res/doc/privacy.html?lang=en_US",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void aKnownBrandGetsThePermissionGuides() {
        // The brand is set before the activity is built, so the screen sees it while setting up.
        // Robolectric restores the build values between tests, so other tests keep the default
        // brand.
        ShadowBuild.setBrand("Xiaomi");
        InstructionActivity settings = Robolectric.buildActivity(InstructionActivity.class).setup().get();
        settings.findViewById(R.id.setting_authority_management).performClick();
        Intent guides = shadowOf(settings).getNextStartedActivity();
        assertEquals(BackgroundAuthorityManagementActivity.class.getName(), guides.getComponent().getClassName());

        // Building the list screen from the started intent gives it the same extras the click
        // would have launched it with.
        BackgroundAuthorityManagementActivity list = Robolectric.buildActivity(
                BackgroundAuthorityManagementActivity.class, guides).setup().get();
        list.findViewById(R.id.bg_management_self_start).performClick();
        Intent selfStart = shadowOf(list).getNextStartedActivity();
        // The self-start row tells the guide page which permission to explain through the
        // AUTHORITY_TYPE int extra; the -1 default would show the extra was missing.
        assertEquals(AuthorityManagementActivity.TYPE_SELF_START,
                selfStart.getIntExtra(AuthorityManagementActivity.AUTHORITY_TYPE, -1));

        AuthorityManagementActivity page = Robolectric.buildActivity(AuthorityManagementActivity.class, selfStart).setup().get();
        assertEquals("Allow auto start", text(page, R.id.txv_permission_title));
        LinearLayout steps = page.findViewById(R.id.lyt_permission_content);
        // For this brand the self-start guide is one text step followed by one picture.
        assertEquals(2, steps.getChildCount());
        assertEquals("Open Autostart and switch White Noise on", ((TextView) steps.getChildAt(0)).getText().toString());
        assertTrue(steps.getChildAt(1) instanceof ImageView);
        // Nothing on this device answers the brand's settings intent.
        assertEquals(View.GONE, page.findViewById(R.id.btn_open_permission).getVisibility());
    }

    @Test
    public void theHideAdviceChoiceIsSavedOnLeaving() {
        ShadowBuild.setBrand("vivo");
        // Built with no intent, so no AUTHORITY_TYPE extra is given, yet for this brand the page
        // still fills eight content rows.
        AuthorityManagementActivity page = Robolectric.buildActivity(AuthorityManagementActivity.class).setup().get();
        assertEquals(8, ((LinearLayout) page.findViewById(R.id.lyt_permission_content)).getChildCount());
        assertTrue(SharePreferenceHelper.showPermissionAdviceWindow());
        // Both advice flags are read only after the back button has finished the page, which is
        // where the choice is saved.
        page.findViewById(R.id.lyt_hide_advice).performClick();
        page.findViewById(R.id.img_permission_back).performClick();
        assertTrue(page.isFinishing());
        assertFalse(SharePreferenceHelper.showPermissionAdviceWindow());
        assertFalse(SharePreferenceHelper.showPermissionAdviceMark());
    }
}
