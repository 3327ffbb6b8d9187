/*
 * Response wrapper whose result is a list of ElementDetails, which callers read through getResult.
 */
package com.miui.whitenoise.bean.response;

import java.util.List;

public class ElementDetailsResponse extends BaseResponse {
    private List<ElementDetails> result;

    public List<ElementDetails> getResult() {
        return result;
    }

    public void setResult(List<ElementDetails> result) {
        this.result = result;
    }
}
