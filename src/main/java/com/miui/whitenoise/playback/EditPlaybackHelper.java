/*
 * Mixes looping "line" tracks with repeated one-shot "dot" sounds, each played by its own
 * ExoPlayer. Each line gets a repeating player keyed by audio name, and a LoudnessEnhancer once
 * its audio session id is known. The first line started becomes the base line, and its playback
 * position is the clock for dots. A dot first plays one generated point as a preview; when that
 * ends, its points go into mDotList and a single background DotPlayTask polls the base line,
 * starting a short-lived player for each point as its start time comes round. clear() cancels the
 * task and releases every player and enhancer.
 */
package com.miui.whitenoise.playback;

import android.media.audiofx.LoudnessEnhancer;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsListener;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditPlaybackHelper {
    /**
     * Scales a 0..1 volume into the gain range: LineAnalyticsListener multiplies the volume by it,
     * and adjustLineVolume subtracts it to get millibels, so volume 0.5 gives 1000 - 2000 = -1000
     * mB and volume 1.0 gives 0 mB.
     */
    public static final int GAIN_MAX = 2000;
    /**
     * Looping line players keyed by audio name; playLine refuses a name already present, so there
     * is at most one player per name.
     */
    private HashMap<String, SimpleExoPlayer> mPlayer = new HashMap<>();
    /**
     * Keyed like mPlayer and created lazily by adjustLineVolume, so a line may have a player but
     * no enhancer yet.
     */
    private HashMap<String, LoudnessEnhancer> mLoudnessEnhancers = new HashMap<>();
    /**
     * This map, playerList and the task's removed keys are shared with DotPlayTask's thread.
     */
    private ConcurrentHashMap<String, List<PlayPoint>> mDotList = new ConcurrentHashMap<>();
    /**
     * Preview players keyed by dot audio name; DotEventListener schedules a dot only while its key
     * is still here, so releasing a dot before its preview ends stops it from ever being
     * scheduled.
     */
    private HashMap<String, SimpleExoPlayer> mDotPlayers = new HashMap<>();
    /**
     * Line materials in the order they were started; getLineNames builds its title from this list.
     */
    private List<ElementDetails> mLineElements = new LinkedList<>();
    /**
     * The one task shared by all dots; null until the first preview ends, and reset by clear().
     */
    private DotPlayTask mDotPlayTask;
    /**
     * Players the task started for single points; NoiseEventListener removes entries when they
     * end, so this list is changed from listener callbacks while the task iterates it.
     */
    private List<PlayBean> playerList = new CopyOnWriteArrayList<>();

    /**
     * Set only by the all-lines calls, playLine and releaseLine; per-key pause and resume leave it
     * unchanged.
     */
    private boolean isPlaying = false;

    private String baseLineKey;


    /**
     * Changes only line players; dot preview and point players keep their state.
     */
    private void changeAllPlayer(boolean isOpen) {
        Iterator iterator = mPlayer.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SimpleExoPlayer> entry = (Map.Entry) iterator.next();
            SimpleExoPlayer player = entry.getValue();
            if (player != null) {
                player.setPlayWhenReady(isOpen);
            }
        }
        isPlaying = isOpen;
    }


    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * 设置基准线，一般是第一根线
     */
    public void setBaseLineKey(String baseLineNameKey) {
        this.baseLineKey = baseLineNameKey;
    }

    public void pauseAll() {
        changeAllPlayer(false);
    }

    public void resumeAll() {
        changeAllPlayer(true);
    }

    /**
     * Returns false for a null material or for a name that already has a player; if lines exist
     * but are paused, all of them resume so the new line plays alongside them.
     */
    public boolean playLine(ElementDetails material) {
        boolean isOK = false;
        if (material != null && mPlayer.get(material.getAudioName()) == null) {
            if (!mPlayer.isEmpty() && !isPlaying) {
                resumeAll();
            }
            // Dots are timed against the first line started.
            if (mPlayer.isEmpty()) {
                setBaseLineKey(material.getAudioName());
            }
            PlayPoint audioBean = new PlayPoint();
            audioBean.getDataFromMaterial(material);
            SimpleExoPlayer player = SimpleExoPlayerUtil.getExoPlayer(audioBean);
            // Loops the line, so the base line keeps giving positions for dots to be timed
            // against.
            player.setRepeatMode(Player.REPEAT_MODE_ONE);
            player.setPlayWhenReady(true);
            mPlayer.put(material.getAudioName(), player);
            isPlaying = true;
            mLineElements.add(material);
            isOK = true;
            // Volume is applied from the listener because LoudnessEnhancer needs the audio session
            // id, which the player reports later.
            player.addAnalyticsListener(new LineAnalyticsListener(material));
        }
        return isOK;
    }

    public void playDot(ElementDetails material) {
        PlayPoint playPoint = PlayPoint.parseFromElement(material);
        playPoint.setVolume(material.getVolume());
        playPoint.setFrequency(material.getFrequency());
        // Yields one point per unit of frequency, each with its own start time and randomly chosen
        // clip.
        List<PlayPoint> list = playPoint.convertToSinglePoint();
        // Only the first point is played here, as a preview; the full list goes to the listener
        // for scheduling once the preview ends.
        SimpleExoPlayer dotPlayer = SimpleExoPlayerUtil.getExoPlayer(list.get(0));
        dotPlayer.setPlayWhenReady(true);
        dotPlayer.addListener(new DotEventListener(material.getAudioName(), list));
        mDotPlayers.put(material.getAudioName(), dotPlayer);
    }

    /**
     * 暂停
     */
    public void pause(String key) {
        SimpleExoPlayer player = mPlayer.get(key);
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    /**
     * 重新播放
     */
    public void resume(String key) {
        SimpleExoPlayer player = mPlayer.get(key);
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    /**
     * 调节线条的音量
     */
    public void adjustLineVolume(String key, int percent) {
        SimpleExoPlayer player = mPlayer.get(key);
        // Does nothing until the player has a session id above zero, which is why the first call
        // comes from LineAnalyticsListener.
        if (player != null && player.getAudioSessionId() > 0) {
            LoudnessEnhancer loudnessEnhancer = mLoudnessEnhancers.get(key);
            if (loudnessEnhancer == null) {
                loudnessEnhancer = new LoudnessEnhancer(player.getAudioSessionId());
                loudnessEnhancer.setEnabled(true);
                mLoudnessEnhancers.put(key, loudnessEnhancer);
            }
            // Example: percent 1600 gives a target gain of -400 mB; at percent 2000 the gain is 0.
            loudnessEnhancer.setTargetGain(percent - GAIN_MAX);
        }
    }

    /**
     * Sets every enhancer back to 0 mB gain; the enhancers stay enabled and keyed, so a later
     * adjustLineVolume reuses them.
     */
    public void restoreConfigVolume() {
        if (mLoudnessEnhancers != null && !mLoudnessEnhancers.isEmpty()) {
            Iterator iterator = mLoudnessEnhancers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, LoudnessEnhancer> entry = (Map.Entry) iterator.next();
                if (entry.getValue() != null) {
                    entry.getValue().setTargetGain(0);
                }
            }
        }
    }

    private void releaseLoudnessEnhancer(LoudnessEnhancer loudnessEnhancer) {
        if (loudnessEnhancer != null) {
            loudnessEnhancer.setEnabled(false);
            loudnessEnhancer.release();
        }
    }

    public void releaseLine(String key) {
        SimpleExoPlayer player = mPlayer.remove(key);
        releasePlayer(player);
        LoudnessEnhancer loudnessEnhancer = mLoudnessEnhancers.remove(key);
        releaseLoudnessEnhancer(loudnessEnhancer);
        // isPlaying goes false only when the last line is released.
        if (mPlayer.isEmpty()) {
            isPlaying = false;
        }

        //remove material
        for (int i = mLineElements.size() - 1; i >= 0; i--) {
            ElementDetails material = mLineElements.get(i);
            if (TextUtils.equals(key, material.getAudioName())) {
                mLineElements.remove(i);
                break;
            }
        }
    }

    private void releasePlayer(SimpleExoPlayer player) {
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    public void releaseDot(String dotKey) {
        SimpleExoPlayer player = mDotPlayers.remove(dotKey);
        releasePlayer(player);
        // The running task drops this key's points on its next pass; the key is only queued here,
        // and only for a dot whose points the task has.
        if (mDotPlayTask != null && mDotList.containsKey(dotKey)) {
            mDotPlayTask.addRemoveKey(dotKey);
        }
    }

    /**
     * Stops and releases every player in the map, then empties it.
     */
    private void clearPlayers(HashMap<String, SimpleExoPlayer> players) {
        for (SimpleExoPlayer player : players.values()) {
            player.stop();
            player.release();
        }
        players.clear();
    }

    private void clearLoudnessEnhancers() {
        for (LoudnessEnhancer loudnessEnhancer : mLoudnessEnhancers.values()) {
            releaseLoudnessEnhancer(loudnessEnhancer);
        }
        mLoudnessEnhancers.clear();
    }

    /**
     * The task is cancelled first; cancel(true) interrupts its thread, and its loop checks
     * isCancelled() and then stops and releases its own point players.
     */
    public void clear() {
        if (mDotPlayTask != null) {
            mDotPlayTask.cancel(true);
            mDotPlayTask = null;
        }
        clearPlayers(mPlayer);
        clearPlayers(mDotPlayers);
        clearLoudnessEnhancers();
        isPlaying = false;
        mLineElements.clear();
        mDotList.clear();
    }

    //获取线的名字
    public String getLineNames() {
        return getDesp(mLineElements);
    }


    public static String getDesp(List<ElementDetails> materials) {

        return getDisplayTitles(materials, "+");
    }

    /**
     * Joins each material's Chinese title when Util.isZh() is true, otherwise its English title,
     * with a separator after each one; null or empty input returns an empty string.
     */
    public static String getDisplayTitles(List<ElementDetails> materials, String seperator) {
        String desp = "";
        if (materials != null && !materials.isEmpty()) {
            StringBuffer stringBuffer = new StringBuffer();
            for (ElementDetails e : materials) {
                if (Util.isZh()) {
                    stringBuffer.append(e.getTitle()).append(seperator);
                } else {
                    stringBuffer.append(e.getEngTitle()).append(seperator);
                }
            }
            // Drops only the final character, which removes the trailing separator when it is one
            // character long, e.g. "Rain+Wind+" becomes "Rain+Wind".
            desp = stringBuffer.substring(0, stringBuffer.length() - 1).toString();
        }
        return desp;
    }


    class LineAnalyticsListener extends DefaultAnalyticsListener {

        private ElementDetails mElementDetails;

        public LineAnalyticsListener(ElementDetails elementDetails) {
            mElementDetails = elementDetails;
        }

        @Override
        public void onAudioSessionId(EventTime eventTime, int audioSessionId) {
            super.onAudioSessionId(eventTime, audioSessionId);
            // Example: volume 0.8 gives percent 1600, which adjustLineVolume turns into a target
            // gain of -400 mB.
            adjustLineVolume(mElementDetails.getAudioName(), (int) (mElementDetails.getVolume() * GAIN_MAX));
        }
    }

    class DotEventListener extends Player.DefaultEventListener {
        private String key;
        private List<PlayPoint> playPointList;

        public DotEventListener(String key, List<PlayPoint> playPointList) {
            this.key = key;
            this.playPointList = playPointList;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            // STATE_ENDED marks the end of the preview; checking mDotPlayers skips dots released
            // while their preview was still playing.
            if (playbackState == Player.STATE_ENDED && mDotPlayers.containsKey(key)) {
                // Replaces any earlier point list stored under the same key.
                mDotList.put(key, playPointList);
                // One task serves all dots; dots that finish later only add their list to
                // mDotList. A task that ended with no dots left is replaced.
                if (mDotPlayTask == null || mDotPlayTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mDotPlayTask = new DotPlayTask();
                    // It polls while dots are scheduled, so it must not hold the serial executor.
                    mDotPlayTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    class NoiseEventListener extends Player.DefaultEventListener {

        private PlayBean playBean;

        public NoiseEventListener(PlayBean playBean) {
            this.playBean = playBean;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            // Releasing the player and removing its entry lets needNewPlayer start the same point
            // again the next time the base line's position reaches its start time.
            if (playbackState == Player.STATE_ENDED) {
                playBean.getPlayer().release();
                playerList.remove(playBean);
            }
        }
    }

    class DotPlayTask extends AsyncTask<Void, Void, Void> {

        /**
         * Captured when the task is constructed, so the task keeps timing against the player that
         * was the base line at that moment.
         */
        private SimpleExoPlayer baseLinePlayer = mPlayer.get(baseLineKey);

        /**
         * Keys queued by releaseDot; each pass of doInBackground handles at most one of them.
         */
        private List<String> mRemoveKey = new CopyOnWriteArrayList<>();


        public DotPlayTask() {
        }

        public void addRemoveKey(String key) {
            mRemoveKey.add(key);
        }

        /**
         * 五毫秒内为同一时间
         */
        private boolean isStart(long startPlayTime, long playBasePosition) {
            // Example: start 1000 with position 996 differs by 4 and counts; position 1005 differs
            // by 5 and does not.
            return (Math.abs(startPlayTime - playBasePosition) < 5);
        }

        /**
         * 判断是否需要一个新的播放器来播放任务
         */
        private boolean needNewPlayer(PlayPoint playPoint) {
            // A point needs a player when it is due now and no entry in playerList holds a point
            // equal to it, so a point is not started twice while it is still sounding.
            boolean isNeed = isStart(playPoint.getStartPlayTime(), baseLinePlayer.getCurrentPosition());
            if (isNeed) {
                for (PlayBean playBean : playerList) {
                    if (playBean.getPlayPoint().equals(playPoint)) {
                        isNeed = false;
                        break;
                    }
                }
            }
            return isNeed;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (mDotList.isEmpty()) {
                Log.d("no dot audio");
            } else {
                // Polls with no pause until the base line reaches STATE_ENDED, the task is
                // cancelled, or no dot lists remain.
                while (baseLinePlayer.getPlaybackState() != Player.STATE_ENDED && !isCancelled() && !mDotList.isEmpty()) {
                    String removeKey = null;
                    Iterator<Map.Entry<String, List<PlayPoint>>> dotIterator = mDotList.entrySet().iterator();
                    while (dotIterator.hasNext()) {
                        Map.Entry<String, List<PlayPoint>> EditStatusEntry = dotIterator.next();
                        String key = EditStatusEntry.getKey().toString();
                        List<PlayPoint> list = EditStatusEntry.getValue();
                        for (PlayPoint playPoint : list) {
                            if (isCancelled()) {
                                break;
                            }

                            // A queued key stops the whole pass; the second check after the loop
                            // over points breaks the outer loop, so removal happens right after
                            // this pass.
                            if (isRemoved(key)) {
                                removeKey = key;
                                break;
                            }

                            if (needNewPlayer(playPoint)) {
                                SimpleExoPlayer exoPlayer = SimpleExoPlayerUtil.getExoPlayer(playPoint);
                                exoPlayer.setVolume(playPoint.getVolume());
                                exoPlayer.setPlayWhenReady(true);
                                PlayBean playBean = new PlayBean(exoPlayer, playPoint);
                                playerList.add(playBean);
                                exoPlayer.addListener(new NoiseEventListener(playBean));
                            }
                        }
                        if (isCancelled() || isRemoved(key)) {
                            break;
                        }
                    }

                    // Takes the dot's list out of mDotList, releases every running point player
                    // whose point is in that list, and then dequeues the key so its entry is no
                    // longer treated as removed.
                    if (!TextUtils.isEmpty(removeKey)) { //移除已经删除，但正在播放的点碰
                        List<PlayPoint> playPointList = mDotList.remove(removeKey);
                        for (int i = playerList.size() - 1; i >= 0; i--) {
                            PlayBean playBean = playerList.get(i);
                            // A matched point is also taken out of the detached list, so each
                            // player is compared against the points that are still unmatched.
                            for (int j = playPointList.size() - 1; j >= 0; j--) {
                                PlayPoint playPoint = playPointList.get(j);
                                if (playBean.getPlayPoint().equals(playPoint)) {
                                    releasePlayer(playBean.getPlayer());
                                    playerList.remove(i);
                                    playPointList.remove(j);
                                    break;
                                }
                            }
                        }
                        mRemoveKey.remove(removeKey);
                    }
                }
                // Runs once polling stops, whether it stopped because of cancellation, an ended
                // base line or an empty mDotList.
                for (PlayBean playBean : playerList) {
                    playBean.getPlayer().stop();
                    playBean.getPlayer().release();
                }
                playerList.clear();

            }
            return null;
        }

        private boolean isRemoved(String key) {
            return mRemoveKey.contains(key);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }


}
