/*
 * Binds one pager page to each Scene in the list CacheDataManager holds, reusing page views:
 * destroyItem parks a view in mCache, and instantiateItem takes it back and rebinds it to a new
 * position. A page shows either a muted, looping video or a bitmap with a loading indicator.
 * setPrimaryItem records the shown page in mCurrentView, and the public show, hide, play and pause
 * methods act only on that page, having no effect until one is set. Taps on the image toggle the
 * pause icon and report play or pause to the PlaybackClickListener.
 */
package com.miui.whitenoise.verticalpager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.video.VideoListener;
import com.miui.whitenoise.CacheDataManager;
import com.miui.whitenoise.R;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.interfaces.PlaybackClickListener;
import com.miui.whitenoise.network.NetworkExecutor;
import com.miui.whitenoise.playback.SimpleExoPlayerUtil;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.util.media.PicUtils;
import com.miui.whitenoise.util.media.VideoUtils;

import java.util.LinkedList;
import java.util.List;

public class VerticalViewpagerAdapter extends PagerAdapter {
    private static final int PREBUILT_COUNT = 2;
    private List<Scene> sceneList;
    private Context mContext;
    /**
     * Page views taken out of the pager, oldest first; instantiateItem reuses them before
     * inflating new ones, and they keep their ViewHolder tags.
     */
    private List<View> mCache;
    private int mScreenWidth;
    private int mScreenHeight;
    private PlaybackClickListener mPlayListener;
    /**
     * Gate for showLoading: while false, a request to show the indicator hides it instead.
     */
    private boolean mShowLoading;
    /**
     * Root view of the primary page, whose tag is its ViewHolder; null until setPrimaryItem first
     * runs.
     */
    private View mCurrentView;
    private View.OnClickListener mReloadListener;

