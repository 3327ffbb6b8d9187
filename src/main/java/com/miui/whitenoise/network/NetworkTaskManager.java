/*
 * Builds the app's server calls as WNRequest objects and hands them to
 * NetworkExecutor.executeRequest, which runs them on its worker thread. Each method pairs a URL
 * with a ResponseListener or an OkHttp Callback that parses or saves the result. App settings go
 * to SharePreferenceHelper, update answers to UpdateHelper and audio bytes to the audio folder.
 * Scene elements go to SceneElementHelper after any icons they still need are queued. All listener
 * and callback code here runs on the worker thread, not the caller's.
 */
package com.miui.whitenoise.network;

import android.text.TextUtils;

import com.miui.whitenoise.bean.response.AppConfigResponse;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.bean.response.ElementDetailsResponse;
import com.miui.whitenoise.database.SceneElementHelper;
import com.miui.whitenoise.database.SharePreferenceHelper;
import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.UpdateHelper;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.util.media.PicUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class NetworkTaskManager {

    /**
     * onResult also runs for failures, whose info is an empty string; resultCode is not checked.
     * Both settings are saved only when the answer parses and holds a non-empty QQ group, so push
     * cooling is never saved on its own.
     */
    public static void getAppConfig() {
        WNRequest request = new WNRequest(NetworkExecutor.RequestType.TEXT, new ResponseListener() {
            @Override
            public void onResponseProgress(String url, long current, long count, boolean done) {

            }

            @Override
            public void onResult(String url, ResultCode resultCode, Object info) {
                AppConfigResponse appConfigResponse = GsonHelper.fromJson(info.toString(),
                        AppConfigResponse.class);
                if (appConfigResponse != null && !TextUtils.isEmpty(appConfigResponse.getResult()
                        .getQQGroup())) {
                    SharePreferenceHelper.saveAppConfigQQ(appConfigResponse.getResult()
                            .getQQGroup());
                    SharePreferenceHelper.saveAppPushAuthCooling(appConfigResponse.getResult()
                            .getPushAuthCooling());
                }
            }
        }, NetworkExecutor.URL_GET_APP_INFO);
        NetworkExecutor.executeRequest(request);
    }

    /**
     * Asks whether a newer version than this one exists. Only a successful answer is handed on,
     * because UpdateHelper drops the stored update for an answer it can't read.
     */
    public static void getUpdateInfo() {
        WNRequest request = new WNRequest(NetworkExecutor.RequestType.TEXT, new ResponseListener() {
            @Override
            public void onResponseProgress(String url, long current, long count, boolean done) {

            }

            @Override
            public void onResult(String url, ResultCode resultCode, Object info) {
                if (resultCode == ResultCode.SUCCESS) {
                    UpdateHelper.handleUpdateResponse(info.toString());
                }
            }
        }, String.format(NetworkExecutor.URL_GET_UPDATE_INFO, Util.getVersionCode()));
        NetworkExecutor.executeRequest(request);
    }

    /**
     * Downloads every URL into the audio folder. The request carries no type, so the worker does
     * not skip cached files and fetches each URL again. writeToCard gets no listener and a failed
     * URL is ignored, so listener hears only the batch end: onResult with null URL, SUCCESS and
     * key, sent only when urls holds more than one entry.
     */
    public static void downloadAudios(String key, List<String> urls, ResponseListener listener,
                                      WNRequest.PRIORITY priority) {
        WNRequest wnRequest = new WNRequest(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    String url = NetworkExecutor.parseUrl(response.request().url().toString());
                    File file = new File(AudioUtils.getAudioSdRootPath() + MediaBase.getNameFromUrl(url));
                    NetworkExecutor.writeToCard(response, file, null);
                }
            }
        }, urls);
        wnRequest.setListener(listener);
        wnRequest.setKey(key);
        wnRequest.setPriority(priority);
        NetworkExecutor.executeRequest(wnRequest);
    }

    /**
     * Fetches the element list at HIGH priority, so it goes to the queue head and makes the worker
     * drop and re-queue its current request. Any response is parsed, whether its status succeeded
     * or not.
     */
    public static void dowloadSceneLineElements(final ResponseListener listener) {
        WNRequest request = new WNRequest(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.onResult(null, ResponseListener.ResultCode.FAILURE, null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null) {
                    ElementDetailsResponse elementResponse = GsonHelper.fromJson(
                            response.body().string(), ElementDetailsResponse.class);
                    if (elementResponse != null && elementResponse.getResult() != null) {
                        List<String> iconUrl = new ArrayList<>();
                        for (ElementDetails item : elementResponse.getResult()) {
                            // An icon is queued only if it is not cached and no asset icon path
                            // exists for the title.
                            if (!PicUtils.isImageCached(item.getIcon())
                                    && TextUtils.isEmpty(PicUtils.getAssetIconPath(item.getTitle()))) {
                                iconUrl.add(item.getIcon());
                            }
                            // Each item's audio name comes from its first audio URL and also
                            // stands in for an empty title.
                            String audioName = MediaBase.getNameWithExtension(
                                    item.getAudioUrls().get(0).getUrl());
                            item.setAudioName(audioName);
                            if (TextUtils.isEmpty(item.getTitle())) {
                                item.setTitle(audioName);
                            }
                        }

                        if (!iconUrl.isEmpty()) {
                            // Queued from the worker thread outside the class lock; sRequestTask
                            // is still set, so no second worker starts and the icons go to the
                            // tail with no listener.
                            NetworkExecutor.executeRequest(new WNRequest(NetworkExecutor.RequestType.IMAGE, null,
                                    iconUrl));
                        }
                        // Elements are saved before the listener hears SUCCESS with the element
                        // list as info.
                        SceneElementHelper.saveElements(elementResponse.getResult());
                        if (listener != null) {
                            listener.onResult(null, ResponseListener.ResultCode.SUCCESS, elementResponse.getResult());
                        }

                    }
                }
            }
        }, NetworkExecutor.URL_SCENE_ELEMENT_LINE);
        request.setPriority(WNRequest.PRIORITY.HIGH);
        NetworkExecutor.executeRequest(request);
    }
}
