package com.miui.whitenoise;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Shared by the tests. Robolectric keeps the app's classes loaded from test to test, so singletons that hold the last
 * test's context or data are cleared before each test.
 */
public final class TestSupport {

    public static void reset() {
        try {
            set(Class.forName("com.miui.whitenoise.database.WNSQLiteOpenHelper"), "sIntance", null);
            set(Class.forName("com.miui.whitenoise.database.SharePreferenceHelper"), "sContext",
                    SoundEffectApp.getMyApplicationContext());
            set(Class.forName("com.miui.whitenoise.CacheDataManager"), "instance", null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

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
        for (long t = 0; t < millis; t += 5) {
            ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }
}
