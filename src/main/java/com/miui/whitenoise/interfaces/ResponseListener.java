/*
 * Callbacks for a request's byte progress and for its SUCCESS or FAILURE result with an info
 * object.
 */
package com.miui.whitenoise.interfaces;

public interface ResponseListener {

    void onResponseProgress(String url, long current, long count, boolean done);

    public void onResult(String url, ResultCode resultCode, Object info);

    public enum ResultCode {
        SUCCESS, FAILURE
    }


}
