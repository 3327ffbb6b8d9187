/*
 * Runs a custom mix of "line" sounds, with a volume slider for each, and lets the user switch
 * extra "dot" sounds on and off from a grid. The selected line sounds come from CacheDataManager
 * in onCreate, and each becomes a PlayPoint whose audio name routes slider moves to TimerService.
 * All playback goes through static TimerService calls. The activity only keeps mIsPlaying and
 * mirrors it in the pause overlay, while BottomPlayHolder callbacks keep that flag in step.
 * Volumes are written into the material objects when the user releases a slider, and saved as JSON
 * when the adjust panel closes.
 */
package com.miui.whitenoise;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miui.whitenoise.adapter.DotItemAdapter;
import com.miui.whitenoise.bean.AudioParameter;
import com.miui.whitenoise.bean.DotGridItem;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.OnTimeChosed;
import com.miui.whitenoise.interfaces.OnTimerBtnClick;
import com.miui.whitenoise.interfaces.OnTimerComplete;
import com.miui.whitenoise.interfaces.PlackbackListener;
import com.miui.whitenoise.playback.BottomPlayHolder;
import com.miui.whitenoise.playback.EditPlaybackHelper;
import com.miui.whitenoise.playback.PlayPoint;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.AnimationUtils;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PlayAndEditActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        AdapterView.OnItemClickListener {

    private static final float SEEK_BAR_MAX = 100f;

    public static final String EXTRA_SCENE_LIST = "extra_scene_list";
    /**
     * Index i here matches seek bar i and mPlaypointList entry i. Entries are changed in place
     * when their volume is set or defaulted.
     */
    private List<ElementDetails> mSelectedLineMaterial;
    /**
     * Dot sounds currently switched on in the grid, in the order they were picked; initData starts
     * it empty.
     */
    private List<ElementDetails> mSelectedDotMaterial;

    private SeekBar[] mSeekbar;
    private TextView[] mSeekTitle;

    private View mEditPlayView;
    private View mPauseView;
    private View mDotLayout;
    private View mAdjustLayout;
    private View mBack;
    private View mRootView;
    private Animation mLayoutInAnimation;
    private Animation mLayoutOutAnimation;

    private BottomPlayHolder mBottomPlayHolder;

    private GridView mDotGridView;
    private DotItemAdapter mDotItemAdapter;

    /**
     * Chooses which line sound's colours paint the background; initData sets it to the last entry.
     */
    private int mBGIndex;
    /**
     * Stays true for 2000 ms after the countdown warning toast, so a second back press in that
     * window finishes the screen and pauses playback.
     */
    private boolean mToastFinish;
    private Handler mHandler = new Handler();
    /**
     * Read from TimerService in parseData, then flipped by the play button and overwritten by the
     * holder's playback listener.
     */
    private boolean mIsPlaying;

    private List<PlayPoint> mPlaypointList;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Util.setTranslucent(getWindow());
        super.onCreate(savedInstanceState);
        // With no selected line sounds, the layout is never inflated and mBottomPlayHolder stays
        // null, which is why onDestroy checks it.
        if (!parseData()) {
            ToastUtils.showShort(this, R.string.line_material_one_limit);
            finish();
        } else {
            // Order matters: initBottomHolder needs mRootView from initView, and initData uses
            // views and the holder created by both.
            setContentView(R.layout.layout_play_eidt);
            initView();
            initBottomHolder();
            initData();
            mLayoutInAnimation = AnimationUtils.loadAnimation(R.anim.fade_in);
            mLayoutOutAnimation = AnimationUtils.loadAnimation(R.anim.fade_out);
            mBottomPlayHolder.bindService(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch through a new intent marks this screen again as the notification target.
        SharePreferenceHelper.setNotificationIndex(NotificationUtil.TARGET_CLASS_PLAY_EDIT);
    }

    /**
     * Returns false for a null or empty selection. It sets the notification target before that
     * check, so the target is set even when the screen then closes.
     */
    private boolean parseData() {
        SharePreferenceHelper.setNotificationIndex(NotificationUtil.TARGET_CLASS_PLAY_EDIT);
        mSelectedLineMaterial = CacheDataManager.getInstance().getSelectedMaterialList();
        if(mSelectedLineMaterial != null && !mSelectedLineMaterial.isEmpty()) {
            mPlaypointList = new ArrayList<>();
            for(ElementDetails detail : mSelectedLineMaterial) {
                PlayPoint playPoint = new PlayPoint();
                playPoint.getDataFromMaterial(detail);
                mPlaypointList.add(playPoint);
            }
            // Must be read before initView, which uses it to show or hide the pause overlay.
            mIsPlaying = TimerService.isEditPlaying();
            TimerService.updateDefineNotification();
            return true;
        }
        return false;
    }

    private void initView() {
        mRootView = findViewById(R.id.play_edit_root_view);
        mDotGridView = (GridView) findViewById(R.id.play_edit_dot_grid);
        mPauseView = findViewById(R.id.play_edit_pause);
        mAdjustLayout = findViewById(R.id.play_edit_layout);
        mBack = findViewById(R.id.play_edit_finish);
        mEditPlayView = findViewById(R.id.play_edit_play);
        mDotLayout = findViewById(R.id.play_edit_dot_layout);

        // There are three fixed slider slots; the tag stores each slot's index for the SeekBar
        // callbacks.
        mSeekTitle = new TextView[3];
        mSeekbar = new SeekBar[3];
        mSeekTitle[0] = (TextView) findViewById(R.id.line_scene_title_1);
        mSeekTitle[1] = (TextView) findViewById(R.id.line_scene_title_2);
        mSeekTitle[2] = (TextView) findViewById(R.id.line_scene_title_3);
        mSeekbar[0] = (SeekBar) findViewById(R.id.line_scene_seek_1);
        mSeekbar[1] = (SeekBar) findViewById(R.id.line_scene_seek_2);
        mSeekbar[2] = (SeekBar) findViewById(R.id.line_scene_seek_3);
        for (int i = 0; i < mSeekbar.length; i++) {
            SeekBar seekBar = mSeekbar[i];
            seekBar.setTag(i);
            seekBar.setOnSeekBarChangeListener(this);
        }
        mDotItemAdapter = new DotItemAdapter();
        mDotItemAdapter.init();
        mDotGridView.setAdapter(mDotItemAdapter);
        mDotGridView.setOnItemClickListener(this);
        mPauseView.setVisibility(mIsPlaying ? View.GONE : View.VISIBLE);
        mBack.setOnClickListener(this);
        findViewById(R.id.play_edit_play).setOnClickListener(this);
        findViewById(R.id.play_edit_layout_close).setOnClickListener(this);
        findViewById(R.id.play_edit_dot_layout_close).setOnClickListener(this);
    }

    private void initBottomHolder() {
        mBottomPlayHolder = new BottomPlayHolder(false);
        mBottomPlayHolder.initView(mRootView);
        // The holder's adjust button is shown and its clicks go to this activity's onClick.
        mBottomPlayHolder.getAdjustView().setVisibility(View.VISIBLE);
        mBottomPlayHolder.getAdjustView().setOnClickListener(this);
        mBottomPlayHolder.setOnTimerBtnClickListener(new OnTimerBtnClick() {
            @Override
            public void onTimerClick(boolean open) {
                // While the timer panel is open the back button is hidden so the two do not
                // overlap.
                mBack.setVisibility(open ? View.GONE : View.VISIBLE);
            }
        });
        mBottomPlayHolder.setOnTimerComplete(new OnTimerComplete() {
            @Override
            public void onComplete() {
                // When the countdown ends, clicking the play button while playing pauses playback
                // through the same path as a user tap.
                if (mIsPlaying) {
                    mEditPlayView.performClick();
                }
            }
        });
        mBottomPlayHolder.setPlackbackListener(new PlackbackListener() {
            @Override
            public void onPlayStateChange(boolean play) {
                // Keeps the flag and the overlay in step with playback changes that the holder
                // reports.
                mIsPlaying = play;
                mPauseView.setVisibility(mIsPlaying ? View.GONE : View.VISIBLE);
            }
        });
        mBottomPlayHolder.setOnTimeChosed(new OnTimeChosed() {
            @Override
            public void onChosen(int time) {
                // Picking a timer while paused starts playback through the play button, so the
                // flag and the overlay update together.
                if (!mIsPlaying) {
                    mEditPlayView.performClick();
                }
            }
        });
        mBottomPlayHolder.setDotClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dot button opens the grid panel and hides back until hideDotChooseLayout
                // restores it.
                mDotLayout.setVisibility(View.VISIBLE);
                mBack.setVisibility(View.GONE);
            }
        });
    }

    private void pause() {
        TimerService.pauseEditPlayback();
    }

    private void play() {
        TimerService.resumeEditPlayback();
    }

    private GradientDrawable getGradientDrawable() {
        // A new drawable is built on each call, so the root view and the adjust panel each get
        // their own instance, filled with the chosen entry's gradient colours from top to bottom.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                mSelectedLineMaterial.get(mBGIndex).getGradientColor());
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        return gradientDrawable;
    }

    private void initData() {
        // parseData guarantees a non-empty list, so this is the last index; for example, three
        // sounds give index 2.
        mBGIndex = mSelectedLineMaterial.size() > 0 ? mSelectedLineMaterial.size()-1 : 0;
        mRootView.setBackground(getGradientDrawable());

        mAdjustLayout.setBackground(getGradientDrawable());

        mBottomPlayHolder.setTitle(getString(R.string.tab_title_selfdefine));
        mBottomPlayHolder.setDesp(EditPlaybackHelper.getDisplayTitles(mSelectedLineMaterial, "/"));

        for (int i = 0; i < mPlaypointList.size(); i++) {
            mSeekTitle[i].setVisibility(View.VISIBLE);
            mSeekbar[i].setVisibility(View.VISIBLE);

            if (Util.isZh()) {
                mSeekTitle[i].setText(mSelectedLineMaterial.get(i).getTitle());
            } else {
                mSeekTitle[i].setText(mSelectedLineMaterial.get(i).getEngTitle());
            }
            // Seek bar progress is the volume scaled by 2000
            mSeekbar[i].setMax((int)(AudioParameter.MAX_VOLUME * 2000.0f));
            // A volume of zero is treated as unset and replaced by the default. It is written back
            // so a later save stores it.
            float volume = mSelectedLineMaterial.get(i).getVolume();
            if (Util.isEqual(volume, 0.0f)) {
                volume = AudioParameter.DEFAULT_VOLUME;
                mSelectedLineMaterial.get(i).setVolume(volume);
            }
            // For example, a volume of 0.5 gives progress 1000. The listener is already attached,
            // so a change here also reaches onProgressChanged and sends the value to TimerService.
            mSeekbar[i].setProgress((int) (volume * 2000.0f));
        }

        mAdjustLayout.setOnClickListener(this);

        mSelectedDotMaterial = new LinkedList<>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mBottomPlayHolder != null) {
            mBottomPlayHolder.unBindService(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the adjust panel first, then the dot panel. During a countdown, the first
        // press only warns and a second press within 2000 ms finishes the screen.
        if (mAdjustLayout.getVisibility() == View.VISIBLE) {
            hideAdjustLayout();
        } else if (mDotLayout.getVisibility() == View.VISIBLE) {
            hideDotChooseLayout();
        } else if (mBottomPlayHolder.isCountdown() && !mToastFinish) {
            ToastUtils.showShort(this, R.string.toast_to_cancel_and_finish);
            mToastFinish = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mToastFinish = false;
                }
            }, 2000);
        } else {
            doFinish();
        }
    }

    private void hideAdjustLayout() {
        mAdjustLayout.setVisibility(View.GONE);
        mAdjustLayout.startAnimation(mLayoutOutAnimation);
        // Saves the whole line list, including volumes committed in onStopTrackingTouch.
        SharePreferenceHelper.saveLastEdit(GsonHelper.toJson(mSelectedLineMaterial));
    }

    private void doFinish() {
        SharePreferenceHelper.setNotificationIndex(NotificationUtil.TARGET_CLASS_DEFINE);
        // Playback is paused only when leaving through the double press during a countdown;
        // otherwise TimerService state is left as it is.
        if (mToastFinish) {
            TimerService.pauseEditPlayback();
        }
        mBottomPlayHolder.stop();
        // The slide-down transition is set after super.onBackPressed has started finishing the
        // activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_none, R.anim.activity_down);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_edit_play:
                // Pauses or resumes based on the current flag, then flips the flag to match.
                if (mIsPlaying) {
                    mPauseView.setVisibility(View.VISIBLE);
                    pause();
                } else {
                    mPauseView.setVisibility(View.GONE);
                    play();
                }
                mIsPlaying = !mIsPlaying;
                break;
            case R.id.play_edit_finish:
                onBackPressed();
                break;
            case R.id.play_edit_layout_close:
                hideAdjustLayout();
                break;
            case R.id.play_edit_dot_layout_close:
                hideDotChooseLayout();
                break;
            case R.id.scene_adjust_audio:
                // Opens the volume panel with the fade-in animation loaded in onCreate.
                mAdjustLayout.setVisibility(View.VISIBLE);
                mAdjustLayout.startAnimation(mLayoutInAnimation);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Runs on every tap, including taps on invalid positions.
        mDotItemAdapter.clearLastEdit();
        if (position >= mDotItemAdapter.getCount()) {
            Log.d("invalid positon:" + position + ",adapter count:" + mDotItemAdapter.getCount());
        } else if (!mDotItemAdapter.isItemSelected(position) && mDotItemAdapter.getSelectedCount() >= 3) {
            ToastUtils.showShort(this, R.string.line_material_choose_limit);
        } else {
            // Assumes every grid cell view is a DotGridItem.
            DotGridItem gridItem = (DotGridItem) view;
            mDotItemAdapter.onSelectChange(position);
            boolean selected = mDotItemAdapter.isItemSelected(position);
            gridItem.setChecked(selected);
            ElementDetails material = (ElementDetails) mDotItemAdapter.getItem(position);
            // For a material that cannot play, the adapter selection and checkbox still toggle,
            // but nothing is played and mSelectedDotMaterial is not changed.
            if (material.canPlay()) {
                // The icon is refreshed while the download progress is below
                // DotGridItem.PROGRESS_MAX.
                if(material.getDownloadProgress() != DotGridItem.PROGRESS_MAX) {
                    gridItem.setIcon(material);
                }
                if(selected) {
                    TimerService.startEditPlayback(material, false);
                    // Starting any dot marks the screen as playing.
                    mIsPlaying = true;
                } else {
                    TimerService.stopEditPlayback(material.getAudioName(), false);
                }
                updateSelectState(selected, material);
            }
        }
    }

    private void updateSelectState(boolean selected, ElementDetails material) {
        if(selected) {
            mSelectedDotMaterial.add(material);
        } else {
            // Removes the first entry equal to the material; nothing changes if it is absent.
            mSelectedDotMaterial.remove(material);
        }
    }

    private void hideDotChooseLayout() {
        // Passes the active dots and the background sound's end colour to the holder before the
        // panel hides.
        mBottomPlayHolder.updateSelectedImage(mSelectedDotMaterial, mSelectedLineMaterial.get(mBGIndex).getEndColor());
        mDotLayout.setVisibility(View.GONE);
        mBack.setVisibility(View.VISIBLE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The tag is the slot index set in initView. Raw progress (0 to MAX_VOLUME × 2000) is sent
        // on every change, including changes made in code.
        int index = (int) seekBar.getTag();
        TimerService.adjustEditPlaybackVolume(mPlaypointList.get(index).getAudioName(), progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int index = (int) seekBar.getTag();
        // Guards slots without a matching line sound, which keeps the list lookup below in range.
        if (index >= mSelectedLineMaterial.size()) {
            Log.d("onStopTrackingTouch with invalid index:" + index + ",line material size:" + mSelectedLineMaterial.size());
        } else {
            // Converts back from progress, for example 1000 → 0.5. The value is only stored on
            // release, and saved when the adjust panel hides.
            float volume = seekBar.getProgress() / 2000.0f;
            mSelectedLineMaterial.get(index).setVolume(volume);
            Log.d("Adjust audio:" + mSelectedLineMaterial.get(index).getAudioName() + ",volume:" + volume);
        }
    }
}
