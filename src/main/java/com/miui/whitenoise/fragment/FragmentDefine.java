/*
 * A fragment that lets the user pick up to CHOOSE_LIMIT sound elements from a grid, downloads the
 * ones that cannot play yet, and drives the mixed edit playback through static TimerService calls.
 * onViewCreated builds the grid, requests the element list and binds the service. The list result
 * is posted to mHandler, which appends it to the adapter, and the adapter's loaded callback
 * restores the last saved selection. Item clicks toggle the selection and then either start or
 * stop playback, or start a download whose progress and completion come back through mHandler to
 * update grid cells. mSelectedMaterial, the list taken from CacheDataManager, is changed in place
 * and saved as JSON after each click-driven change, while mIsPlaying mirrors the playback state
 * and drives the play icon and indicator animation.
 */
package com.miui.whitenoise.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.whitenoise.CacheDataManager;
import com.miui.whitenoise.PlayAndEditActivity;
import com.miui.whitenoise.R;
import com.miui.whitenoise.adapter.GridItemAdapter;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.database.SceneElementHelper;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.OnDataLoaded;
import com.miui.whitenoise.interfaces.PlackbackListener;
import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.network.NetworkTaskManager;
import com.miui.whitenoise.network.WNRequest;
import com.miui.whitenoise.playback.EditPlaybackHelper;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.view.GridItem;
import com.miui.whitenoise.view.GridViewWithHeaderAndFooter;
import com.miui.whitenoise.widget.DowloadTipDialog;

import java.util.List;

