/*
 * Maps video names and urls to files in the scene video cache directory and reports whether the
 * file named after a url's last slash is already there.
 */
package com.miui.whitenoise.util.media;

public class VideoUtils {

    public static boolean isVideoExist(String url) {
        return false;
    }

    public static boolean isVideoCached(String url) {
        return MediaBase.isFileExist(getVideoSdRootPath() + MediaBase.getNameFromUrl(url));
    }

    public static String getVideoPath(String video) {
        return getVideoSdRootPath() + video;
    }

    public static String getVideoSdRootPath() {
        return MediaBase.PATH_SCENE_VIDEO;
    }
}
