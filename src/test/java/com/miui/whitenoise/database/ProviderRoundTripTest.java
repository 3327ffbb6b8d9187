/*
 * Round-trips scenes, elements and audio rows through the app's database helpers and content
 * provider under Robolectric. Each test starts from reset singletons and empty media folders, so
 * the database and its seed are created afresh. Background work, such as the seed that follows
 * creation and the sdcard scan, is awaited by polling with short sleeps.
 */
package com.miui.whitenoise.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.miui.whitenoise.TestSupport;
import com.miui.whitenoise.bean.AudioParameter;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.playback.SdcardScanner;
import com.miui.whitenoise.util.media.MediaBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProviderRoundTripTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void scenesAreSavedOnceAndUpdatedByTitle() {
        Scene scene = new Scene();
        scene.setTitle("forest");
        scene.setPlayJson("[]");
        // saveScene returns true only when it adds a new row, which the first save of a title
        // does.
        assertTrue(SceneHelper.saveScene(scene));

        scene.setPlayJson("[{\"audioName\":\"birds.mp3\"}]");
        // Saving the same title with a new play JSON replaces the stored scene instead of adding a
        // second one.
        assertFalse("a known title is updated, not added", SceneHelper.saveScene(scene));

        List<Scene> scenes = SceneHelper.getScenes();
        assertEquals(1, scenes.size());
        assertEquals("[{\"audioName\":\"birds.mp3\"}]", SceneHelper.getScene(scene).getPlayJson());

        Scene unknown = new Scene();
        unknown.setTitle("desert");
        // getScene finds a scene by its title; an unknown title gives null, not an empty scene.
        assertNull(SceneHelper.getScene(unknown));
    }

    @Test
    public void elementsComeBackWithTheirAudioAndDefaultVolume() {
        ElementDetails element = new ElementDetails();
        element.setTitle("thunder");
        element.setEngTitle("Thunder");
        element.setType(1);
        // The colour parameter holds the start and end colours separated by a semicolon. Each
        // comes back with full alpha, so #FF0000 becomes 0xFFFF0000.
        element.setColorParam("#FF0000;#0000FF");
        // Stored values are shortened: the icon URL comes back as its file name, thunder.png, and
        // the audio name as thunder, with no extension.
        element.setIcon("http://host.example/icons/thunder.png");
        ElementAudio audio = new ElementAudio();
        audio.setUrl("http://host.example/audio/thunder.mp3");
        element.setAudioUrls(Collections.singletonList(audio));
        SceneElementHelper.saveElements(Collections.singletonList(element));

        ElementDetails stored = find(SceneElementHelper.getElements(), "thunder");
        assertEquals("Thunder", stored.getEngTitle());
        assertEquals(0xFFFF0000, stored.getStartColor());
        assertEquals(0xFF0000FF, stored.getEndColor());
        assertEquals("thunder.png", stored.getIcon());
        assertEquals("thunder", stored.getAudioName());
        assertEquals(audio.getUrl(), stored.getAudioUrls().get(0).getUrl());
        // No volume was set, so the default comes back, and the delta of 0 requires an exact
        // match.
        assertEquals(AudioParameter.DEFAULT_VOLUME, stored.getVolume(), 0f);
    }

    @Test
    public void databaseCreationSeedsTheBundledElements() throws Exception {
        // This first query creates the database, which starts the seeding in the background.
        SceneElementHelper.getElements();
        // The seed runs on an AsyncTask started when the database is created.
        for (int i = 0; i < 50 && SceneElementHelper.getElements().isEmpty(); i++) {
            // Polls up to 50 times at 20 ms, about a second, idling the main looper each round so
            // the task's result is delivered.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ElementDetails rain = find(SceneElementHelper.getElements(), "rain");
        assertEquals("rain", rain.getAudioName());
        // Stored without ".mp3", the name still finds the bundled assets/audio/rain.mp3.
        assertTrue(rain.canPlay());
        assertTrue(rain.isPrebuilt());
        assertTrue("no download holds a seeded element", SceneElementHelper.getDownloadElements().isEmpty());
    }

    @Test
    public void theScannerDropsAudioRowsWhoseFileIsGone() throws Exception {
        // Only the kept file exists on disk; the second row names a file that was never created.
        File kept = new File(MediaBase.PATH_SCENE_AUDIO, "kept.mp3");
        assertTrue(kept.createNewFile());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (String path : new String[]{kept.getPath(), MediaBase.PATH_SCENE_AUDIO + "gone.mp3"}) {
            ContentValues values = new ContentValues();
            values.put(WNSQLiteOpenHelper.TableAudios.Columns.audioName, new File(path).getName());
            values.put(WNSQLiteOpenHelper.TableAudios.Columns.audioPath, path);
            values.put(WNSQLiteOpenHelper.TableAudios.Columns.isLine, true);
            values.put(WNSQLiteOpenHelper.TableAudios.Columns.isDot, false);
            values.put(WNSQLiteOpenHelper.TableAudios.Columns.duration, 4000);
            // Rows go straight in through the content provider rather than through the helpers.
            resolver.insert(WNSQLiteOpenHelper.TableAudios.CONTENT_URI, values);
        }

        SdcardScanner.getsInstance().startScan();
        // Polls up to 100 times at 20 ms, about two seconds, until the scanner has removed a row;
        // the assertions below fail if it has not.
        for (int i = 0; i < 100 && count(resolver) > 1; i++) {
            Thread.sleep(20);
        }
        try (Cursor cursor = resolver.query(WNSQLiteOpenHelper.TableAudios.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The column is looked up by its literal name, audio_path, which must match the
            // provider's column.
            assertEquals(kept.getPath(), cursor.getString(cursor.getColumnIndex("audio_path")));
        }
    }

    private static int count(ContentResolver resolver) {
        try (Cursor cursor = resolver.query(WNSQLiteOpenHelper.TableAudios.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private static ElementDetails find(List<ElementDetails> elements, String title) {
        for (ElementDetails element : elements) {
            if (title.equals(element.getTitle())) {
                return element;
            }
        }
        // The message gives the list size, so a failed lookup shows whether the list was empty.
        throw new AssertionError("no element " + title + " in " + elements.size());
    }
}