public class FragmentDefine extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Maximum number of selected elements, enforced in restoreLastEdit, addToSelectMaterial and
     * onItemClick.
     */
    public static final int CHOOSE_LIMIT = 3;

    /**
     * Both stops use the same color, so the bottom bar gets a flat fill while nothing is selected.
     */
    private static final int[] DEFAULT_GRADIENT_COLORS = new int[]{0xff3A3A3A, 0xff3A3A3A};

    /**
     * What codes for mHandler; the listeners post them so grid and selection updates run in
     * handleMessage.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_UPDATE_DONE = 2;
    private static final int MSG_UPDATE_LIST = 3;
    /**
     * Posted when the element list request fails.
     */
    private static final int MSG_UPDATE_LIST_N = 4;

    /**
     * Added to (adapter index - first visible position) when mHandler looks up a grid child view.
     */
    private static final int EMPTY_VIEW_COUNT = 3;

    private GridViewWithHeaderAndFooter mGrid;
    private ImageView mStart;
    private View mStartLayout;
    private View mDisplayLayout;
    private TextView mDisplayTitle;
    private View mArrowRight;
    private GridItemAdapter mAdapter;
    private ImageView mIndicatorView;
    /**
     * Selected elements in selection order; the last one supplies the bottom bar's gradient
     * colors.
     */
    private List<ElementDetails> mSelectedMaterial;
    private boolean mEnter;
    private TimerService mTimerService;
    private PlayServiceConnection mConnection;
    /**
     * Local copy of the edit playback state; onResume, onEnter and the playback listener refresh
     * it from the service.
     */
    private boolean mIsPlaying;
    /**
     * Non-null exactly while the indicator bounce runs, so updatePlaybtn never starts a second
     * animator.
     */
    private ObjectAnimator objectAnimator;
    /**
     * Non-null while a refresh check runs; onEnter skips starting another, and onPostExecute
     * resets it.
     */
    private CheckTask mCheckTask;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_define, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback can change while the fragment is paused, so the state is read from the service
        // again before the button is redrawn.
        mIsPlaying = TimerService.isEditPlaying();
        updatePlaybtn();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with bindService in onViewCreated, so the connection and listener live exactly as
        // long as the view.
        unBindService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops every edit playback stream when the fragment itself is destroyed, not just its
        // view.
        TimerService.stopAllEditPlayback();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGrid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.define_grid_layout);
        mStart = (ImageView) view.findViewById(R.id.define_play_iv);
        mStartLayout = view.findViewById(R.id.define_play_layout);
        mDisplayTitle = (TextView) view.findViewById(R.id.define_play_names);
        mArrowRight = view.findViewById(R.id.define_play_arrow_right);
        mIndicatorView = (ImageView) view.findViewById(R.id.define_play_indicator);
        mDisplayLayout = view.findViewById(R.id.define_play_display_layout);
        mDisplayLayout.setOnClickListener(this);
        mStart.setOnClickListener(this);
        mStartLayout.setOnClickListener(this);
        // The footer takes the self_define_grid_footer_height dimension and the header has zero
        // height; passing false makes neither selectable.
        mGrid.addFooterView(getFooterView(), null, false);
        mGrid.addHeaderView(getHeaderView(), null, false);
        // The list is changed in place from here on (clear, add, remove), never replaced.
        mSelectedMaterial = CacheDataManager.getInstance().getSelectedMaterialList();
        mGrid.setOnItemClickListener(this);
        mGrid.setSelector(android.R.color.transparent);
        mStart.setOnClickListener(this);
        // Once the adapter reports its data loaded, the saved selection is restored against the
        // loaded elements.
        mAdapter = new GridItemAdapter(new OnDataLoaded() {
            @Override
            public void loaded() {
                restoreLastEdit();
            }
        });
        mGrid.setAdapter(mAdapter);
        // The element list arrives through mElementListener, which posts MSG_UPDATE_LIST to
        // mHandler.
        NetworkTaskManager.dowloadSceneLineElements(mElementListener);
        bindService();
    }

    /**
     * If the adapter holds a last edit, it replaces the selection with at most CHOOSE_LIMIT of its
     * elements, starting placeholder playback for each. A saved edit of four elements restores the
     * first three, and the loop logs and breaks at i = 3.
     */
    private void restoreLastEdit() {
        if (mAdapter != null) {
            if (mAdapter.getLastEditElement() != null) {
                // if last edit exist restore it
                mSelectedMaterial.clear();
                int i = 0;
                for (ElementDetails element : mAdapter.getLastEditElement()) {
                    if (i >= CHOOSE_LIMIT) {
                        Log.d("restoreLastEdit with invalid index:" + i);
                        break;
                    }
                    TimerService.startEditPlaybackPlaceholder(element);
                    addToSelectMaterial(element);
                    i++;
                }
            }
            // Runs even without a last edit so the bottom bar always matches the current
            // selection.
            updateSelectElements();
        }
    }

    /**
     * Beyond the limit the element is dropped with only a log line, so callers must check the
     * count first to give feedback.
     */
    private void addToSelectMaterial(ElementDetails element) {
        if (mSelectedMaterial.size() < CHOOSE_LIMIT) {
            mSelectedMaterial.add(element);
        } else {
            Log.d("Already selected " + CHOOSE_LIMIT);
        }
    }

    private View getFooterView() {
        return getView(getResources().getDimensionPixelOffset(R.dimen.self_define_grid_footer_height));
    }

    private View getHeaderView() {
        return getView(0);
    }

    /**
     * Inflates empty_view and sets its inner view's height; a height of 0 makes the header take no
     * space.
     */
    private View getView(int height) {
        View footView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        footView.findViewById(R.id.empty_view).getLayoutParams().height = height;
        return footView;
    }

    /**
     * Shown when downloading over mobile data without the user's grant. OK starts the download as
     * selected; Cancel calls onSelectChange again to undo the toggle onItemClick already made,
     * then resyncs the check mark.
     */
    private void showDownloadTipDialog(ElementDetails it, GridItem gridItem, int position) {
        DowloadTipDialog dialog = new DowloadTipDialog(getActivity());
        dialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gridItem.startProgress();
                executeDownload(true, it);
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.onSelectChange(position);
                boolean selected = mAdapter.isItemSelected(position);
                gridItem.setChecked(selected);
            }
        });
        dialog.show();
    }

    /**
     * With a selection, the title joins the display names with "/" and both bars get the last
     * element's gradient; with none, it shows the choose tip, hides the play controls and forces
     * the stopped state.
     */
    private void updateSelectElements() {
        String displayTitle;
        boolean hasSelected = (mSelectedMaterial.size() > 0);
        if (hasSelected) {
            displayTitle = EditPlaybackHelper.getDisplayTitles(mSelectedMaterial, "/");
            int[] selectedColor = mSelectedMaterial.get(mSelectedMaterial.size() - 1).getGradientColor();
            // Swaps the element's first two gradient colors; for colors {a, b} the bar runs from b
            // on the left to a on the right.
            int[] colors = new int[]{selectedColor[1], selectedColor[0]};
            mDisplayLayout.setBackground(getGradientDrawable(colors));
            mStartLayout.setBackground(getGradientDrawable(colors));
            mStartLayout.setVisibility(View.VISIBLE);
            mArrowRight.setVisibility(View.VISIBLE);
        } else {
            displayTitle = getString(R.string.define_audio_choose_tip);
            mDisplayLayout.setBackground(getGradientDrawable(DEFAULT_GRADIENT_COLORS));
            mStartLayout.setBackground(getGradientDrawable(DEFAULT_GRADIENT_COLORS));
            mStartLayout.setVisibility(View.GONE);
            mArrowRight.setVisibility(View.GONE);
            mIsPlaying = false;
            updatePlaybtn();
        }
        mDisplayTitle.setText(displayTitle);
    }

    /**
     * Does nothing before mStart is set. While playing, the indicator bobs between -5 and 5 px on
     * Y over 1000 ms, repeating forever in reverse; stopping cancels and drops the animator so the
     * next play creates a fresh one.
     */
    private void updatePlaybtn() {
        if (mStart != null) {
            mStart.setImageResource(mIsPlaying ? R.drawable.icon_music_pause : R.drawable.icon_music_play);
            if (mIsPlaying) {
                if (objectAnimator == null) {
                    objectAnimator = ObjectAnimator.
                            ofFloat(mIndicatorView, "translationY", -5, 5, -5);
                    objectAnimator.setDuration(1000);
                    objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    objectAnimator.start();
                }
            } else {
                if (objectAnimator != null) {
                    objectAnimator.cancel();
                    objectAnimator = null;
                }
            }
        }
    }

    /**
     * Moves the title -10 to 10 to -10 px over 300 ms, then once more in reverse, for about 600 ms
     * of feedback when the limit is hit.
     */
    private void shakeTitle() {
        ObjectAnimator translationXAnim = ObjectAnimator.
                ofFloat(mDisplayTitle, "translationX", -10, 10, -10);
        translationXAnim.setDuration(300);
        translationXAnim.setRepeatCount(1);
        translationXAnim.setRepeatMode(ValueAnimator.REVERSE);
        translationXAnim.start();
    }

    /**
     * A left-to-right rounded rectangle sized by define_bottom_bg_radius; a new drawable is built
     * per call because the display and start layouts each get their own.
     */
    private GradientDrawable getGradientDrawable(int[] colors) {
        GradientDrawable gradientDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(getResources().getDimension(R.dimen.define_bottom_bg_radius));
        return gradientDrawable;
    }

    /**
     * Leaving the page pauses edit playback and shows the play icon at once, without waiting for a
     * service callback.
     */
    @Override
    public void onLeave() {
        super.onLeave();
        TimerService.pauseEditPlayback();
        mIsPlaying = false;
        updatePlaybtn();
    }

    /**
     * Records this page as the notification target, which mPlackbackListener checks, then restores
     * the last edit, starts a refresh check if none is running, updates the notification and syncs
     * the play button.
     */
    @Override
    public void onEnter() {
        super.onEnter();
        SharePreferenceHelper.setNotificationIndex(NotificationUtil.TARGET_CLASS_DEFINE);
        restoreLastEdit();
        if (mCheckTask == null) {
            mCheckTask = new CheckTask();
            mCheckTask.execute();
        }
        TimerService.updateDefineNotification();
        mIsPlaying = TimerService.isEditPlaying();
        updatePlaybtn();
    }

    @Override
    public void onChangeActivity() {
        TimerService.pauseEditPlayback();
        mIsPlaying = false;
        updatePlaybtn();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Every click clears the adapter's stored last edit, even one rejected by the checks
        // below.
        mAdapter.clearLastEdit();
        if (position >= mAdapter.getCount()) {
            Log.d("invalid positon:" + position + ",adapter count:" + mAdapter.getCount());
            return;
        }
        // Only new selections are blocked at the limit; deselecting is always allowed. With three
        // selected, clicking an unselected item shakes the title and shows a toast.
        if (!mAdapter.isItemSelected(position) && mAdapter.getSelectedCount() >= CHOOSE_LIMIT) {
            shakeTitle();
            ToastUtils.showShort(getActivity(), R.string.line_material_choose_limit);
            return;
        }
        GridItem v = (GridItem) view;
        ElementDetails it = (ElementDetails) mAdapter.getItem(position);
        boolean canPlay = it.canPlay();
        // An element that cannot play needs a network connection, and a click on one already
        // downloading is ignored.
        if (!canPlay) {
            if (!NetworkExecutor.isNetworkAvailable()) {
                ToastUtils.showShort(getActivity(), R.string.no_network_tip);
                return;
            }
            if (v.isInDownloading(it.getDownloadProgress())) {
                return;
            }
        }
        // The toggle happens before any download starts, so an element being downloaded already
        // counts as selected in the adapter.
        mAdapter.onSelectChange(position);
        boolean selected = mAdapter.isItemSelected(position);
        v.setChecked(selected);
        if (canPlay) {
            // A playable element whose download is not complete gets its icon refreshed.
            if (it.getDownloadProgress() != GridItem.PROGRESS_MAX) {
                v.setIcon(it);
            }
            // Selecting starts its stream and marks the page as playing; deselecting stops only
            // that element's stream.
            if (selected) {
                TimerService.startEditPlayback(it, true);
                mIsPlaying = true;
                updatePlaybtn();
            } else {
                TimerService.stopEditPlayback(it.getAudioName(), true);
            }
            updateImageState(selected, it);
        } else {
            // Over mobile data without a saved grant, the user is asked first; otherwise the
            // download starts right away.
            if (NetworkExecutor.isDataConnection() && !SharePreferenceHelper.isDataDownloadGrant()) {
                showDownloadTipDialog(it, v, position);
            } else {
                v.startProgress();
                executeDownload(selected, it);
            }
        }
    }

    private void restoreVolume() {
        TimerService.restoreVolume();
    }

    /**
     * Downloads only the first audio URL at HIGH priority, reporting to mAudioResponseListener,
     * then records the selection change. If the element has no URL list, nothing happens, and the
     * selection list is not updated either.
     */
    private void executeDownload(boolean selected, ElementDetails it) {
        if (it.getAudioUrls() != null) {
            WNRequest wnRequest = new WNRequest(NetworkExecutor.RequestType.AUDIO, mAudioResponseListener,
                    it.getAudioUrls().get(0).getUrl());
            wnRequest.setPriority(WNRequest.PRIORITY.HIGH);
            NetworkExecutor.executeRequest(wnRequest);
            updateImageState(selected, it);
        }
    }

    /**
     * Adds or removes the element, but refreshes the bottom bar only for playable elements; for
     * downloads, MSG_UPDATE_DONE refreshes it later. The selection is then saved as JSON, or as an
     * empty string once nothing remains.
     */
    private void updateImageState(boolean selected, ElementDetails it) {
        if (selected) {
            addToSelectMaterial(it);
        } else {
            mSelectedMaterial.remove(it);
        }
        if (it.canPlay()) {
            updateSelectElements();
        }
        restoreVolume();
        if (!mSelectedMaterial.isEmpty()) {
            SharePreferenceHelper.saveLastEdit(GsonHelper.toJson(mSelectedMaterial));
        } else {
            SharePreferenceHelper.saveLastEdit("");
        }
    }

    /**
     * Reuses the display layout's click handler to open the play-and-edit screen, and does nothing
     * before the view exists.
     */
    public void swtichActivityFromNotification(){
        if(mDisplayLayout != null){
            mDisplayLayout.performClick();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.define_play_display_layout:
                // Opens PlayAndEditActivity only with a non-empty selection, sliding it up with
                // activity_up while the current screen stays put.
                if (!mSelectedMaterial.isEmpty()) {
                    Intent intent = new Intent(getActivity(), PlayAndEditActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.activity_up, R.anim.activity_none);
                }
                break;
            case R.id.define_play_layout:
            case R.id.define_play_iv:
                // Pauses or resumes on the service, then flips mIsPlaying locally instead of
                // waiting for the playback callback.
                if (mIsPlaying) {
                    TimerService.pauseEditPlayback();
                } else {
                    TimerService.resumeEditPlayback();
                }
                mIsPlaying = !mIsPlaying;
                updatePlaybtn();
                break;
            default:
                break;
        }
    }

    /**
     * Binds only while no connection is held, so repeated calls create one binding;
     * BIND_AUTO_CREATE starts the service if needed.
     */
    private void bindService() {
        if (mConnection == null) {
            mConnection = new PlayServiceConnection();
            Intent intent = new Intent(getActivity(), TimerService.class);
            getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds and unregisters the playback listener; each step is null-guarded, so a second call
     * does nothing.
     */
    private void unBindService() {
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
        if (mTimerService != null) {
            mTimerService.unRegisterPlaybackListener(mPlackbackListener);
            mTimerService = null;
        }
    }


    /**
     * On connect, takes the service from its CallbackBinder and registers mPlackbackListener, so
     * later play state changes reach this page.
     */
    class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mTimerService = ((TimerService.CallbackBinder) service).getService();
            mTimerService.registerPlaybackListener(mPlackbackListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Runs the adapter's checkRefresh off the main thread. Exceptions are swallowed and give null,
     * and only a TRUE result triggers notifyDataSetChanged; clearing mCheckTask lets onEnter start
     * the next check.
     */
    class CheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                if (mAdapter != null) {
                    return mAdapter.checkRefresh();
                }
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null && result && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            mCheckTask = null;
        }
    }

    /**
     * Progress is an integer percent: 512 of 2048 bytes gives (512 * 100) / 2048 = 25. On success
     * it records the audio path, restarts playback if the element is still selected, and posts
     * MSG_UPDATE_DONE; other result codes post nothing.
     */
    private ResponseListener mAudioResponseListener = new ResponseListener() {

        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {
            int progress = (int) ((bytesRead * 100) / contentLength);
            mHandler.obtainMessage(MSG_UPDATE_PROGRESS, progress, 0, url).sendToTarget();
        }

        @Override
        public void onResult(String url, ResultCode resultCode, Object data) {
            if (resultCode == ResultCode.SUCCESS) {
                SceneElementHelper.updateAudioPath(url);
                ElementDetails detail = mAdapter.getMaterial(url);
                if (detail != null) {
                    if (mSelectedMaterial.contains(detail)) {
                        TimerService.startEditPlayback(detail, true);
                        mIsPlaying = true;
                    }
                }
                mHandler.obtainMessage(MSG_UPDATE_DONE, url).sendToTarget();
            }
        }
    };

    /**
     * Forwards the element list result to mHandler so the adapter is changed in handleMessage.
     */
    private ResponseListener mElementListener = new ResponseListener() {

        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {

        }

        @Override
        public void onResult(String url, ResultCode resultCode, Object data) {
            if (resultCode == ResultCode.SUCCESS) {
                mHandler.obtainMessage(MSG_UPDATE_LIST, data).sendToTarget();
            } else {
                mHandler.sendEmptyMessage(MSG_UPDATE_LIST_N);
            }
        }
    };

    /**
     * Grid child = adapter index - first visible position + EMPTY_VIEW_COUNT. For index 10 with
     * first visible 4, child 9 is updated. Items scrolled above the first visible position are
     * skipped, and lookup or cast failures are only logged.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    String url = msg.obj.toString();
                    int percent = msg.arg1;
                    try {
                        int index = mAdapter.updateProgress(url, percent);
                        int first = mGrid.getFirstVisiblePosition();
                        if (index - first >= 0) {
                            View view = mGrid.getChildAt(index - first + EMPTY_VIEW_COUNT);
                            ((GridItem) view).updateProgress(percent);
                        }
                    } catch (Exception e) {
                        Log.e("MSG_UPDATE_PROGRESS error url:" + url, e);
                    }
                    break;
                // Clears the stored progress, marks the visible cell checked and refreshes the
                // bottom bar; updatePlaybtn runs even on failure so that mIsPlaying, set in
                // onResult, is shown.
                case MSG_UPDATE_DONE:
                    try {
                        int index = mAdapter.clearDownloadProgress(msg.obj.toString());
                        int first = mGrid.getFirstVisiblePosition();
                        if (index - first >= 0) {
                            View v = mGrid.getChildAt(index - first + EMPTY_VIEW_COUNT);
                            ((GridItem) v).endProgress();
                            ((GridItem) v).setChecked(true);
                            updateSelectElements();
                        }
                    } catch (Exception e) {
                        Log.e("MSG_UPDATE_DONE error", e);
                    }
                    updatePlaybtn();
                    break;
                // Appending data can fire the adapter's loaded callback, which in turn restores
                // the last edit.
                case MSG_UPDATE_LIST:
                    if (msg.obj != null) {
                        List<ElementDetails> target = (List<ElementDetails>) msg.obj;
                        mAdapter.appendData(target);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private PlackbackListener mPlackbackListener = new PlackbackListener() {
        @Override
        public void onPlayStateChange(boolean playing) {
            // The play state is mirrored only while this index is current. onEnter sets it.
            if (SharePreferenceHelper.getNotificationIdex() == NotificationUtil.TARGET_CLASS_DEFINE) {
                mIsPlaying = playing;
                updatePlaybtn();
            }
        }
    };
}
