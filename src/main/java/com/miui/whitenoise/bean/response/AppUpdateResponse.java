/*
 * Carries the update details from the server in result, next to the status code inherited from
 * BaseResponse; check isSuccess before reading result, which stays null unless it is filled in.
 */
package com.miui.whitenoise.bean.response;

/**
 * The server's answer to an update check.
 */
public class AppUpdateResponse extends BaseResponse {
    private UpdateInfo result;

    public UpdateInfo getResult() {
        return result;
    }

    /**
     * Read-only update details: the latest version number, where to download it, whether an update
     * is needed or forced, and the notes text in two forms.
     */
    public static class UpdateInfo {
        private int latestVersion;
        private String downloadUrl;
        /**
         * needUpdate and forceUpdate are separate flags, and nothing here ties one to the other.
         */
        private boolean needUpdate;
        private boolean forceUpdate;
        private String updateInfo;
        private String engUpdateInfo;

        public int getLatestVersion() {
            return latestVersion;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public boolean isNeedUpdate() {
            return needUpdate;
        }

        public boolean isForceUpdate() {
            return forceUpdate;
        }

        public String getUpdateInfo() {
            return updateInfo;
        }

        public String getEngUpdateInfo() {
            return engUpdateInfo;
        }
    }
}
