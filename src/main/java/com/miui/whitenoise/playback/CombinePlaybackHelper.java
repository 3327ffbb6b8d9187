/*
 * Plays a scene given as a JSON list of play points. Line audio loops on players that all start
 * together. Point audio plays once, starting when the first line player's position reaches the
 * point's start time. A background UpdateTask polls that position and posts MSG_NEW_PLAYER, and
 * mHandler then creates the point player and adds it to playerList. NoiseEventListener releases
 * each point player when it ends. playback replaces the current scene through clear, while pause
 * and resume toggle every player and stop and restart the task.
 */
package com.miui.whitenoise.playback;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CombinePlaybackHelper {


    private static final int TIME_COMPARE_THRESHOLD = 10;   //时间相差 TIME_COMPARE_THRESHOLD ms，认为时间一致
    private static final int MSG_NEW_PLAYER = 1;  //创建新的播放器
    private String currentPlayJson;
    private UpdateTask updateTask;

    /**
     * Point players are created on the Handler's thread rather than the task's thread. The playing
     * check is repeated here because the scan tests a point before its player exists, so a second
     * message for the same point can arrive first.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_NEW_PLAYER ==msg.what){
                PlayPoint playPoint = (PlayPoint) msg.obj;
                if (!isPlayPointPlaying(playPoint)){
                    SimpleExoPlayer player =  SimpleExoPlayerUtil.getExoPlayer(playPoint);
                    player.setVolume(playPoint.getVolume());
                    player.setPlayWhenReady(true);
                    PlayBean playBean = new PlayBean(player,playPoint);
                    playerList.add(playBean);
                    player.addListener(new NoiseEventListener(playBean));
                }

            }

        }
    };


    /**
     * Point entries only; each category point is expanded into its single points before being
     * added.
     */
    private List<PlayPoint> dotAudioPlayPointList= new ArrayList<>();
    // Read by UpdateTask's thread while the main thread adds and removes players.
    private List<PlayBean> playerList = new CopyOnWriteArrayList<>();
    private PlaypointComparator comparator = new PlaypointComparator();
    /**
     * The first entry is the time base for scheduling points, and also for isPlaying and isPaused.
     */
    private List<SimpleExoPlayer> linePlayerList = new ArrayList<>();

    //停止当前场景的播放并重置状态
    public void clear(){
        // The task is cancelled before the players are released, so the scan stops reading a
        // player that is about to be freed. cancel(true) also interrupts its sleep.
        if (updateTask!=null){
            updateTask.cancel(true);
        }
        release();
        // Drops any pending MSG_NEW_PLAYER, so no point from the old scene starts after clearing.
        mHandler.removeCallbacksAndMessages(null);
        dotAudioPlayPointList.clear();
        playerList.clear();
        linePlayerList.clear();
        currentPlayJson= null;
    }

    public void playback(String sceneJson){
        // Passing the JSON that is already playing is ignored, so repeating the call does not
        // restart the scene.
        if (TextUtils.isEmpty(sceneJson) || TextUtils.equals(sceneJson,currentPlayJson)){
            Log.d("CombinePlaybackHelper playback sceneJson is null or is playing");
            return;
        }
        clear();
        updateTask = new UpdateTask();
        currentPlayJson = sceneJson;
        List<PlayPoint> playPointList = GsonHelper.fromJson(sceneJson,new TypeToken<List<PlayPoint>>(){}.getType());
        Collections.sort(playPointList,comparator);
        for (PlayPoint playPoint: playPointList){
            if (playPoint.isLineAudio()){
                SimpleExoPlayer player =  SimpleExoPlayerUtil.getExoPlayer(playPoint);
                // Repeat-one keeps each line looping, so the base player normally never reaches
                // ENDED and the scan runs until cancelled. Its position also wraps back to 0 on
                // each loop.
                player.setRepeatMode(Player.REPEAT_MODE_ONE);
                linePlayerList.add(player);
            }else if (playPoint.isPointAudio()){
                if (playPoint.isCategoryPointAudio()){
                    dotAudioPlayPointList.addAll(playPoint.convertToSinglePoint());
                }else{
                    dotAudioPlayPointList.add(playPoint);
                }
            }
        }
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        changeLinePlayerState(true);
    }


    /**
     * Orders points by ascending start time, the order the scan expects.
     */
    class PlaypointComparator implements Comparator<PlayPoint> {

        @Override
        public int compare(PlayPoint o1, PlayPoint o2) {
            return (int) (o1.getStartPlayTime() - o2.getStartPlayTime());
        }
    }


    class NoiseEventListener extends Player.DefaultEventListener {
        private PlayBean playBean;

        public NoiseEventListener(PlayBean play){
            playBean = play;
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            super.onPlayerStateChanged(playWhenReady, playbackState);
            if (playbackState == Player.STATE_ENDED) {
                //播放结束后释放该点音频的播放器并移出列表
                playBean.getPlayer().release();
                playerList.remove(playBean);
            }
        }
    }


    /**
     * Returns true when at least one line player exists; that is the only thing the value reports.
     */
    private boolean changeLinePlayerState(boolean state){
        boolean changed = false;
        for (SimpleExoPlayer player: linePlayerList){
            player.setPlayWhenReady(state);
            changed = true;
        }

        return changed;
    }
    private boolean changePlay(boolean state){
        // Point players are toggled too, but the result reflects only the line players.
        boolean changed = changeLinePlayerState(state);;
        for (int i = 0;i<playerList.size();i++){
            PlayBean playerbean = playerList.get(i);
            playerbean.getPlayer().setPlayWhenReady(state);
        }
        return changed;
    }

    /**
     * Both isPaused and isPlaying read only the first line player, and both return false when the
     * scene has no line audio.
     */
    public boolean isPaused(){
        return !linePlayerList.isEmpty() &&!linePlayerList.get(0).getPlayWhenReady();
    }

    public boolean isPlaying(){
        return !linePlayerList.isEmpty() &&linePlayerList.get(0).getPlayWhenReady();
    }


    /**
     * The scan is cancelled because the base position stops moving while paused; resume starts a
     * fresh task.
     */
    public void pause(){
        changePlay(false);
        if(updateTask!= null){
            updateTask.cancel(true);
        }
    }

    /**
     * Always starts a new scan task, and returns false when there are no line players to resume.
     */
    public boolean resume(){
        updateTask = new UpdateTask();
        updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return changePlay(true);
    }

    /**
     * Stops the active point players only; line players keep their state.
     */
    public void stop(){
        for (PlayBean playerbean:playerList){
            playerbean.getPlayer().stop();
        }
    }

    /**
     * Scans for as long as the scene plays, so it runs on the thread pool: on the serial executor
     * it would hold back every other AsyncTask of the app.
     */
    class UpdateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Matches when the two times are less than 10 ms apart, in either direction. For a start
         * time of 5000, a position of 5008 matches but 4985 does not.
         */
        private boolean isStart(long currentStartTime, long playTime) {
            long diff = currentStartTime - playTime;
            return Math.abs(diff) < TIME_COMPARE_THRESHOLD;
        }

        /**
         * True only when a line player exists, the point's start time matches the base player's
         * position, and no player for the point is already in playerList.
         */
        private boolean needNewPlayer(PlayPoint playPoint) {
            boolean result = false;
            if(linePlayerList != null && !linePlayerList.isEmpty()) {
                SimpleExoPlayer baseplayer = linePlayerList.get(0);
                result = isStart(playPoint.getStartPlayTime(), baseplayer.getCurrentPosition());
            }
            if (result){
                if(!isPlayPointPlaying(playPoint)) {
                    result = true;
                }else{
                    result  = false;
                }
            }
            return result;
        }


       @Override
        protected Void doInBackground(Void... voids) {
            // Points are timed against the first line, so a scene without lines plays none.
            if (dotAudioPlayPointList.isEmpty() || linePlayerList.isEmpty()){
                Log.d("no dot audio");
            }else{
                Collections.sort(dotAudioPlayPointList, new Comparator<PlayPoint>() {
                    @Override
                    public int compare(PlayPoint o1, PlayPoint o2) {
                        return (int) (o1.getStartPlayTime() - o2.getStartPlayTime());
                    }
                });
                SimpleExoPlayer baseplayer = linePlayerList.get(0);

                int nextIndex = 0;
                List<PlayPoint> playPoints = new ArrayList<>();
                // Each pass works on a fresh copy of the point list and resumes at nextIndex. The
                // break posts at most one point per pass.
                while (baseplayer.getPlaybackState() != Player.STATE_ENDED && !isCancelled()) {
                    playPoints.clear();
                    playPoints.addAll(dotAudioPlayPointList);
                    int diff = 0;
                    for (int i = nextIndex; i < playPoints.size() && !dotAudioPlayPointList.isEmpty() && !isCancelled(); i++) {
                        PlayPoint playPoint = playPoints.get(i);
                        if (playPoint == null ||  playPoint.isLineAudio()  || !needNewPlayer(playPoint)) {
                            continue;
                        }
                        mHandler.obtainMessage(MSG_NEW_PLAYER, playPoint).sendToTarget();
                        // After posting, the wait until the next point is measured. For example,
                        // at position 4000 with the next start at 7000, diff is 3000. After the
                        // last point, nextIndex wraps to 0, ready for the base line's next loop.
                        if(i + 1 < playPoints.size()) {
                            nextIndex = i + 1;
                            long nextStartTime = playPoints.get(nextIndex).getStartPlayTime();
                            if (!isStart(baseplayer.getCurrentPosition(), nextStartTime)) {
                                diff = (int) (nextStartTime - baseplayer.getCurrentPosition());
                            }
                        } else {
                            nextIndex = 0;
                        }
                        break;
                    }
                    // Sleeps only when the gap is over 150 ms, and then for two thirds of it (2000
                    // ms in the example), so the task wakes before the point to re-check. Shorter
                    // gaps are polled without sleeping. When cancel(true) interrupts the sleep,
                    // the loop condition sees isCancelled.
                    if (diff > 150) {
                        try {
                            Thread.sleep(diff * 2 / 3);
                        } catch (InterruptedException ignored) {
                        }
                    }

                }
            }


            return null;
        }

       @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }

    }
    /**
     * Matches by PlayPoint.equals against each active point player.
     */
    private boolean isPlayPointPlaying(PlayPoint playPoint){
        boolean result = false;
        for (PlayBean playerBean : playerList) {
            if (playerBean!=null && playerBean.getPlayPoint().equals(playPoint)){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Ignores null, and stops a player before releasing it.
     */
    public static void releasePlayer(SimpleExoPlayer player){
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /**
     * Frees every line and point player but leaves the lists filled; clear() empties them right
     * after calling this.
     */
    public void release(){
        for (SimpleExoPlayer player: linePlayerList){
            releasePlayer(player);
        }
        for (PlayBean playBean: playerList){
            releasePlayer(playBean.getPlayer());
        }
    }
}
