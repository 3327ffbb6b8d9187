/*
 * Resolves cache-directory locations for scene audio, images, config, video and plain files,
 * creates them once when the class loads, and offers helpers for existence checks and for taking a
 * file name from a URL. Each path is the cache root plus a fixed subfolder ending in a slash, so
 * callers append bare file names.
 */
package com.miui.whitenoise.util.media;

import android.text.TextUtils;

import com.miui.whitenoise.SoundEffectApp;

import java.io.File;

public class MediaBase {

    public static final String EXTENSION = ".mp3";

    public static final String ASSERT_PATH_ICON = "icons/";
    public static final String ASSERT_PATH_AUDIO = "audio/";
    public static final String ASSERT_PATH_SCENE = "scene/";

    /**
     * Fields initialize in textual order, so this must stay above the paths built from it.
     */
    public static final String PATH_ROOT_DIR = getDiskCacheDir();

    public static final String PATH_SCENE_AUDIO = PATH_ROOT_DIR + "/scene_audio/";
    public static final String PATH_SCENE_IMAGE = PATH_ROOT_DIR + "/scene_image/";
    public static final String PATH_SCENE_CONFIG = PATH_ROOT_DIR + "/scene_config/";
    public static final String PATH_SCENE_VIDEO = PATH_ROOT_DIR + "/scene_video/";
    public static final String PATH_FILE = PATH_ROOT_DIR + "/file/";

    static {
        // mkdirs also creates missing parents, and folders that already exist are left alone.
        mkdir(PATH_SCENE_AUDIO);
        mkdir(PATH_SCENE_IMAGE);
        mkdir(PATH_SCENE_VIDEO);
        mkdir(PATH_SCENE_CONFIG);
        mkdir(PATH_FILE);
    }

    public static String getFileRootPath() {
        return PATH_FILE;
    }

    /**
     * Debug mode depends only on whether this marker file exists in the cache root.
     */
    public static boolean isInDebugMode() {
        return MediaBase.isFileExist(PATH_ROOT_DIR + "/.1268769090_745992972");
    }

    private static String getDiskCacheDir() {
        return SoundEffectApp.getMyApplicationContext().getCacheDir().getPath();
    }

    private static void mkdir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * 从url中获取文件名（带扩展名）
     *
     * @param url
     * @return
     */
    public static String getNameFromUrl(String url) {
        String name = "";
        if (!TextUtils.isEmpty(url)) {
            int lastIndexOf = url.lastIndexOf("/");
            name = url.substring(lastIndexOf + 1);
        }

        return name;
    }

    /**
     * 获取url中不带扩展名的文件名
     *
     * @param url
     * @return
     */
    public static String getNameWithExtension(String url) {
        String name = getNameFromUrl(url);
        // Removes only the last dot and what follows it, so "a.b.jpg" becomes "a.b" and a name
        // with no dot is unchanged.
        int lastIndexOf = name.lastIndexOf(".");
        if (lastIndexOf != -1) {
            name = name.substring(0, lastIndexOf);
        }
        return name;
    }
}
