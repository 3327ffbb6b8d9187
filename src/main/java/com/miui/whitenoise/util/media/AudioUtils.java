/*
 * Resolves audio names to paths in the download cache or in the bundled assets, both through
 * getAudioFileName so a name and a URL of the same file lead to one path, and reads bundled text
 * such as a scene's play JSON. The asset checks and reads open their stream through the
 * application context and close it before returning.
 */
package com.miui.whitenoise.util.media;

import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Where audio lives: downloaded under the audio cache, bundled under assets/audio/. Names come
 * with or without ".mp3" (play points keep the URL's file name, custom-mix elements store it
 * without), and both resolve to the same file.
 */
public class AudioUtils extends MediaBase {

    /**
     * One generator shared by every getRandom call.
     */
    private static final Random sRandom = new Random();

    public static String getAudioSdRootPath() {
        return PATH_SCENE_AUDIO;
    }

    private static String getAudioFileName(String nameOrUrl) {
        String name = getNameFromUrl(nameOrUrl);
        // EXTENSION is added only when missing, so a name with or without it resolves to one file
        // name.
        return name.endsWith(EXTENSION) ? name : name + EXTENSION;
    }

    public static boolean isAudioCached(String url) {
        // The URL is reduced by getNameFromUrl, so it meets the same cache path as the plain name
        // of that file.
        return isFileExist(getAudioPathFromSd(url));
    }

    public static String getAudioPathFromSd(String name) {
        return getAudioSdRootPath() + getAudioFileName(name);
    }

    public static String getAudioPathFromAssets(String name) {
        return ASSERT_PATH_AUDIO + getAudioFileName(name);
    }

    public static boolean isAudioFileExistOnAssets(String assetPath) {
        // Opening the asset is the existence test; try-with-resources closes the stream unread.
        try (InputStream is = SoundEffectApp.getMyApplicationContext().getAssets().open(assetPath)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The whole asset as UTF-8 text, or null when it can't be read.
     */
    public static String getTextFromAssets(String assetPath) {
        try (InputStream is = SoundEffectApp.getMyApplicationContext().getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Reads in 4 KB chunks until read returns -1 at the end of the asset.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("Can't read asset " + assetPath, e);
            return null;
        }
    }

    /**
     * The play JSON (a list of PlayPoint) bundled for the scene of this title.
     */
    public static String getAudioPlayJsonFromAssets(String title) {
        // E.g. title Rain reads ASSERT_PATH_SCENE followed by Rain.json, and gives null when no
        // such asset exists.
        return getTextFromAssets(ASSERT_PATH_SCENE + title + ".json");
    }

    /**
     * A random number from 0 up to bound, bound left out; 0 when bound leaves no room.
     */
    public static int getRandom(int bound) {
        // Guards nextInt, which throws for a bound of 0 or less: getRandom(0) and getRandom(-3)
        // give 0, getRandom(5) gives 0 to 4.
        return bound > 0 ? sRandom.nextInt(bound) : 0;
    }
}
