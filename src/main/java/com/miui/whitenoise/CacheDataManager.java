/*
 * Keeps one process-wide cache of scenes, sound elements, the user's selected elements and the
 * last chosen scene, created lazily by getInstance. initSceneList builds the scene list from a
 * bundled JSON asset plus scenes saved in the database. initMaterialList fills the element list on
 * a background task and reports back on the main thread. The getters hand out the live lists, so
 * changes made by callers go straight into the cache, and clearCache empties them so the next init
 * call reloads.
 */
package com.miui.whitenoise;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.database.SceneElementHelper;
import com.miui.whitenoise.database.SceneHelper;
import com.miui.whitenoise.interfaces.OnDataLoaded;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.media.AudioUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 数据缓存类
 */

public class CacheDataManager {
    private List<Scene> mSceneList = new ArrayList<>();
    private List<ElementDetails> mMaterialList = new ArrayList<>();
    private List<ElementDetails> mSelectedMaterialList = new ArrayList<>();
    private Scene mLastSelectedScene;

    private static CacheDataManager instance;

    private CacheDataManager(){}

    public static CacheDataManager getInstance() {
        if (instance == null) {
            instance = new CacheDataManager();
        }
        return instance;
    }

    public List<ElementDetails> getMaterialList() {
        return mMaterialList;
    }

    public List<Scene> getSceneList() {
        return mSceneList;
    }

    public List<ElementDetails> getSelectedMaterialList() {
        return mSelectedMaterialList;
    }

    public Scene getLastSelectedScene() {
        return mLastSelectedScene;
    }

    public void setLastSelectedScene(Scene lastSelectedScene) {
        this.mLastSelectedScene = lastSelectedScene;
    }

    /**
     * Prefers the last selected scene and otherwise the first cached scene. Returns null when no
     * scene is selected and the list is empty.
     */
    public Scene getSleepDefaultScene() {
        Scene scene = CacheDataManager.getInstance().getLastSelectedScene();
        if (scene == null && !CacheDataManager.getInstance().getSceneList().isEmpty()) {
            scene = CacheDataManager.getInstance().getSceneList().get(0);
        }
        return scene;
    }

    public void initMaterialList(final OnDataLoaded onDataLoaded) {
        new SceneMaterialLoadTask(onDataLoaded).execute();
    }

    public void initSceneList() {
        // Loading runs only when the list is empty, so repeated calls do nothing until clearCache.
        if (mSceneList.isEmpty()) {
            String json = AudioUtils.getTextFromAssets("scene/prebuilt_scene_config.json");
            List<Scene> tempList = GsonHelper.fromJson(json, new TypeToken<List<Scene>>() {}.getType());

            if (tempList != null && !tempList.isEmpty()) {
                for (Scene scene : tempList) {
                    scene.setPlayJson(AudioUtils.getAudioPlayJsonFromAssets(scene.getTitle()));
                    mSceneList.add(scene);
                }
            }

            // A saved scene whose title matches a bundled one updates that bundled entry in place
            // instead of being added. For example, a saved scene titled A merges into bundled A,
            // while a saved B is appended after all bundled scenes.
            List<Scene> cacheList = SceneHelper.getScenes();
            if (cacheList != null && !cacheList.isEmpty()) {
                for (Scene scene : cacheList) {
                    if (!hasAdded(tempList, scene)) {
                        mSceneList.add(scene);
                    }
                }
            }
        }
    }

    /**
     * Compares by title and, on a match, copies the new scene's values into the list item. The
     * items of tempList are the same objects that were put into mSceneList, so the update shows up
     * in the cache. A null or empty list matches nothing.
     */
    private boolean hasAdded(List<Scene> list, Scene scene) {
        if (list == null || list.isEmpty()) return false;
        Iterator<Scene> iterator = list.iterator();
        while (iterator.hasNext()) {
            Scene item = iterator.next();
            if (TextUtils.equals(item.getTitle(), scene.getTitle())) {
                item.updateWitNewValue(scene);
                return true;
            }
        }
        return false;
    }

    /**
     * Scenes load synchronously, while elements load in the background with no callback.
     */
    public void initDataFromExtra() {
        initSceneList();
        initMaterialList(null);
    }

    class SceneMaterialLoadTask extends AsyncTask<Void, Void, Void> {
        private OnDataLoaded onDataLoaded;

        public SceneMaterialLoadTask(OnDataLoaded onDataLoaded) {
            this.onDataLoaded = onDataLoaded;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips loading when elements are already cached, so calling initMaterialList again
            // does not refill the list.
            if (mMaterialList.isEmpty()) {
                // The custom mix is of lines; the dots belong to the play and edit screen.
                for (ElementDetails element : SceneElementHelper.getElements()) {
                    if (element.isLine()) {
                        mMaterialList.add(element);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The callback may be null, since initDataFromExtra passes none.
            if (onDataLoaded != null) {
                onDataLoaded.loaded();
            }
        }
    }

    /**
     * The last selected scene is kept, so getSleepDefaultScene can still return it after clearing.
     */
    public void clearCache() {
        mSceneList.clear();
        mMaterialList.clear();
        mSelectedMaterialList.clear();
    }
}
