/*
 * Persists scenes through the content resolver on the scene table, with one row per title that
 * holds the whole scene as a JSON string from GsonHelper. saveScene upserts by title and reports
 * whether it inserted a row. saveScenes combines those results so callers learn whether any scene
 * was new. Readers decode content_json back into Scene objects, while the separate title column is
 * used only to look rows up.
 */
package com.miui.whitenoise.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.Scene;
import com.miui.whitenoise.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

public class SceneHelper {
    /**
     * Uses |= rather than ||, so every scene is saved even after one has returned true. The result
     * is true when at least one was inserted, and false for an empty list.
     */
    public static boolean saveScenes(List<Scene> sceneList) {
        boolean hasNew = false;
        for (Scene scene : sceneList) {
            hasNew |= saveScene(scene);
        }
        return hasNew;
    }

    /**
     * If the existence query throws, sceneExist returns false. The scene is then inserted and
     * reported as new even if a row with that title is already there.
     */
    public static boolean saveScene(Scene scene) {
        boolean isAdd = false;
        if (!sceneExist(scene)) {
            isAdd = true;
            insertScene(scene);
        } else {
            updateScene(scene);
        }
        return isAdd;
    }

    /**
     * The title gets its own column so the title=? selections can match without parsing the JSON.
     */
    private static ContentValues constructContentValues(Scene scene) {
        ContentValues values = new ContentValues();
        values.put("title", scene.getTitle());
        values.put("content_json", GsonHelper.toJson(scene));
        return values;
    }

    private static void insertScene(Scene scene) {
        Context context = SoundEffectApp.getMyApplicationContext();
        context.getContentResolver().insert(
                WNSQLiteOpenHelper.SceneTable.CONTENT_URI,
                constructContentValues(scene));
    }

    /**
     * True when any row has the scene's title. A null cursor or an exception yields false.
     */
    private static boolean sceneExist(Scene scene) {
        Context context = SoundEffectApp.getMyApplicationContext();
        String[] projection = {"_id"};
        String selection = "title=?";
        String[] selectionArgs = {scene.getTitle()};
        Cursor cursor = null;
        boolean result;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneTable.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Replaces both title and content_json in every row whose title matches. No row is created
     * when none matches.
     */
    public static void updateScene(Scene scene) {
        Context context = SoundEffectApp.getMyApplicationContext();
        String selection = "title=?";
        String[] selectionArgs = {scene.getTitle()};
        context.getContentResolver().update(
                WNSQLiteOpenHelper.SceneTable.CONTENT_URI,
                constructContentValues(scene),
                selection,
                selectionArgs);
    }

    /**
     * Only the title of conditionScene is used. It returns the first matching row, or null when
     * nothing matches, the cursor is null, or the query or JSON parsing throws.
     */
    public static Scene getScene(Scene conditionScene) {
        Context context = SoundEffectApp.getMyApplicationContext();

        String selection = "title=?";
        String[] selectionArgs = {conditionScene.getTitle()};
        Scene scene = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneTable.CONTENT_URI,
                    null, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    scene = constructScene(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return scene;
    }

    /**
     * Returns scenes in the order the provider gives them. An exception mid-loop stops reading but
     * keeps the scenes decoded before it, and an empty list comes back when nothing was read.
     */
    public static List<Scene> getScenes() {
        Context context = SoundEffectApp.getMyApplicationContext();

        List<Scene> result = new ArrayList<Scene>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneTable.CONTENT_URI,
                    null, null,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(constructScene(cursor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Needs content_json in the cursor. getScene and getScenes both pass a null projection, so
     * that column is always present.
     */
    private static Scene constructScene(Cursor cursor) {
        String json = cursor.getString(cursor.getColumnIndex("content_json"));
        return GsonHelper.fromJson(json, Scene.class);
    }
}
