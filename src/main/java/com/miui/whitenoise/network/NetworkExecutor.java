/*
 * Runs the app's HTTP requests one at a time on a background thread and saves downloaded files.
 * executeRequest puts a WNRequest into the static queue sQueue and starts a RequestTask when none
 * is running. The task pops requests and fetches each URL with the shared OkHttp client. It then
 * either hands the response to the request's Callback or, by RequestType, reads the text or
 * streams the body to a file through writeToCard, and reports to the ResponseListener. sQueue and
 * sRequestTask are shared with the worker and touched only under the class lock; the remaining
 * static methods check cache state and the active network.
 */
package com.miui.whitenoise.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.interfaces.ResponseListener;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.Log;
import com.miui.whitenoise.util.media.AudioUtils;
import com.miui.whitenoise.util.media.MediaBase;
import com.miui.whitenoise.util.media.PicUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkExecutor {

    private static final String HOST_ALPHA = "http://api-alpha.example/";
    private static final String HOST_RELEASE = "http://api.example/";
    /**
     * Read once when the class loads, so whitenoise.host must be set before this class is first
     * used; the URL constants are built from it at that moment and never change.
     */
    private static final String HOST = getHost();
    public static final String URL_RECOMMEND = HOST + "scene/recommend";
    public static final String URL_SCENE_ELEMENT_LINE = HOST + "element/list?type=1";
    public static final String URL_GET_APP_INFO = HOST + "appInfo";
    public static final String URL_GET_UPDATE_INFO = HOST + "update/check?currentVersion=%s";

    /**
     * Pending requests, head first; shared with RequestTask and guarded by the class lock.
     */
    private final static LinkedList<WNRequest> sQueue = new LinkedList<>();
    private final static OkHttpClient sOkHttpClient = new OkHttpClient();
    /**
     * The running worker, or null. Only the worker sets it back to null, under the lock, when it
     * finds sQueue empty.
     */
    private static RequestTask sRequestTask;
    private static final String FILE_TEMP_EXT = "_tempFile1024";

    public static OkHttpClient getHttpClient() {
        return sOkHttpClient;
    }

    /**
     * The system property whitenoise.host, when set, points every request at another server.
     */
    private static String getHost() {
        return System.getProperty("whitenoise.host", MediaBase.isInDebugMode() ? HOST_ALPHA : HOST_RELEASE);
    }

    /**
     * Queues a request once. A duplicate (by WNRequest.equals) is not added again, but a HIGH
     * duplicate is moved to the head. New HIGH requests go to the head, others to the tail. Only
     * one RequestTask runs at a time. A HIGH request arriving while it runs makes it drop its
     * current request, which is re-queued at the tail. The queue and the worker are changed only
     * under the class lock, which the worker also takes.
     */
    public static synchronized void executeRequest(WNRequest request) {
        try {
            // The loop walks this list rebuilt from JSON rather than sQueue, so sQueue can change
            // inside it. An exception here is only printed; the request is then not queued, but
            // the worker step below still runs.
            String requestJson = GsonHelper.toJson(sQueue);
            LinkedList<WNRequest> requests = (LinkedList<WNRequest>) GsonHelper.
                    fromJson(requestJson, new TypeToken<LinkedList<WNRequest>>() {
                    }.getType());

            boolean isContain = false;

            for (WNRequest req : requests) {
                if (!req.equals(request)) continue;

                isContain = true;
                if (request.getPriority() == WNRequest.PRIORITY.HIGH) {
                    // move the existing request to the head of the queue
                    sQueue.remove(request);
                    // remove matches by equals, so the new object, not the one that was queued,
                    // now sits at index 0.
                    sQueue.add(0, request);

                }
                break;
            }

            if (!isContain) {
                // An unset priority is null and counts as non-HIGH, so it goes to the tail.
                if (request.getPriority() == WNRequest.PRIORITY.HIGH) {
                    sQueue.add(0, request);
                } else {
                    sQueue.add(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!sQueue.isEmpty()) {
            if (sRequestTask == null) {
                sRequestTask = new RequestTask();
                sRequestTask.start();
            } else {
                // A HIGH duplicate also sets the flag, so the running request is dropped and
                // re-queued even when nothing was added.
                if (request.getPriority() == WNRequest.PRIORITY.HIGH) {
                    sRequestTask.setCancelCurrent(true);
                }
            }
        }
    }

    /**
     * Streams the body into dstFile plus FILE_TEMP_EXT and renames it to dstFile once the stream
     * ends, so the target name appears only after a full read. It returns true on that path. On
     * IOException it closes the response, deletes the partial file and returns false. On success
     * the response is left open for the caller to close.
     */
    public static boolean writeToCard(Response response, File dstFile, ResponseListener listener) {
        boolean isSucess = false;

        File temp = null;
        FileOutputStream fos = null;
        try {
            temp = new File(dstFile.getAbsoluteFile() + FILE_TEMP_EXT);
            InputStream input = response.body().byteStream();
            fos = new FileOutputStream(temp);
            byte[] buffer = new byte[2048];
            int len;
            int currentPercent = 0;
            long current = 0;
            long total = response.body().contentLength();
            while (-1 != (len = input.read(buffer))) {
                fos.write(buffer, 0, len);
                current += len;
                // Progress fires only when the whole percent rises. For 10,000 bytes read in full
                // 2048-byte chunks the percents are 20, 40, 61, 81 and 100, giving five calls.
                // When OkHttp reports an unknown length as -1, percent is negative and no progress
                // is sent.
                int percent = (int) (current * 100 / total);

                if (listener != null && percent > currentPercent) {
                    // The listener gets the URL-decoded request URL here, while RequestTask passes
                    // onResult the URL as queued; a listener matching the two must allow for that.
                    // done is always false.
                    listener.onResponseProgress(parseUrl(response.request().url().toString()),
                            current, total, false);
                    currentPercent = percent;
                }
            }
            fos.flush();
            fos.close();
            input.close();

            temp.renameTo(dstFile);
            isSucess = true;
        } catch (IOException e) {
            Log.e("Delete damaged file:" + dstFile.getName(), e);
            if (temp != null) {
                try {
                    response.close();
                    temp.delete();
                    if (fos != null) {
                        fos.close();
                    }
                }catch (Exception ex){

                }
            }
        }

        return isSucess;
    }

    /**
     * True only when every URL is already in the audio cache; an empty list gives true. It stops
     * at the first miss.
     */
    public static boolean isAudioDownloaded(List<String> urls) {
        boolean isDownload = true;
        for (String url : urls) {
            if (!AudioUtils.isAudioCached(url)) {
                isDownload = false;
                break;
            }
        }

        return isDownload;
    }

    /**
     * True only for an active network that reports connected and is in state CONNECTED; false when
     * there is no ConnectivityManager or no active network.
     */
    public static boolean isNetworkAvailable() {
        Context context = SoundEffectApp.getMyApplicationContext();
        ConnectivityManager connectivity = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks only at the active network's type; false when there is none.
     */
    public static boolean isWifi() {
        Context context = SoundEffectApp.getMyApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isDataConnection() {
        Context context = SoundEffectApp.getMyApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * VIDEO has no case in the worker's switch, so a successful VIDEO response is reported as
     * FAILURE with empty info.
     */
    public enum RequestType {
        TEXT, AUDIO, IMAGE, VIDEO, FILE
    }

    static class RequestTask extends Thread {
        /**
         * Set from executeRequest on another thread when a HIGH request arrives; volatile so the
         * worker sees it between URLs. Reset before each new request.
         */
        private volatile boolean cancelCurrent;

        public void setCancelCurrent(boolean cancelCurrent) {
            this.cancelCurrent = cancelCurrent;
        }

        @Override
        public void run() {
            while (true) {
                cancelCurrent = false;
                WNRequest wnRequest;
                // The worker is cleared in the same step that finds the queue empty, so a request
                // queued after it either is taken here or starts a new worker.
                synchronized (NetworkExecutor.class) {
                    if (sQueue.isEmpty()) {
                        sRequestTask = null;
                        return;
                    }
                    wnRequest = sQueue.pop();
                }
                ResponseListener listener = wnRequest.getListener();
                for (String url : wnRequest.getUrls()) {
                    // The flag is checked only between URLs; a download already running goes on to
                    // its end first.
                    if (!cancelCurrent) {
                        // Cached IMAGE and AUDIO URLs are skipped with no listener call. Requests
                        // built with a Callback have no type, so this check never skips their
                        // URLs.
                        if (wnRequest.getRequestType() == RequestType.IMAGE && PicUtils.isImageCached(url)) {
                            continue;
                        }

                        if (wnRequest.getRequestType() == RequestType.AUDIO && AudioUtils.isAudioCached(url)) {
                            continue;
                        }

                        Request request = new Request.Builder().url(url).build();
                        Call call = getHttpClient().newCall(request);

                        try {
                            Response response = call.execute();

                            // The callback then owns the response: it is not closed here and no
                            // listener result is sent for the URL. Continuing before the switch
                            // also keeps the switch from seeing a callback request's null type.
                            if (wnRequest.getCallback() != null) {
                                wnRequest.getCallback().onResponse(call, response);
                                continue;
                            }

                            if (response == null) {
                                Log.e("Url:" + url + " response is null");
                                continue;
                            }

                            if (!response.isSuccessful()) {
                                if (listener != null) {
                                    listener.onResult(url, ResponseListener.ResultCode.FAILURE, "");
                                }
                            } else {
                                File file;
                                boolean isSuccess = false;
                                String responseInfo = "";
                                // Info by type: TEXT gives the body text, AUDIO and IMAGE give the
                                // URL, and FILE gives the saved file's absolute path.
                                switch (wnRequest.getRequestType()) {
                                    case TEXT:
                                        isSuccess = true;
                                        responseInfo = response.body().string();
                                        break;
                                    case AUDIO:
                                        file = new File(AudioUtils.getAudioSdRootPath() + MediaBase.getNameFromUrl(url));
                                        isSuccess = writeToCard(response, file, listener);
                                        responseInfo = url;
                                        break;
                                    case IMAGE:
                                        file = new File(PicUtils.getImageSdRootPath() + MediaBase.getNameFromUrl(url));
                                        isSuccess = writeToCard(response, file, listener);
                                        responseInfo = url;
                                        break;
                                    case FILE:
                                        file = new File(MediaBase.getFileRootPath() + MediaBase.getNameFromUrl(url));
                                        isSuccess = writeToCard(response, file, listener);
                                        responseInfo = file.getAbsolutePath();
                                        break;
                                    default:
                                        break;
                                }
                                if (listener != null) {
                                    listener.onResult(url, isSuccess ? ResponseListener.ResultCode.SUCCESS :
                                            ResponseListener.ResultCode.FAILURE, responseInfo);
                                }
                            }
                            response.close();

                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed connection is reported as a failed status is.
                            if (wnRequest.getCallback() != null) {
                                wnRequest.getCallback().onFailure(call, e);
                            } else if (listener != null) {
                                listener.onResult(url, ResponseListener.ResultCode.FAILURE, "");
                            }
                        }

                    } else {
                        Log.e("cancel current wnrequest");
                        break;
                    }
                }
                // A dropped request goes back to the tail, so the HIGH request at the head runs
                // first. On the retry every URL is walked again: cached AUDIO and IMAGE URLs are
                // skipped, and the others are fetched again.
                if (cancelCurrent) {
                    Log.e("current wnrequest is canceled");
                    synchronized (NetworkExecutor.class) {
                        sQueue.add(wnRequest);
                    }
                } else {
                    // This is the batch end signal. Only a Callback request with more than one URL
                    // and a listener gets a final onResult with null URL, SUCCESS and the key as
                    // info, whatever each URL's outcome. A one-URL batch gets none.
                    if (wnRequest.getCallback() != null
                            && wnRequest.getUrls() != null
                            && wnRequest.getUrls().size() > 1
                            && listener != null) {
                        Log.e("current wnrequest is canceled");
                        listener.onResult(null, ResponseListener.ResultCode.SUCCESS, wnRequest.getKey());
                    }
                }
            }
        }
    }

    /**
     * Returns the URL decoded as UTF-8; on the encoding exception the input comes back unchanged.
     */
    public static String parseUrl(String url) {
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return url;
    }
}
