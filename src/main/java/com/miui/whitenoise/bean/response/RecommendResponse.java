/*
 * Response wrapper carrying a list of SceneResponse entries as its result, exposed through plain
 * accessors.
 */
package com.miui.whitenoise.bean.response;

import java.util.List;

public class RecommendResponse extends BaseResponse {
    private List<SceneResponse> result;

    public List<SceneResponse> getResult() {
        return result;
    }

    public void setResult(List<SceneResponse> result) {
        this.result = result;
    }
}
