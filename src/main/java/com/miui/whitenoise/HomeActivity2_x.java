/*
 * Runs the app's main screen, a two-page pager holding a recommended-sounds fragment at index 0
 * and a user-defined fragment at index 1, with a tab indicator, a settings button and an optional
 * permission-advice badge. On creation it blocks on a privacy-consent dialog until the user
 * agrees, then opens whichever page the stored notification target names. Page changes from
 * swipes, tab taps and notification targets all go through changeFragment, which tells the old
 * fragment it is leaving and the new one it is entering. A system content provider's
 * background-control setting, read on create and on resume, decides through shared preferences
 * whether the advice badge is shown.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.whitenoise.adapter.HomeFragmentPagerAdapter;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.fragment.FragmentDefine;
import com.miui.whitenoise.fragment.FragmentRecommend;
import com.miui.whitenoise.interfaces.OnFragmentChange;
import com.miui.whitenoise.interfaces.OnTimerChoiceExpand;
import com.miui.whitenoise.util.AnimationUtils;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.view.OuterViewPager;
import com.miui.whitenoise.view.TabIndicatorView;

import java.util.Locale;

public class HomeActivity2_x extends Activity implements View.OnClickListener, FragmentRecommend.UpdateAdviceViewListener {

    private static final String TAG = "HomeActivity2_x";

    private Animation mInAnimation;
    private Animation mOutAnimation;

    /**
     * True for two seconds after the first back press; a second press inside that window really
     * exits.
     */
    private boolean mToastedFinish;
    private Handler mHandler = new Handler();

    private Fragment mRecommendFragment;
    private Fragment mDefineFragment;
    private HomeFragmentPagerAdapter mFragmentPagerAdapter;

    private TabIndicatorView mIndicatorView;
    private OuterViewPager mViewPager;
    private View mAdvice;
    private View mSetting;
    private View mRootView;

    /**
     * Window flags and the cutout mode are set before setContentView so the layout is inflated
     * into an already translucent, edge-to-edge window. Without prior consent only the dialog runs
     * here; its OK button does the page switch but not the update check.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Util.setTranslucent(getWindow());
        adaptCutout();

        setContentView(R.layout.layout_home);

        SoundEffectApp.setAppRunning(true);

        checkPowkeeperConfigure();
        initView();
        if (SharePreferenceHelper.isUserPrivacyAgreed()) {
            handleSwitch(true);
            UpdateHelper.checkUpdate(this);
        } else {
            showDialog();
        }
    }

    /**
     * Builds the bottom-anchored, full-width consent sheet. It is not cancelable, so back or an
     * outside tap cannot dismiss it: OK records consent and jumps to the notification's page,
     * while Cancel closes the activity.
     */
    private void showDialog() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.layout_user_privacy, null);
        TextView descTv = contentView.findViewById(R.id.txt_privacy_desc);
        // The default locale string, for example "en_US", is passed twice into the format
        // arguments; LinkMovementMethod on the next line makes the resulting HTML links tappable.
        descTv.setText(Html.fromHtml(getString(R.string.user_privacy_desc, Locale.getDefault().toString(), Locale.getDefault().toString())));
        descTv.setMovementMethod(LinkMovementMethod.getInstance());

        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.show();

        Window window = dialog.getWindow();
        WindowManager.LayoutParams p = window.getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(p);
        window.setGravity(Gravity.BOTTOM);
        // The content view is set after show(), when the dialog window has been created, and
        // replaces the dialog's own layout.
        window.setContentView(contentView);
        contentView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SharePreferenceHelper.setUserPrivacyAgreed(true);
                handleSwitch(true);
            }
        });
        contentView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns at once when showPermissionAdviceWindow() is true; otherwise it looks up this
     * package's row in the provider and reads the bgControl column of the first row. The advice
     * mark is set to true for any value other than "noRestrict", including null. If there is no
     * row or no such column, the mark stays unchanged. Any query failure is only printed, and the
     * cursor is closed in every case.
     */
    private void checkPowkeeperConfigure() {
        if (SharePreferenceHelper.showPermissionAdviceWindow()) {
            return;
        }
        Cursor c = null;
        try {
            String where = "pkgName = ?";
            String[] args = {
                    getPackageName(),
            };
            c = getContentResolver().query(Uri.parse("content://com.miui.powerkeeper.configure/userTable"), null, where, args, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int idx = c.getColumnIndex("bgControl");
                if (idx != -1) {
                    String control = c.getString(idx);
                    Log.d("Power keeper battery control:" + control);
                    SharePreferenceHelper.displayPermissionAdviceMark(!"noRestrict".equals(control));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * On API 28 and above the window may draw into a short-edge display cutout; older versions
     * keep the default behaviour.
     */
    private void adaptCutout(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    private void setFullScreen(boolean fullScreen) {
        // Passing 0 clears every system UI flag on the root view, not only the full-screen one.
        mRootView.setSystemUiVisibility(fullScreen ? View.SYSTEM_UI_FLAG_FULLSCREEN : 0);
    }

    private void initView() {
        mSetting = findViewById(R.id.more_setting);
        mAdvice = findViewById(R.id.img_advice);
        mRootView = findViewById(R.id.root_view);
        mAdvice.setVisibility(SharePreferenceHelper.showPermissionAdviceMark() ? View.VISIBLE : View.GONE);
        mSetting.setOnClickListener(this);
        mAdvice.setOnClickListener(this);
        mIndicatorView = new TabIndicatorView(this);
        mIndicatorView.init(findViewById(R.id.fragment_indicator));
        mViewPager = findViewById(R.id.home_view_pager);
        mRecommendFragment = new FragmentRecommend();
        mDefineFragment = new FragmentDefine();
        ((FragmentRecommend) mRecommendFragment).setOnTimerChoiceExpand(mOnTimerChoiceExpand);
        ((FragmentRecommend) mRecommendFragment).setUpdateAdviceViewListener(this);
        mFragmentPagerAdapter = new HomeFragmentPagerAdapter(getFragmentManager(), mRecommendFragment, mDefineFragment);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mInAnimation = AnimationUtils.loadAnimation(R.anim.animation_down);
        mOutAnimation = AnimationUtils.loadAnimation(R.anim.animation_up);
    }

    /**
     * The indicator still holds the previous index when changeFragment reads it, so onItemSelected
     * must run afterwards; swapping the two calls would make the leave and enter notices go to the
     * same page.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            changeFragment(mIndicatorView.getCurrentItem(), position);
            mIndicatorView.onItemSelected(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * While the fragment's timer picker is expanded, paging is locked and the screen goes
     * full-screen. The settings button and indicator slide out with the up animation and come back
     * with the down animation. The advice badge is toggled only when its preference mark is set,
     * so a hidden badge stays hidden.
     */
    private OnTimerChoiceExpand mOnTimerChoiceExpand = new OnTimerChoiceExpand() {

        @Override
        public void onExpand(boolean expand) {
            mViewPager.setCanScroll(!expand);
            setFullScreen(expand);
            if (!expand) {
                mSetting.startAnimation(mInAnimation);
                mIndicatorView.startAnimation(mInAnimation);
                mIndicatorView.setVisibility(View.VISIBLE);
                mSetting.setVisibility(View.VISIBLE);
                if (SharePreferenceHelper.showPermissionAdviceMark()) {
                    mAdvice.setVisibility(View.VISIBLE);
                    mAdvice.startAnimation(mInAnimation);
                }
            } else {
                mSetting.startAnimation(mOutAnimation);
                mIndicatorView.startAnimation(mOutAnimation);
                mSetting.setVisibility(View.GONE);
                mIndicatorView.setVisibility(View.GONE);
                if (SharePreferenceHelper.showPermissionAdviceMark()) {
                    mAdvice.setVisibility(View.GONE);
                    mAdvice.startAnimation(mOutAnimation);
                }
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleSwitch(false);
    }

    /**
     * Re-reads the provider because the user may have changed the background setting in system
     * settings while away; the badge can only be hidden here, never shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPowkeeperConfigure();
        if(!SharePreferenceHelper.showPermissionAdviceMark()){
            setAdviceViewVisible(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (!mToastedFinish) {
            ToastUtils.showShort(this, R.string.toast_to_finish);
            mToastedFinish = true;
            // The reset is posted on the main-thread handler after 2000 ms, so a press at 1.5 s
            // exits while one at 2.5 s shows the toast again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToastedFinish = false;
                }
            }, 2000);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Both indices are looked up in the adapter and cast to OnFragmentChange, so each page
     * fragment must implement that interface.
     */
    private void changeFragment(int currentIndex, int newIndex) {
        ((OnFragmentChange) mFragmentPagerAdapter.getItem(currentIndex)).onLeave();
        ((OnFragmentChange) mFragmentPagerAdapter.getItem(newIndex)).onEnter();
    }

    /**
     * Reads the stored notification index. With isSwitch false, as in onNewIntent, no page change
     * is made, and only the play-edit target still calls swtichActivityFromNotification on the
     * define fragment. An unknown index does nothing.
     */
    public void handleSwitch(boolean isSwitch) {
        int position = SharePreferenceHelper.getNotificationIdex();
        switch (position) {
            // This branch only sends the leave and enter notices for page 0 and does not move the
            // pager.
            case NotificationUtil.TARGET_CLASS_REC:
                if (isSwitch) {
                    changeFragment(mViewPager.getCurrentItem(), 0);
                }
                break;
            case NotificationUtil.TARGET_CLASS_PLAY_EDIT:
                ((FragmentDefine) mDefineFragment).swtichActivityFromNotification();
                // falls through to the define page
            case NotificationUtil.TARGET_CLASS_DEFINE:
                if (isSwitch) {
                    mViewPager.setCurrentItem(1);
                    changeFragment(mViewPager.getCurrentItem(), 1);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tab views carry their page index as a text tag, "0" or "1", parsed here; tapping the
        // page already shown does nothing.
        switch (v.getId()) {
            case R.id.tab_recommend:
            case R.id.tab_selfdefine:
                int itemIndex = Integer.valueOf(v.getTag().toString());
                if (mViewPager.getCurrentItem() != itemIndex) {
                    changeFragment(mViewPager.getCurrentItem(), itemIndex);
                    mViewPager.setCurrentItem(itemIndex);
                }
                break;
            case R.id.img_advice:
                // Devices whose brand is in the supported set get the full permission screen;
                // others get the advice dialog.
                if (AuthorityManagementActivity.sBrandSet.contains(Util.getDeviceBrand())) {
                    startActivity(new Intent(this, AuthorityManagementActivity.class));
                } else {
                    showPermissionAdviceDialog();
                }
                break;
            case R.id.more_setting:
                startActivity(new Intent(this, InstructionActivity.class));
                ((OnFragmentChange) mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem())).onChangeActivity();
                // The "new" mark is cleared only once, and the settings icon is then switched to
                // the plain drawable.
                if (SharePreferenceHelper.displayNewMark()) {
                    SharePreferenceHelper.setDisplayNewMark(false);
                    mSetting.setBackground(getResources().getDrawable(R.drawable.icon_more));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also invoked by the recommend fragment through its listener. Only the OK button and
     * dismissal close it; the row toggles the checkbox, and on dismissal a checked box stores both
     * hide flags and removes the badge.
     */
    @Override
    public void showPermissionAdviceDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.layout_permission_advice_dialog, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        // As with the consent dialog, the view is set after show() so the dialog's own layout does
        // not replace it.
        alertDialog.setContentView(contentView);
        final CheckBox checkBox = contentView.findViewById(R.id.cb_hide_advice);
        contentView.findViewById(R.id.txv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        View hideAdvice = contentView.findViewById(R.id.lyt_hide_advice);
        hideAdvice.setVisibility(View.VISIBLE);
        hideAdvice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (checkBox.isChecked()) {
                    SharePreferenceHelper.hidePermissionAdviceWindow();
                    SharePreferenceHelper.displayPermissionAdviceMark(false);
                    mAdvice.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void setAdviceViewVisible(boolean visible) {
        mAdvice.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Removing the pager listener stops page callbacks from reaching fragments after the activity
     * is gone; the shared data cache is cleared with it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        CacheDataManager.getInstance().clearCache();
    }
}
