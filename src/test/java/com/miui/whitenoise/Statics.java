package com.miui.whitenoise;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's classes loaded from test to test, so singletons that hold the last
 * test's context or data are cleared before each test.
 */
public final class Statics {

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
}
