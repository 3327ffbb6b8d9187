/*
 * Response wrapper whose result holds an app configuration made of an integer cooling value and a
 * group string, read through plain accessors.
 */
package com.miui.whitenoise.bean.response;

public class AppConfigResponse extends BaseResponse {

    private AppConfig result;

    public AppConfig getResult() {
        return result;
    }

    public void setResult(AppConfig result) {
        this.result = result;
    }

    /**
     * This is an inner class that is not static, so each AppConfig instance holds a reference to
     * an enclosing AppConfigResponse.
     */
    public class AppConfig {

        private int PushAuthCooling;
        private String QQGroup;

        public int getPushAuthCooling() {
            return PushAuthCooling;
        }

        public void setPushAuthCooling(int pushAuthCooling) {
            PushAuthCooling = pushAuthCooling;
        }

        public String getQQGroup() {
            return QQGroup;
        }

        public void setQQGroup(String QQGroup) {
            this.QQGroup = QQGroup;
        }
    }
}
