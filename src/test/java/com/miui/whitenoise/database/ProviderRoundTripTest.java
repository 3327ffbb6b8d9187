package com.miui.whitenoise.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.miui.whitenoise.TestSupport;
import com.miui.whitenoise.bean.AudioParameter;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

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
        assertTrue(SceneHelper.saveScene(scene));

        scene.setPlayJson("[{\"audioName\":\"birds.mp3\"}]");
        assertFalse("a known title is updated, not added", SceneHelper.saveScene(scene));

        List<Scene> scenes = SceneHelper.getScenes();
        assertEquals(1, scenes.size());
        assertEquals("[{\"audioName\":\"birds.mp3\"}]", SceneHelper.getScene(scene).getPlayJson());

        Scene unknown = new Scene();
        unknown.setTitle("desert");
        assertNull(SceneHelper.getScene(unknown));
    }

    @Test
    public void elementsComeBackWithTheirAudioAndDefaultVolume() {
        ElementDetails element = new ElementDetails();
        element.setTitle("thunder");
        element.setEngTitle("Thunder");
        element.setType(1);
        element.setColorParam("#FF0000;#0000FF");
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
        assertEquals(AudioParameter.DEFAULT_VOLUME, stored.getVolume(), 0f);
    }

    @Test
    public void databaseCreationSeedsTheBundledElements() throws Exception {
        SceneElementHelper.getElements();
        // The seed runs on an AsyncTask started when the database is created.
        for (int i = 0; i < 50 && SceneElementHelper.getElements().isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ElementDetails rain = find(SceneElementHelper.getElements(), "rain");
        assertEquals("rain", rain.getAudioName());
        // Stored without ".mp3", the name still finds the bundled assets/audio/rain.mp3.
        assertTrue(rain.canPlay());
    }

    private static ElementDetails find(List<ElementDetails> elements, String title) {
        for (ElementDetails element : elements) {
            if (title.equals(element.getTitle())) {
                return element;
            }
        }
        throw new AssertionError("no element " + title + " in " + elements.size());
    }
}