    private VideoListener mVideoListener = new VideoListener(){

        @Override
        public void onVideoSizeChanged(int width,
                                       int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onRenderedFirstFrame() {
        }
    };

    /**
     * The image view's tag is its ViewHolder (set in instantiateItem), which is how the handler
     * finds the page's position.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changePauseAndPlay(v);
        }
    };

    public VerticalViewpagerAdapter() {
        mContext = SoundEffectApp.getMyApplicationContext();
        mCache = new LinkedList<>();

        mScreenWidth = SoundEffectApp.getScreenWidth();
        mScreenHeight = SoundEffectApp.getScreenHeight();

        // The list is initialised before it is fetched; appendData later adds to the list this
        // call returns.
        CacheDataManager.getInstance().initSceneList();
        sceneList = CacheDataManager.getInstance().getSceneList();
    }

    public void setPlayListener(PlaybackClickListener mListener) {
        this.mPlayListener = mListener;
    }

    public void setReloadListener(View.OnClickListener mReloadListener) {
        this.mReloadListener = mReloadListener;
    }

    /**
     * Scenes are matched by title only against entries present before the call, since size is read
     * once: with stored [Rain] and data [Rain, Sea, Sea], Rain is updated in place and Sea is
     * added twice.
     */
    public void appendData(List<Scene> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int size = sceneList.size();
        for (Scene scene : data) {
            boolean repeat = false;
            for (int i = 0; i < size; i++) {
                Scene storeScene = sceneList.get(i);
                if (TextUtils.equals(storeScene.getTitle(), scene.getTitle())) {
                    storeScene.updateWitNewValue(scene);
                    repeat = true;
                    break;
                }
            }
            if (!repeat) {
                sceneList.add(scene);
            }
        }
        notifyDataSetChanged();
    }

    public void updateScenePlayJson(String name) {
        // Every scene with a matching title regenerates, not just the first.
        for (Scene scene : sceneList) {
            if (TextUtils.equals(name, scene.getTitle())) {
                scene.generatePlayJson();
            }
        }
    }

    public Scene getScene(int position) {
        return sceneList.get(position);
    }

    /**
     * Returns the first index whose title matches, or -1 when none does.
     */
    public int getScenePosition(String title) {
        for (int i = 0; i < sceneList.size(); i++) {
            if (TextUtils.equals(sceneList.get(i).getTitle(), title)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return sceneList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page's root view as its key, so an identity comparison is
        // enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View rootView;
        ViewHolder holder;
        // Listeners and the holder tag are attached only when a view is inflated; a cached view
        // keeps them.
        if (mCache.size() == 0) {
            rootView = LayoutInflater.from(mContext).inflate(R.layout.layout_recommend_list_item, null);
            holder = new ViewHolder();
            holder.videoView = (PlayerView) rootView.findViewById(R.id.scene_video);
            holder.imageView = (ImageView) rootView.findViewById(R.id.scene_image);
            holder.loadingIndicatorView = rootView.findViewById(R.id.scene_loading);
            holder.imageViewPause = (ImageView) rootView.findViewById(R.id.scene_play_pause);
            holder.noNetwork = rootView.findViewById(R.id.scene_no_network);
            holder.reload = rootView.findViewById(R.id.scene_reload);
            holder.imageView.setOnClickListener(mListener);
            holder.reload.setOnClickListener(mReloadListener);
            rootView.setTag(holder);
        } else {
            rootView = mCache.remove(0);
            holder = (ViewHolder) rootView.getTag();
        }
        // A recycled view still carries the previous page's overlay state, so every overlay is
        // reset before binding.
        holder.position = position;
        holder.reload.setTag(position);
        holder.noNetwork.setVisibility(View.GONE);
        holder.loadingIndicatorView.setVisibility(View.GONE);
        holder.imageView.setTag(holder);
        holder.imageViewPause.setVisibility(View.GONE);
        Scene scene = getScene(position);
        updateImageOrVideo(holder, scene);
        container.addView(rootView);
        return rootView;
    }

    private void updateImageOrVideo(ViewHolder holder, Scene scene) {
        // A local video file takes priority over the image; the player comes from
        // SimpleExoPlayerUtil for that path and is muted and set to repeat the single item.
        if (VideoUtils.isVideoExist(scene.getVideoPath())) {
            holder.imageView.setVisibility(View.GONE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.imageView.setImageDrawable(getVideoFirstFrame(scene.getVideoPath()));
            holder.videoPlayer = SimpleExoPlayerUtil.getVideoPlayer(scene.getVideoPath());
            holder.videoView.setPlayer(holder.videoPlayer);
            holder.videoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            holder.videoPlayer.setVolume(0f);
        } else {
            holder.videoView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            Bitmap bitmap = PicUtils.getBitmap(scene);
            // A null bitmap means the image is not available yet, so the loading indicator shows
            // and the image is cleared.
            boolean loading = bitmap == null ? true : false;
            updateLoadingView(holder, loading);
            holder.imageView.setImageBitmap(bitmap);
        }
    }

    private void updateLoadingView(ViewHolder holder, boolean loading) {
        holder.loadingIndicatorView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void updateNoNewtorkView(boolean show) {
        if (mCurrentView == null) {
            return;
        }
        ViewHolder viewHolder = (ViewHolder) mCurrentView.getTag();
        viewHolder.noNetwork.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLoading(boolean loading) {
        if (mCurrentView == null) {
            return;
        }
        // Showing needs both flags, while hiding needs neither: with mShowLoading false,
        // showLoading(true) hides the indicator.
        loading = mShowLoading && loading;
        updateLoadingView((ViewHolder) mCurrentView.getTag(), loading);
    }

    public void updateView(View view, String url) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Scene scene = getScene(holder.position);
        // Rebinds only when the name derived from the url equals this page's image path, so
        // results for other scenes are ignored.
        if (TextUtils.equals(scene.getImagePath(), MediaBase.getNameFromUrl(url))) {
            updateImageOrVideo(holder, scene);
        }
    }

    private Drawable getVideoFirstFrame(String videoPath) {
        Bitmap bitmap = null;
        String path = VideoUtils.getVideoPath(videoPath);
        bitmap = ThumbnailUtils.createVideoThumbnail(path,
                MediaStore.Images.Thumbnails.MINI_KIND);
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        mCache.add((View) object);
        ViewHolder holder = (ViewHolder) ((View) object).getTag();
        // The player is detached from its view, released and the field cleared, so playVideo never
        // reaches a released player once the view is recycled.
        holder.videoView.setPlayer(null);
        if (holder.videoPlayer != null) {
            holder.videoPlayer.release();
            holder.videoPlayer = null;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // These run before mCurrentView changes, so they clear the overlays of the page that was
        // primary until now.
        showLoading(false);
        updateNoNewtorkView(false);
        mCurrentView = (View) object;
        Scene scene = getScene(position);
        boolean needDownload = scene.needDownload();
        // A scene that still needs downloading shows the no-network view when offline, otherwise
        // the loading indicator, which still depends on mShowLoading.
        if (needDownload) {
            if (!NetworkExecutor.isNetworkAvailable()) {
                updateNoNewtorkView(true);
            } else {
                showLoading(true);
            }
        }
    }

    public void playVideo() {
        if (mCurrentView == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) mCurrentView.getTag();
        // Only video pages have a player; on image pages this does nothing.
        if (holder.videoPlayer != null) {
            holder.videoPlayer.setPlayWhenReady(true);
            holder.imageView.setVisibility(View.GONE);
        }
    }

    public void executePause(boolean doCallBack) {
        if (mCurrentView != null) {
            ViewHolder holder = (ViewHolder) mCurrentView.getTag();
            // If the pause icon is already visible the method returns early, so the listener hears
            // about a pause only once per change.
            if (holder.imageViewPause.getVisibility() == View.GONE) {
                holder.imageViewPause.setVisibility(View.VISIBLE);
            } else {
                return;
            }
            if (doCallBack && mPlayListener != null) {
                mPlayListener.onClick(mCurrentView, false);
            }
        } else {
            Log.d("execute pause fail");
        }
    }

    public void setShowLoading(boolean execute) {
        this.mShowLoading = execute;
    }

    public void updatePauseIcon(boolean show) {
        if (mCurrentView == null) {
            return;
        }
        ViewHolder holder = (ViewHolder) mCurrentView.getTag();
        holder.imageViewPause.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void changePauseAndPlay(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        Scene scene = getScene(holder.position);
        // Toggling is allowed when the scene already has play JSON or there is a data connection;
        // a visible icon means paused, so tapping it reports musicPlay true.
        if (!TextUtils.isEmpty(scene.getPlayJson()) || NetworkExecutor.isDataConnection()) {
            boolean musicPlay = false;
            if (holder.imageViewPause.getVisibility() == View.VISIBLE) {
                holder.imageViewPause.setVisibility(View.GONE);
                musicPlay = true;
            } else {
                holder.imageViewPause.setVisibility(View.VISIBLE);
            }
            if (mPlayListener != null) {
                mPlayListener.onClick(view, musicPlay);
            }
        } else {
            // Without play JSON or a data connection, only a paused page reacts: the icon hides,
            // loading is forced on and the listener is told false.
            if (holder.imageViewPause.getVisibility() == View.VISIBLE) {
                holder.imageViewPause.setVisibility(View.GONE);
                setShowLoading(true);
                showLoading(true);
                mPlayListener.onClick(view, false);
            }
        }
    }

    /**
     * Views of one page plus the position it is currently bound to, stored as the root view's tag.
     */
    class ViewHolder {
        ImageView imageView;
        PlayerView videoView;
        SimpleExoPlayer videoPlayer;
        View loadingIndicatorView;
        ImageView imageViewPause;
        int position;
        View noNetwork;
        View reload;
    }
}
