/*
 * Holds the status code: only 200 counts as success, and code stays 0 unless filled in, so an
 * unfilled response is never a success.
 */
package com.miui.whitenoise.bean.response;

/**
 * The status every server response carries beside its result.
 */
public class BaseResponse {
    public static final int CODE_SUCCESS = 200;

    private int code;

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }
}
