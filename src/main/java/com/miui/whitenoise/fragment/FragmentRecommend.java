/*
 * Shows recommended sound scenes in a vertical pager and plays the selected one through
 * TimerService. The recommendation request is answered in mTextResponseListener, which builds
 * Scene objects and their play points, saves them with SceneHelper, and queues image and audio
 * downloads. Each network listener posts a message to mHandler, and the handler updates the
 * adapter and may start playback. Playback on page change depends on the notification index kept
 * in SharePreferenceHelper, which onEnter sets to this fragment's target. mPauseWhenChange is set
 * in onLeave and cleared in onEnter, and it stops finished downloads from starting audio while the
 * fragment is left.
 */
package com.miui.whitenoise.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.whitenoise.AuthorityManagementActivity;
import com.miui.whitenoise.CacheDataManager;
import com.miui.whitenoise.R;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.RecommendResponse;
import com.miui.whitenoise.bean.response.SceneElement;
import com.miui.whitenoise.bean.response.SceneResponse;
import com.miui.whitenoise.database.SceneHelper;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.OnFragmentResumeListener;
import com.miui.whitenoise.interfaces.OnTimeChosed;
import com.miui.whitenoise.interfaces.OnTimerBtnClick;
import com.miui.whitenoise.interfaces.OnTimerChoiceExpand;
import com.miui.whitenoise.interfaces.OnTimerComplete;
import com.miui.whitenoise.interfaces.PlackbackListener;
import com.miui.whitenoise.interfaces.PlaybackClickListener;
import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.network.NetworkTaskManager;
import com.miui.whitenoise.network.WNRequest;
import com.miui.whitenoise.playback.BottomPlayHolder;
import com.miui.whitenoise.playback.PlayPoint;
import com.miui.whitenoise.service.TimerService;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.NotificationUtil;
import com.miui.whitenoise.util.ToastUtils;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.media.PicUtils;
import com.miui.whitenoise.verticalpager.VerticalViewPager;
import com.miui.whitenoise.verticalpager.VerticalViewpagerAdapter;
import com.miui.whitenoise.widget.DowloadTipDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentRecommend extends BaseFragment {

    /**
     * Message codes posted by the response listeners, so that adapter and pager work happens
     * inside mHandler rather than in the network callbacks.
     */
    private static final int MSG_UPDATE_LIST = 1;
    private static final int MSG_UPDATE_IMAGE = 2;
    private static final int MSG_UPDATE_AUDIO = 3;
    private static final int MSG_UPDATE_VIDEO = 4;

    private VerticalViewPager mViewPager;
    private VerticalViewpagerAdapter mAdapter;
    private BottomPlayHolder mBottomPlayHolder;
    private OnFragmentResumeListener mOnFragmentResumeListener;
    private DowloadTipDialog mDowloadTipDialog;
    private OnTimerChoiceExpand mOnTimerChoiceExpand;
    private View mPermissionAdviceView;
    private View mGuidView;
    /**
     * Both permission advice click handlers call this listener with no null check, so it must be
     * set before either view can be clicked.
     */
    private UpdateAdviceViewListener mUpdateAdviceViewListener;
    public void setUpdateAdviceViewListener(UpdateAdviceViewListener listener){
        mUpdateAdviceViewListener = listener;
    }

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that creates the
     * fragment, so handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    if (msg.obj != null) {
                        // obj is the scene list built in mTextResponseListener. A null obj leaves
                        // the adapter unchanged.
                        mAdapter.appendData((List<Scene>) msg.obj);
                    }
                    break;
                case MSG_UPDATE_IMAGE:
                    // obj is the URL of the finished image. Every attached page is offered that
                    // URL, and the adapter decides which view it belongs to.
                    for (int i=0; i<mViewPager.getChildCount(); i++) {
                        mAdapter.updateView(mViewPager.getChildAt(i), msg.obj.toString());
                    }
                    break;
                case MSG_UPDATE_AUDIO:
                    // obj is the scene title sent by mAudioResponseListener. Audio starts only for
                    // the scene on the current page, and only if the fragment was not left. For
                    // example, if "A" finishes downloading while page "A" is shown, playScene
                    // runs. If the user has already swiped to "B", "A" only gets its play JSON
                    // refreshed.
                    if (isResumed()) {
                        String title = msg.obj.toString();
                        mAdapter.updateScenePlayJson(title);
                        int index = mViewPager.getCurrentItem();
                        if (!mPauseWhenChange && mAdapter.getScene(index).getTitle().equals(title)) {
                            playScene(index);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * If the current scene needs a download over mobile data without permission, playScene is
     * called instead of toggling playback. That path reaches executeDownload, which shows the tip
     * dialog.
     */
    private PlaybackClickListener mPlayListener = new PlaybackClickListener() {
        @Override
        public void onClick(View view, boolean play) {
            if (shouldShowDownloadDialog()) {
                playScene(mViewPager.getCurrentItem());
            } else if (play) {
                TimerService.resumePlayback();
            } else {
                TimerService.pausePlayback();
            }
        }
    };

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        // Set to true when a drag begins and cleared by any scroll that moves pixels. If the pager
        // goes idle while it is still true, the drag moved nothing, so the user is at the first or
        // last scene and gets the no-more-scenes toast.
        private boolean mLastScrool;
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mAdapter.setShowLoading(true);
            if (positionOffsetPixels != 0)
                mLastScrool = false;
        }
        @Override
        public void onPageSelected(int position) {
            // Any page change hides the gesture guide for good in preferences, then refreshes the
            // guide view.
            SharePreferenceHelper.hideGuestureGuide();
            updateGuestureGuide();
            mAdapter.updatePauseIcon(false);
            SharePreferenceHelper.saveLastScene(position);
            // The position indexes CacheDataManager's scene list directly, so that list must match
            // the adapter's order and length, or get() throws.
            CacheDataManager.getInstance().setLastSelectedScene(CacheDataManager.getInstance().getSceneList().get(position));
            // TARGET_CLASS_REC means this fragment owns the notification (set in onEnter). Otherwise
            // a page change only updates state and does not start audio.
            if (SharePreferenceHelper.getNotificationIdex() == NotificationUtil.TARGET_CLASS_REC)
                playScene(position);
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_DRAGGING)
                mLastScrool = true;
            else if (state == ViewPager.SCROLL_STATE_IDLE && mLastScrool)
                ToastUtils.showShort(getActivity(), R.string.no_more_scene);
        }
    };

    /**
     * Turns the recommendation JSON into scenes. For each scene it collects every element's audio
     * URLs and builds one PlayPoint per element. A scene with no elements gets neither play JSON
     * nor download URLs.
     */
    private ResponseListener mTextResponseListener = new ResponseListener() {
        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {
        }
        @Override
        public void onResult(String url, ResponseListener.ResultCode code, Object object) {
            if (code == ResponseListener.ResultCode.SUCCESS) {
                RecommendResponse response = GsonHelper.fromJson(object.toString(), RecommendResponse.class);
                if (response != null && response.isSuccess()) {
                    List<Scene> sceneList = new ArrayList<>();
                    List<String> imageList = new ArrayList<>(response.getResult().size());
                    HashMap<String, List<String>> audioMap = new HashMap<>(response.getResult().size());
                    for (SceneResponse sceneResponse : response.getResult()) {
                        Scene scene = Scene.parseSceneFrom(sceneResponse);
                        sceneList.add(scene);
                        // A thumbnail is fetched only when the scene has no picture path among the
                        // assets.
                        if (TextUtils.isEmpty(PicUtils.getAssetScenePicPath(scene.getTitle()))) {
                            imageList.add(sceneResponse.getBgThumbnail());
                        }
                        List<SceneElement> sceneElements = sceneResponse.getElements();
                        if (sceneElements != null && !sceneElements.isEmpty()) {
                            List<PlayPoint> playPoints = new ArrayList<>(sceneElements.size());
                            List<String> audioList = new ArrayList<>();
                            int maxDuration = 0;
                            for (SceneElement sceneElement : sceneElements) {
                                if (sceneElement.getAudioUrls() != null && !sceneElement.getAudioUrls().isEmpty()) {
                                    for (ElementAudio audio : sceneElement.getAudioUrls()) {
                                        audioList.add(audio.getUrl());
                                    }
                                }
                                PlayPoint playPoint = PlayPoint.parseFromElement(sceneElement);
                                // Only line audio points count toward the scene length.
                                if (playPoint.isLineAudio() && maxDuration < playPoint.getDuration()) {
                                    maxDuration = playPoint.getDuration();
                                }
                                playPoints.add(playPoint);
                                // The point is already in the list, but it is the same object, so
                                // the parameters parsed here still apply.
                                playPoint.parseFromAudioParameter(sceneElement.getAudioParameter());
                            }
                            // Non-line points are stretched to the longest line point. For
                            // example, with line points of 30 and 45 and one other point, that
                            // other point gets a total end time of 45.
                            for (PlayPoint playPoint : playPoints) {
                                if (!playPoint.isLineAudio()) {
                                    playPoint.setTotalEndTime(maxDuration);
                                }
                            }
                            // When every URL is already downloaded, the scene gets serialized play
                            // JSON and can play at once. Otherwise it keeps the points and URLs
                            // for a later download.
                            if (NetworkExecutor.isAudioDownloaded(audioList))
                                scene.setPlayJson(GsonHelper.toJson(playPoints));
                            else {
                                scene.setPlayPointList(playPoints);
                                scene.setNeedDownloadUrls(audioList);
                            }
                            // Background download is queued only for scenes that are not prebuilt,
                            // only when the network is up, and only when the user has allowed data
                            // downloads or the device is on Wi-Fi.
                            if (!PicUtils.isScenePrebuilted(scene.getTitle()) && NetworkExecutor.isNetworkAvailable()
                                    && (SharePreferenceHelper.isDataDownloadGrant() || NetworkExecutor.isWifi())) {
                                audioMap.put(scene.getTitle(), audioList);
                            }
                        }
                    }
                    // Scenes are saved before anything else, because downloadAudios later rereads
                    // them from the database. All thumbnails then go out in a single image
                    // request. Audio follows at NORMAL priority, one request per scene, in HashMap
                    // order, which is not defined.
                    SceneHelper.saveScenes(sceneList);
                    mHandler.obtainMessage(MSG_UPDATE_LIST, sceneList).sendToTarget();
                    NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.IMAGE, mImageResponseListener, imageList));
                    for (Map.Entry<String, List<String>> entry : audioMap.entrySet()) {
                        executeAudioDownload(entry.getKey(), entry.getValue(), WNRequest.PRIORITY.NORMAL);
                    }
                }
            }
        }
    };

    /**
     * The handler treats the string form of the result object as the title of the scene whose
     * audio has finished.
     */
    private ResponseListener mAudioResponseListener = new ResponseListener() {
        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {
        }

        @Override
        public void onResult(String url, ResultCode code, Object object) {
            if (code == ResultCode.SUCCESS)
                mHandler.obtainMessage(MSG_UPDATE_AUDIO, object.toString()).sendToTarget();
        }
    };

    /**
     * The handler uses the image URL to find the page showing that picture.
     */
    private ResponseListener mImageResponseListener = new ResponseListener() {
        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {
        }
        @Override
        public void onResult(String url, ResultCode code, Object object) {
            if (code == ResultCode.SUCCESS) {
                mHandler.obtainMessage(MSG_UPDATE_IMAGE, url).sendToTarget();
            }
        }
    };

    private ResponseListener mVideoResponseListener = new ResponseListener() {
        @Override
        public void onResponseProgress(String url, long bytesRead, long contentLength, boolean done) {
        }
        @Override
        public void onResult(String url, ResultCode code, Object object) {
            if (code == ResultCode.SUCCESS) {
                mHandler.obtainMessage(MSG_UPDATE_VIDEO, url).sendToTarget();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.layout_recommend, null);
    }

    /**
     * The recommendation request goes out before the adapter exists, and its results reach the
     * adapter later through mHandler. Scene 0's title fills the bottom bar until restoreLastPlay
     * selects the saved page.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMoreRecommends();
        mViewPager = (VerticalViewPager) view.findViewById(R.id.recommend_list);
        mGuidView = view.findViewById(R.id.guesture_guide);
        updateGuestureGuide();
        setPermissionAdviceViewClickListener(view);

        mBottomPlayHolder = new BottomPlayHolder(true);
        mBottomPlayHolder.initView(view);
        // When the bottom holder reports its timer complete, the adapter's play state is paused.
        mBottomPlayHolder.setOnTimerComplete(new OnTimerComplete() {
            @Override
            public void onComplete() {
                mAdapter.executePause(true);
            }
        });
        mBottomPlayHolder.setOnTimerBtnClickListener(new OnTimerBtnClick() {
            @Override
            public void onTimerClick(boolean expand) {
                if (mOnTimerChoiceExpand != null) {
                    mOnTimerChoiceExpand.onExpand(expand);
                }
            }
        });
        // The pause icon follows the service only while this fragment owns the notification, so
        // another screen's playback does not change it.
        mBottomPlayHolder.setPlackbackListener(new PlackbackListener() {
            @Override
            public void onPlayStateChange(boolean play) {
                if (SharePreferenceHelper.getNotificationIdex() == NotificationUtil.TARGET_CLASS_REC && mAdapter != null) {
                    mAdapter.updatePauseIcon(!play);
                }
            }
        });
        // Choosing a time also resumes recommended playback if it is not already running.
        mBottomPlayHolder.setOnTimeChosed(new OnTimeChosed() {
            @Override
            public void onChosen(int minute) {
                if (!TimerService.isRecommendPlaying()) {
                    TimerService.resumePlayback();
                    if (mAdapter != null)
                        mAdapter.updatePauseIcon(false);
                }
            }
        });
        mAdapter = new VerticalViewpagerAdapter();
        mAdapter.setPlayListener(mPlayListener);
        mAdapter.setReloadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkExecutor.isNetworkAvailable())
                    ToastUtils.showShort(getActivity(), R.string.no_network_tip);
                else {
                    // The reload view's tag holds the page index it belongs to.
                    int index = (int) v.getTag();
                    mAdapter.updateNoNewtorkView(false);
                    executeDownload(mAdapter.getScene(index));
                }
            }
        });
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        mBottomPlayHolder.bindService(getActivity());
        updateTitleAndDesp(mAdapter.getScene(0));
        restoreLastPlay();
    }

    private void updateGuestureGuide(){
        mGuidView.setVisibility(SharePreferenceHelper.showGuestureGuide()? View.VISIBLE : View.GONE);
    }

    /**
     * Click handlers are attached only while preferences still ask for the advice window. Both
     * handlers hide the window, show the advice mark, and save the window as hidden, so it does
     * not appear again.
     */
    private void setPermissionAdviceViewClickListener(View view){
        mPermissionAdviceView = view.findViewById(R.id.lyt_permission_advice);
        if(SharePreferenceHelper.showPermissionAdviceWindow()){
            mPermissionAdviceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermissionAdviceWindow();
                    mUpdateAdviceViewListener.setAdviceViewVisible(true);
                    SharePreferenceHelper.displayPermissionAdviceMark(true);
                    SharePreferenceHelper.hidePermissionAdviceWindow();
                    // For device brands listed in AuthorityManagementActivity.sBrandSet, that
                    // activity opens. Other brands get the host's advice dialog.
                    if (AuthorityManagementActivity.sBrandSet.contains(Util.getDeviceBrand())) {
                        startActivity(new Intent(getActivity(), AuthorityManagementActivity.class));
                    } else {
                        mUpdateAdviceViewListener.showPermissionAdviceDialog();
                    }
                }
            });
            view.findViewById(R.id.img_close_advice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hidePermissionAdviceWindow();
                    mUpdateAdviceViewListener.setAdviceViewVisible(true);
                    SharePreferenceHelper.displayPermissionAdviceMark(true);
                    SharePreferenceHelper.hidePermissionAdviceWindow();
                }
            });
        } else {
            hidePermissionAdviceWindow();
        }
    }

    private void hidePermissionAdviceWindow(){
        if(mPermissionAdviceView != null)
            mPermissionAdviceView.setVisibility(View.GONE);
    }

    /**
     * An out-of-range saved index falls back to 0. For example, a saved 7 with 5 scenes selects
     * page 0. Audio starts only when mEnter is set.
     */
    private void restoreLastPlay() {
        int index = SharePreferenceHelper.getLastScene();
        if (index >= mAdapter.getCount()) {
            index = 0;
        }
        CacheDataManager.getInstance().setLastSelectedScene(CacheDataManager.getInstance().getSceneList().get(index));
        mViewPager.setCurrentItem(index);
        if (mEnter)
            playScene(index);
    }

    /**
     * True only when the current scene needs a download, the device is on mobile data, and the
     * user has not allowed data downloads.
     */
    private boolean shouldShowDownloadDialog() {
        Scene scene = mAdapter.getScene(mViewPager.getCurrentItem());
        return scene.needDownload() && NetworkExecutor.isDataConnection() && !SharePreferenceHelper.isDataDownloadGrant();
    }

    /**
     * With a network, a scene that still needs download also triggers a refetch of the
     * recommendation list, which saves fresh URLs for downloadAudios to read. Without a network,
     * loading is hidden and the no-network view is shown.
     */
    private void executeDownload(Scene scene) {
        if (NetworkExecutor.isNetworkAvailable()) {
            if (scene.needDownload()) {
                getMoreRecommends();
            }
            if (NetworkExecutor.isDataConnection() && !SharePreferenceHelper.isDataDownloadGrant()) {
                showDownloadTipDialog(scene);
            } else {
                downloadAudios(scene);
            }
            mAdapter.setShowLoading(true);
        } else {
            mAdapter.showLoading(false);
            mAdapter.updateNoNewtorkView(true);
        }
    }

    /**
     * The notification is updated before anything else. A scene that needs download first clears
     * any current playback, so the previous scene does not keep playing under the loading view. A
     * downloaded scene with empty play JSON also clears playback instead of starting.
     */
    private void playScene(int position) {
        final Scene scene = mAdapter.getScene(position);
        boolean needDownload = scene.needDownload();
        mAdapter.showLoading(needDownload);
        TimerService.updateRecommendNotification(getSceneTitle(scene), getSceneDesp(scene));
        if (needDownload) {
            TimerService.clearPlayback();
            executeDownload(scene);
        } else {
            if(!TextUtils.isEmpty(scene.getPlayJson())) {
                TimerService.startPlayback(getSceneTitle(scene), getSceneDesp(scene), scene.getPlayJson());
            }else{
                TimerService.clearPlayback();
            }
        }
        updateTitleAndDesp(scene);
    }

    private String getSceneTitle(Scene scene) {
        // Chinese locales use the Chinese title and description. All other locales use the English
        // fields.
        return Util.isZh() ? scene.getTitle() : scene.getEngTitle();
    }

    private String getSceneDesp(Scene scene) {
        return Util.isZh() ? scene.getDesp() : scene.getEngDesp();
    }

    private void updateTitleAndDesp(Scene scene) {
        mBottomPlayHolder.setTitle(getSceneTitle(scene));
        mBottomPlayHolder.setDesp(getSceneDesp(scene));
    }

    /**
     * Only one dialog exists at a time, and onDismiss resets the field so a later call can create
     * a new one. The OK handler downloads the scene that was passed in when the dialog was
     * created.
     */
    private void showDownloadTipDialog(final Scene scene) {
        if (mDowloadTipDialog == null) {
            mDowloadTipDialog = new DowloadTipDialog(getActivity());
            mDowloadTipDialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadAudios(scene);
                }
            });
            mDowloadTipDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executePause();
                }
            });
            mDowloadTipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mDowloadTipDialog = null;
                }
            });
            mDowloadTipDialog.show();
        }
    }

    /**
     * Declining mobile-data download stops the loading state and puts the pager into its paused
     * state.
     */
    private void executePause() {
        mAdapter.setShowLoading(false);
        mAdapter.showLoading(false);
        mAdapter.executePause(false);
    }

    /**
     * Stops the bottom holder, unbinds it from the service, and detaches listeners, so the old
     * views no longer receive callbacks.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mBottomPlayHolder.stop();
        mBottomPlayHolder.unBindService(getActivity());
        mViewPager.removeOnPageChangeListener(mPageChangeListener);
        mAdapter.setPlayListener(null);
    }

    public void setOnTimerChoiceExpand(OnTimerChoiceExpand onTimerChoiceExpand) {
        mOnTimerChoiceExpand = onTimerChoiceExpand;
    }

    public void setOnFragmentResumeListener(OnFragmentResumeListener listener) {
        mOnFragmentResumeListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The advice window may have been dismissed elsewhere while this fragment was paused.
        if (!SharePreferenceHelper.showPermissionAdviceWindow()) {
            hidePermissionAdviceWindow();
        }
        if (mAdapter != null) {
            // On resume the icon shows paused whenever the service is not playing a recommended
            // scene.
            mAdapter.updatePauseIcon(!TimerService.isRecommendPlaying());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Playback is cleared only when the fragment itself is destroyed, not when its view is
        // destroyed.
        TimerService.clearPlayback();
    }

    /**
     * Set on leaving and consumed on entering. While it is true, finished audio downloads do not
     * start playback.
     */
    private boolean mPauseWhenChange;
    @Override
    public void onLeave() {
        super.onLeave();
        if (TimerService.isRecommendPlaying()) {
            TimerService.pausePlayback();
        }
        mPauseWhenChange = true;
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // Entering makes this fragment the owner of the notification, which lets page changes and
        // the play-state listener act.
        SharePreferenceHelper.setNotificationIndex(NotificationUtil.TARGET_CLASS_REC);
        // After a leave, a paused scene resumes, a stopped scene restarts from the current page,
        // and a scene that is still playing is left alone.
        if (mPauseWhenChange) {
            mPauseWhenChange = false;
            if (mViewPager != null) {
                if (TimerService.isRecommendPause()) {
                    TimerService.resumePlayback();
                } else if (!TimerService.isRecommendPlaying()) {
                    playScene(mViewPager.getCurrentItem());
                } else {
                    Log.d("Recommend scene is playing");
                }
            }
            if (mAdapter != null) {
                mAdapter.updatePauseIcon(false);
            }
        }
        updateNotification();
    }

    /**
     * Any exception, such as a null adapter or pager before the view exists, is swallowed, and the
     * notification is simply left as it was.
     */
    private void updateNotification() {
        try {
            Scene scene = mAdapter.getScene(mViewPager.getCurrentItem());
            TimerService.updateRecommendNotification(getSceneTitle(scene), getSceneDesp(scene));
        } catch (Exception e) {

        }
    }

    @Override
    public void onChangeActivity() {
        if (mAdapter != null) {
            // Switching activity pauses the pager's play state.
            mAdapter.executePause(true);
        }
    }

    /**
     * The response is handled by mTextResponseListener, which saves scenes and posts them to the
     * adapter.
     */
    public void getMoreRecommends() {
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.TEXT, mTextResponseListener, NetworkExecutor.URL_RECOMMEND));
    }

    /**
     * When the scene still needs a download, a one-shot Timer waits 500 ms and then rereads the
     * scene from the database to pick up URLs saved by the refetch. It then cancels itself so that
     * its thread ends. Both branches use HIGH priority, ahead of the NORMAL background downloads.
     */
    private void downloadAudios(final Scene scene) {
        if (scene.needDownload()) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Scene updateScene = SceneHelper.getScene(scene);
                    if (updateScene != null && updateScene.getNeedDownloadUrls() != null) {
                        executeAudioDownload(updateScene.getTitle(), updateScene.getNeedDownloadUrls(), WNRequest.PRIORITY.HIGH);
                    }
                    timer.cancel();
                }
            }, 500);
        } else {
            executeAudioDownload(scene.getTitle(), scene.getNeedDownloadUrls(), WNRequest.PRIORITY.HIGH);
        }
    }

    private void executeAudioDownload(String sceneTitle, List<String> needDownloadUrls, WNRequest.PRIORITY priority) {
        NetworkTaskManager.downloadAudios(sceneTitle, needDownloadUrls, mAudioResponseListener, priority);
    }

    private void downloadImage(String url) {
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.IMAGE, mImageResponseListener, url));
    }

    private void downloadVideo(String url) {
        NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.VIDEO, mVideoResponseListener, url));
    }

    /**
     * An unknown title gets a placeholder scene with only its title and the need-update flag. The
     * placeholder is saved, then appended to the pager. With a network, the list is refetched to
     * fill it in. Without one, the no-network view is shown. Returns false only if the title is
     * still not found after appending.
     */
    public boolean displayScene(String title) {
        boolean success = true;
        mOnFragmentResumeListener.clear();
        int position = getSceneIndex(title);
        if (-1 == position) {
            List<Scene> sceneList = new ArrayList<>();
            Scene scene = new Scene();
            scene.setTitle(title);
            scene.setNeedUpdate(true);
            SceneHelper.saveScene(scene);
            sceneList.add(scene);
            mAdapter.appendData(sceneList);
            mAdapter.notifyDataSetChanged();
            position = getSceneIndex(title);
        }
        if (-1 != position) {
            mViewPager.setCurrentItem(position);
            if (NetworkExecutor.isNetworkAvailable()) {
                getMoreRecommends();
                mAdapter.notifyDataSetChanged();
                mAdapter.updatePauseIcon(false);
            } else {
                mAdapter.updateNoNewtorkView(true);
            }
        } else {
            success = false;
        }
        return success;
    }

    private int getSceneIndex(String sceneTitle) {
        // Returns -1 when the adapter or pager does not exist yet, or when no scene has that
        // title.
        if (mAdapter != null && mViewPager != null) {
            int position = mAdapter.getScenePosition(sceneTitle);
            if (-1 != position) {
                return position;
            }
        }
        return -1;
    }
    /**
     * Implemented by the host to show the advice mark and the permission advice dialog.
     */
    public interface UpdateAdviceViewListener{
        void setAdviceViewVisible(boolean visible);
        void showPermissionAdviceDialog();
    }
}
