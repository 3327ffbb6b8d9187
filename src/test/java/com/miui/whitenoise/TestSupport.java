/*
 * Helpers shared by the tests. reset clears cached singletons by reflection and empties the media
 * folders. play advances the main looper in step with real time, startServer brings up the content
 * server, and two readers pull private fields out of app objects and classes. Reflection failures
 * become AssertionErrors, so a renamed field fails the test at once.
 */
package com.miui.whitenoise;

import com.miui.whitenoise.util.media.MediaBase;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import stub.ContentServer;

/**
 * Shared by the tests. Robolectric keeps the app's classes loaded from test to test, so singletons that hold the last
 * test's context or data are cleared before each test.
 */
public final class TestSupport {

    public static void reset() {
        // The database helper and data-manager instances are nulled so the next use builds them
        // again, and the preference helper gets this test's application context in place of the
        // last test's.
        try {
            set(Class.forName("com.miui.whitenoise.database.WNSQLiteOpenHelper"), "sIntance", null);
            set(Class.forName("com.miui.whitenoise.database.SharePreferenceHelper"), "sContext",
                    SoundEffectApp.getMyApplicationContext());
            set(Class.forName("com.miui.whitenoise.CacheDataManager"), "instance", null);
            // Notifications are set back to shown for every test, whatever an earlier test left.
            SoundEffectApp.setShowNotification(true);
            // The media folders are fixed when MediaBase loads, so files stay from test to test.
            for (String folder : new String[]{MediaBase.PATH_SCENE_AUDIO, MediaBase.PATH_SCENE_IMAGE, MediaBase.PATH_FILE}) {
                File[] files = new File(folder).listFiles();
                // listFiles returns null for a missing or unreadable folder, which is treated as
                // empty; subfolders are not entered, and delete fails on one that is not empty.
                for (File file : files == null ? new File[0] : files) {
                    file.delete();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The null target means only static fields can be set, whatever their access.
     */
    private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Lets the fake clock run at about the pace of the real one, so the app's background tasks
     * that poll a player's position see it pass.
     */
    public static void play(long millis) throws InterruptedException {
        // Each 5 ms of fake time is matched by a 5 ms real sleep, so 400 ms takes 80 steps; millis
        // of 0 or less does nothing.
        for (long t = 0; t < millis; t += 5) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * The stand-in content server on the port that the build's whitenoise.host names.
     */
    public static ContentServer startServer() throws IOException {
        ContentServer server = new ContentServer(18080, new File("stubs/server/data"));
        server.start();
        return server;
    }

    /** A private static field of the app's. */
    @SuppressWarnings("unchecked")
    public static <T> T staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The cast is unchecked, so a wrong T shows up only where the caller uses the value.
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A private field of the app's, read the way the app holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            // getDeclaredField searches only the object's own runtime class, so a field declared
            // in a superclass is not found and the test fails.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
