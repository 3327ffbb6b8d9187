/*
 * Holds one queued network job: the URLs to fetch plus either a RequestType and ResponseListener
 * or an OkHttp Callback, with a priority and a key. NetworkExecutor uses equals to find duplicates
 * in its queue and reads the other fields while running the job.
 */
package com.miui.whitenoise.network;

import android.text.TextUtils;

import com.miui.whitenoise.interfaces.ResponseListener;

import java.util.LinkedList;
import java.util.List;

import okhttp3.Callback;

public class WNRequest {

    public enum PRIORITY {
        HIGH, NORMAL
    }

    private NetworkExecutor.RequestType requestType;
    private ResponseListener listener;
    private String key;
    private List<String> urls;
    /**
     * Stays null unless set; executeRequest treats null like NORMAL.
     */
    private PRIORITY priority;
    /**
     * When set, the worker hands each response to it instead of handling it by type.
     */
    private Callback callback;

    /**
     * Drops null and empty strings, so a request may end with no URLs; the worker then reports
     * nothing for it.
     */
    private void generateUrls(String... args) {
        urls = new LinkedList<>();
        for (String url : args) {
            if (!TextUtils.isEmpty(url)) {
                urls.add(url);
            }
        }
    }

    public WNRequest(NetworkExecutor.RequestType type, ResponseListener listener, String... urls) {
        this.requestType = type;
        this.listener = listener;
        generateUrls(urls);
    }

    /**
     * The list constructors copy every entry, empty ones included; a null list throws
     * NullPointerException from addAll.
     */
    public WNRequest(NetworkExecutor.RequestType type, ResponseListener listener, List<String> urls) {
        this.requestType = type;
        this.listener = listener;
        this.urls = new LinkedList<>();
        this.urls.addAll(urls);
    }

    public WNRequest(Callback callback, String... urls) {
        this.callback = callback;
        generateUrls(urls);
    }

    public WNRequest(Callback callback, List<String> urls) {
        this.callback = callback;
        this.urls = new LinkedList<>();
        this.urls.addAll(urls);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ResponseListener getListener() {
        return listener;
    }

    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    public List<String> getUrls() {
        return urls;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public PRIORITY getPriority() {
        return priority;
    }

    public void setPriority(PRIORITY priority) {
        this.priority = priority;
    }

    public NetworkExecutor.RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(NetworkExecutor.RequestType requestType) {
        this.requestType = requestType;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WNRequest wnRequest = (WNRequest) o;

        if (requestType != wnRequest.requestType) return false;
        if (priority != wnRequest.priority) return false;
        if (key != null ? !key.equals(wnRequest.key) : wnRequest.key != null) return false;
        if (listener != null ? !listener.equals(wnRequest.listener) : wnRequest.listener != null)
            return false;
        return urls != null ? urls.equals(wnRequest.urls) : wnRequest.urls == null;

    }
}
