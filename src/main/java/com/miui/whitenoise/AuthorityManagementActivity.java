/*
 * Shows step-by-step instructions for granting one of three background permissions (power saving,
 * self start, lock in background) on a few phone brands, and offers a button that opens the
 * matching system settings screen. onCreate reads the requested type from the launching intent.
 * initView then picks the brand's step table, appends a title and image view for each step, sets
 * the screen title and builds the settings intent through getPermissionDetailIntent and the
 * per-brand builders. updateAdviceView saves the hide-advice checkbox through
 * SharePreferenceHelper when the user opens settings or goes back, and onResume hides that row
 * once the stored flags are both off.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.Util;

import java.util.HashSet;

public class AuthorityManagementActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AuthorityManagementActivity";

    /**
     * Intent extra key carrying one of the three TYPE_ values. The values are also indexes into
     * each brand's content table, so they must stay 0, 1 and 2, in the same order as the rows of
     * those tables.
     */
    public static final String AUTHORITY_TYPE               = "authority_type";
    public static final int TYPE_POWER_SAVING               = 0;
    public static final int TYPE_SELF_START                 = 1;
    public static final int TYPE_LOCAK_BACKGROUND           = 2;

    /**
     * Brand names are compared exactly against the value from Util.getDeviceBrand, so case and
     * spelling must match what that method returns.
     */
    public static final String BRAND_MI                     = "XIAOMI";
    public static final String BRAND_HUAWEI                 = "HUAWEI";
    public static final String BRAND_HONOR                  = "HONOR";
    public static final String BRAND_OPPO                   = "OPPO";
    public static final String BRAND_VIVO                   = "VIVO";

    /**
     * Checked before any brand comparison. A brand missing from this set gets no steps and no
     * settings intent, even if a branch below would match it.
     */
    public static final HashSet<String> sBrandSet           = new HashSet<>();
    private int mAuthorityType;
    private String mBrand;
    private LinearLayout mHideView;

    static {
        sBrandSet.add(BRAND_MI);
        sBrandSet.add(BRAND_HUAWEI);
        sBrandSet.add(BRAND_HONOR);
        sBrandSet.add(BRAND_OPPO);
        sBrandSet.add(BRAND_VIVO);
    }

    /**
     * Each step table lists a string resource followed by its drawable, so even positions hold
     * step texts and odd positions their pictures; appendContentView reads them in pairs.
     */
    private static final int[] sMiPowerSavingContentIds     = new int[] {
            R.string.permission_mi_power_saving_step_one, R.drawable.mi_power_saving_step_one
    };

    private static final int[] sMiSelfStartContentIds       = new int[] {
            R.string.permission_mi_self_start_step_one, R.drawable.mi_self_start
    };

    private static final int[] sMiLockBackgroundContentIds  = new int[] {
            R.string.permission_mi_lock_background_one, R.drawable.mi_lock
    };

    private static final int[] sHuaweiPowerSavingContentIds = new int[] {
            R.string.permission_huawei_power_saving_step1, R.drawable.huawei_self_start1,
            R.string.permission_huawei_power_saving_step2, R.drawable.huawei_self_start2,
            R.string.permission_huawei_power_saving_step3, R.drawable.huawei_self_start3,
            R.string.permission_huawei_power_saving_step4, R.drawable.huawei_self_start4,
            R.string.permission_huawei_power_saving_step5, R.drawable.huawei_self_start5,
    };

    private static final int[] sHuaweiSelfStartContentIds   = new int[] {
            R.string.permission_huawei_self_start_step1, R.drawable.huawei_power_saving_step1,
            R.string.permission_huawei_self_start_step2, R.drawable.huawei_power_saving_step2,
            R.string.permission_huawei_self_start_step3, R.drawable.huawei_power_saving_step3,
            R.string.permission_huawei_self_start_step4, R.drawable.huawei_power_saving_step4,
    };

    private static final int[] sHuaweiLockBackgroundContentIds = new int[] {
            R.string.permission_huawei_lock_background_step1, R.drawable.huawei_lock
    };

    private static final int[] sOppoPowerSavingContentIds     = new int[] {
            R.string.permission_oppo_power_saving_step1, R.drawable.oppo_power_saving_step1,
            R.string.permission_oppo_power_saving_step2, R.drawable.oppo_power_saving_step2,
            R.string.permission_oppo_power_saving_step3, R.drawable.oppo_power_saving_step3,
            R.string.permission_oppo_power_saving_step4, R.drawable.oppo_power_saving_step4,
            R.string.permission_oppo_power_saving_step5, R.drawable.oppo_power_saving_step5,
    };

    private static final int[] sOppoSelfStartContentIds       = new int[] {
            R.string.permission_oppo_self_start_step1, R.drawable.oppo_self_start1,
            R.string.permission_oppo_self_start_step2, R.drawable.oppo_self_start2,
            R.string.permission_oppo_self_start_step3, R.drawable.oppo_self_start3,
            R.string.permission_oppo_self_start_step4, R.drawable.oppo_self_start4,
    };

    private static final int[] sOppoLockBackgroundContentIds = new int[] {
            R.string.permission_oppo_lock_background1, R.drawable.oppo_lock
    };

    private static final int[] sVivoPowerSavingContentIds = new int[] {
            R.string.permission_vivo_power_saving_step1, R.drawable.vivo_power_saving_step1,
            R.string.permission_vivo_power_saving_step2, R.drawable.vivo_power_saving_step2,
            R.string.permission_vivo_power_saving_step3, R.drawable.vivo_power_saving_step3,
            R.string.permission_vivo_power_saving_step4, R.drawable.vivo_power_saving_step4,
    };

    private static final int[] sVivoSelfStartContentIds        = new int[]{
            R.string.permission_vivo_self_start_step1, R.drawable.vivo_self_start1,
            R.string.permission_vivo_self_start_step2, R.drawable.vivo_self_start2,
            R.string.permission_vivo_self_start_step3, R.drawable.vivo_self_start3,
            R.string.permission_vivo_self_start_step4, R.drawable.vivo_self_start4,
    };
    private static final int[] sVivoLockBackgroundContentIds   = new int[]{
            R.string.permission_vivo_lock_background1, R.drawable.vivo_lock
    };

    /**
     * Rows are ordered power saving, self start, lock in background, so contentArray[type] picks
     * the right steps for the TYPE_ constants.
     */
    private static final int[][] sMiContentArray = new int[][] {
            sMiPowerSavingContentIds, sMiSelfStartContentIds, sMiLockBackgroundContentIds
    };

    private static final int[][] sHuaweiContentArray = new int[][] {
            sHuaweiPowerSavingContentIds, sHuaweiSelfStartContentIds, sHuaweiLockBackgroundContentIds
    };

    private static final int[][] sOppoContentArray = new int[][] {
            sOppoPowerSavingContentIds, sOppoSelfStartContentIds, sOppoLockBackgroundContentIds
    };

    private static final int[][] sVivoContentArray = new int[][] {
            sVivoPowerSavingContentIds, sVivoSelfStartContentIds, sVivoLockBackgroundContentIds
    };

    private LinearLayout mContentView;
    private CheckBox mHideCheckBox;
    /**
     * Stays null for the lock-in-background type, because only the power-saving and self-start
     * branches of initView build it. For brands outside sBrandSet, getPermissionDetailIntent
     * returns null.
     */
    private Intent mOpenPermissionIntent                    = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.setTranslucent(getWindow());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_authority_management);
        // A missing extra falls back to TYPE_POWER_SAVING, which is how the play entry of the
        // background menu opens this screen without passing a type.
        mAuthorityType = getIntent().getIntExtra(AUTHORITY_TYPE, TYPE_POWER_SAVING);
        initView(mAuthorityType);
    }

    /**
     * Wires the click targets, fills the step list for the device brand and adjusts which controls
     * are visible for the given type.
     */
    private void initView(int type) {
        mContentView = (LinearLayout) findViewById(R.id.lyt_permission_content);
        mHideCheckBox = (CheckBox) findViewById(R.id.cb_hide_advice);
        findViewById(R.id.img_permission_back).setOnClickListener(this);
        View openButton = findViewById(R.id.btn_open_permission);
        openButton.setOnClickListener(this);
        mHideView = (LinearLayout) findViewById(R.id.lyt_hide_advice);
        mHideView.setOnClickListener(this);

        mBrand = Util.getDeviceBrand();
        if (!TextUtils.isEmpty(mBrand) && sBrandSet.contains(mBrand)) {
            int[][] contentArray = null;
            if (TextUtils.equals(mBrand, BRAND_MI)) {
                contentArray = sMiContentArray;
            } else if (TextUtils.equals(mBrand, BRAND_HUAWEI) || TextUtils.equals(mBrand, BRAND_HONOR)) {
                // Two of the brand constants share this one table, so both show the same steps.
                contentArray = sHuaweiContentArray;
            } else if (TextUtils.equals(mBrand, BRAND_OPPO)) {
                contentArray = sOppoContentArray;
            } else if (TextUtils.equals(mBrand, BRAND_VIVO)) {
                contentArray = sVivoContentArray;
            }
            // type comes straight from the launching intent. Each table has three rows, so the
            // valid types are 0, 1 and 2.
            appendContentView(contentArray[type]);
        }

        String title = "";
        switch (type) {
            case TYPE_POWER_SAVING:
                title = getString(R.string.bg_authority_management_play);
                mOpenPermissionIntent = getPermissionDetailIntent();
                // The hide-advice row stays visible only while at least one of the two stored
                // advice flags is on; when both are off the row is removed.
                if (SharePreferenceHelper.showPermissionAdviceWindow()
                        || SharePreferenceHelper.showPermissionAdviceMark()) {
                } else {
                    mHideView.setVisibility(View.GONE);
                }
                break;
            case TYPE_SELF_START:
                title = getString(R.string.bg_authority_management_self_start);
                mOpenPermissionIntent = getPermissionDetailIntent();
                // The hide-advice option is kept only for the power-saving type, so it is removed
                // for the other two.
                mHideView.setVisibility(View.GONE);
                break;
            case TYPE_LOCAK_BACKGROUND:
                title = getString(R.string.bg_authority_management_lock);
                mHideView.setVisibility(View.GONE);
                // No settings intent is built for this type, so the open button is hidden up
                // front.
                openButton.setVisibility(View.GONE);
                break;
        }
        ((TextView) findViewById(R.id.txv_permission_title)).setText(title);

        // Also hides the button when no activity on the device resolves the chosen settings
        // intent.
        if (!Util.intentAvailable(this, mOpenPermissionIntent)) {
            openButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one title view for each even index and the following image when there is one. A table
     * of 10 entries gives i = 0, 2, 4, 6, 8, which is five title and image pairs; an odd length
     * would end with a title alone.
     */
    private void appendContentView(int[] contentArray) {
        final int arrayLength = contentArray.length;
        for (int i = 0; i < arrayLength; i += 2) {
            // Failures are caught per step, so one bad resource does not stop the remaining steps.
            // A title already added stays even if its image then fails.
            try {
                mContentView.addView(getItemTitleTextView(contentArray[i]));
                if (i + 1 < arrayLength) {
                    mContentView.addView(getItemImageView(contentArray[i + 1]));
                }
            } catch (Exception e) {
                Log.e("AuthorityManagementActivity add view failed:", e);
            }
        }
    }

    private TextView getItemTitleTextView(int viewId) {
        TextView textView = new TextView(this);
        textView.setText(getText(viewId));
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.permission_content_title_text_size));
        textView.setTextColor(getResources().getColor(R.color.permission_content_title_text_color));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)getResources().getDimension(R.dimen.permission_content_margin_top);
        textView.setLayoutParams(lp);
        return textView;
    }

    private ImageView getItemImageView(int viewId) {
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(viewId);
        return imageView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after coming back from the settings
        // screen. The row disappears once updateAdviceView has cleared the flags, and nothing here
        // ever makes it visible again.
        if (SharePreferenceHelper.showPermissionAdviceWindow()
                || SharePreferenceHelper.showPermissionAdviceMark()) {
        } else {
            mHideView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_permission_back:
                onBackPressed();
                break;
            case R.id.btn_open_permission:
                // The hide choice is saved before leaving, so it holds even if the user never
                // returns to this screen.
                updateAdviceView();
                startPermissionDetailActivity(mOpenPermissionIntent);
                break;
            case R.id.lyt_hide_advice:
                // The whole row toggles the checkbox, so a tap anywhere on it counts.
                mHideCheckBox.setChecked(!mHideCheckBox.isChecked());
                break;
        }
    }

    private void updateAdviceView() {
        // An unchecked box writes nothing, so earlier stored choices are left as they are.
        if (mHideCheckBox.isChecked()) {
            SharePreferenceHelper.hidePermissionAdviceWindow();
            SharePreferenceHelper.displayPermissionAdviceMark(false);
        }
    }

    /**
     * Chooses the builder by brand, using the same gate as initView. Returns null for unlisted
     * brands, and otherwise an intent for the current mAuthorityType.
     */
    private Intent getPermissionDetailIntent() {
        Intent intent = null;
        if (!TextUtils.isEmpty(mBrand) && sBrandSet.contains(mBrand)) {
            if (TextUtils.equals(mBrand, BRAND_MI)) {
                intent = getMiPermissionDetailIntent();
            } else if (TextUtils.equals(mBrand, BRAND_HUAWEI) || TextUtils.equals(mBrand, BRAND_HONOR)) {
                intent = getHuaweiPermissionDetailIntent();
            } else if (TextUtils.equals(mBrand, BRAND_OPPO)) {
                intent = getOppoPermissionDetailIntent();
            } else if (TextUtils.equals(mBrand, BRAND_VIVO)) {
                intent = getVivoPermissionDetailIntent();
            }
        }
        return intent;
    }

    private void startPermissionDetailActivity(Intent intent) {
        // Nothing happens when no activity resolves the intent. The advice dialog is shown only
        // when the launch itself throws.
        if (Util.intentAvailable(this, intent)) {
            try {
                this.startActivity(intent);
            } catch (Exception e) {
                Log.e("AuthorityManagementActivity start activity failed:", e);
                showPermissionAdviceDialog();
            }
        }
    }


    /**
     * For power saving this targets a system component by explicit class and passes this app's
     * package name and label as extras. For self start it uses the standard application-details
     * settings action with a package: URI for this app. The lock type leaves a bare intent, though
     * initView never asks for one in that case.
     */
    private Intent getMiPermissionDetailIntent() {
        final Intent intent = new Intent();
        switch (mAuthorityType) {
            case TYPE_POWER_SAVING:
                intent.setAction("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
                intent.setClassName("com.miui.powerkeeper","com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
                intent.putExtra("package_name", SoundEffectApp.getMyApplicationContext().getPackageName());
                intent.putExtra("package_label", SoundEffectApp.getMyApplicationContext().getResources().getString(R.string.app_label));
                break;
            case TYPE_SELF_START:
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                break;
            default:
                break;
        }

        return intent;
    }

    /**
     * Only an explicit component is set, with no action or extras. Any other type returns an empty
     * intent.
     */
    private Intent getHuaweiPermissionDetailIntent() {
        final Intent intent = new Intent();
        switch (mAuthorityType) {
            case TYPE_POWER_SAVING:
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.power.ui.HwPowerManagerActivity");
                break;
            case TYPE_SELF_START:
                intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Same shape as the other brand builders: an explicit settings component for power saving or
     * self start, and an empty intent otherwise.
     */
    private Intent getOppoPermissionDetailIntent() {
        final Intent intent = new Intent();
        switch (mAuthorityType) {
            case TYPE_POWER_SAVING:
                intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerAppsBgSetting");
                break;
            case TYPE_SELF_START:
                intent.setClassName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
                break;
            default:
                break;
        }
        return intent;
    }

    private Intent getVivoPermissionDetailIntent() {
        final Intent intent = new Intent();
        switch (mAuthorityType) {
            case TYPE_POWER_SAVING:
                intent.setClassName("com.iqoo.powersaving", "com.iqoo.powersaving.PowerSavingManagerActivity");
                break;
            case TYPE_SELF_START:
                intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
                break;
            default:
                break;
        }
        return intent;
    }

    /**
     * Public, but reached here only from the failed-launch path in startPermissionDetailActivity.
     */
    public void showPermissionAdviceDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.layout_permission_advice_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // show() comes first so the dialog's window exists; setContentView then replaces the
        // default alert layout with the inflated advice view.
        dialog.show();
        dialog.setContentView(view);

        view.findViewById(R.id.txv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The advice choice is saved after the back handling, so the checkbox state is stored
        // whether the user leaves with the back key or with the back image, which also calls this
        // method.
        super.onBackPressed();
        updateAdviceView();
    }
}
