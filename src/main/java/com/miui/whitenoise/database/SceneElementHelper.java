/*
 * Stores and reads scene elements through the app's content resolver, on the scene-material table.
 * Saving works as an upsert keyed on title: an element is inserted when no row has its title and
 * is updated otherwise. constructContentValues maps an element to columns, and constructElement
 * maps a cursor row back to an element. The readers return every row, or only the rows not flagged
 * prebuilt. They catch query errors and return whatever they had collected before the error. Every
 * method gets the application context from SoundEffectApp, and the class keeps no state of its
 * own.
 */
package com.miui.whitenoise.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.bean.AudioParameter;
import com.miui.whitenoise.bean.response.ElementAudio;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.util.Util;
import com.miui.whitenoise.util.media.MediaBase;

import java.util.ArrayList;
import java.util.List;

public class SceneElementHelper {

    /**
     * Each element gets its own existence query followed by one insert or update, so a list of n
     * elements makes 2n provider calls, in list order. A null list throws NullPointerException in
     * the for-each.
     */
    public static void saveElements(List<ElementDetails> elementDetailsList) {
        for (ElementDetails elementDetails : elementDetailsList) {
            saveElement(elementDetails);
        }
    }

    /**
     * The existence check matches on title alone, while updateElement also filters on prebuilt. A
     * title that the check finds is therefore never inserted a second time by this path.
     */
    public static void saveElement(ElementDetails elementDetails) {
        if (!elementExist(elementDetails)) {
            insertElement(elementDetails);
        } else {
            updateElement(elementDetails);
        }
    }

    /**
     * Optional columns are added only when the element has a value for them. An update therefore
     * leaves any column that is absent here at its stored value instead of clearing it.
     */
    private static ContentValues constructContentValues(ElementDetails elementDetails) {
        ContentValues values = new ContentValues();
        values.put("element_id", elementDetails.getElementId());
        values.put("start_color", elementDetails.getStartColor());
        values.put("end_color", elementDetails.getEndColor());
        values.put("title", elementDetails.getTitle());
        values.put("title_eng", elementDetails.getEngTitle());
        values.put("type", elementDetails.getType());
        values.put("volume", elementDetails.getVolume());
        // The flag is written only when it is true. An update never clears a stored prebuilt flag,
        // and a new non-prebuilt row gets the column's default.
        if (elementDetails.isPrebuilt()) {
            values.put("prebuilt", elementDetails.isPrebuilt());
        }

        // When the icon is null or empty, neither icon column is written, so an update keeps the
        // earlier icon URL and the file name derived from it.
        if (!TextUtils.isEmpty(elementDetails.getIcon())) {
            values.put("icon_url", elementDetails.getIcon());
            values.put("icon_path", MediaBase.getNameFromUrl(elementDetails.getIcon()));
        }
        // Only the first audio URL is stored.
        if (elementDetails.getAudioUrls() != null && !elementDetails.getAudioUrls().isEmpty()) {
            // audio_path is derived from this same URL with getNameWithExtension. That lets
            // updateAudioPath recompute it later by matching on audio_url.
            String url = elementDetails.getAudioUrls().get(0).getUrl();
            values.put("audio_url", url);
            values.put("audio_path", MediaBase.getNameWithExtension(url));
        }
        return values;
    }

    /**
     * The returned URI is not checked. Duplicate titles are kept out only by saveElement calling
     * elementExist first.
     */
    private static void insertElement(ElementDetails elementDetails) {
        Context context = SoundEffectApp.getMyApplicationContext();
        context.getContentResolver().insert(
                WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                constructContentValues(elementDetails));
    }

    /**
     * Returns true when at least one row has the element's title. Any exception from the query
     * returns false, which makes saveElement take the insert path.
     */
    public static boolean elementExist(ElementDetails elementDetails) {
        Context context = SoundEffectApp.getMyApplicationContext();
        String[] projection = {"_id"};
        String selection = "title=?";
        String[] selectionArgs = {elementDetails.getTitle()};
        Cursor cursor = null;
        boolean result;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs, null);
            // A null cursor counts the same as no matching row.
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
     * Rewrites the columns built by constructContentValues in rows whose title matches and whose
     * prebuilt column equals the text "false". Other rows are untouched, and no row is created
     * when nothing matches.
     */
    public static void updateElement(ElementDetails elementDetails) {
        Context context = SoundEffectApp.getMyApplicationContext();
        String selection = "title=? AND prebuilt=?";
        String[] selectionArgs = {elementDetails.getTitle(), "false"};
        context.getContentResolver().update(
                WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                constructContentValues(elementDetails),
                selection,
                selectionArgs);
    }

    /**
     * Recomputes audio_path for every row whose audio_url equals url. It uses the same derivation
     * as constructContentValues, so both write paths produce the same file name for a URL.
     */
    public static void updateAudioPath(String url) {
        Context context = SoundEffectApp.getMyApplicationContext();
        ContentValues values = new ContentValues();
        values.put("audio_path", MediaBase.getNameWithExtension(url));
        String selection = "audio_url=?";
        String[] selectionArgs = {url};
        context.getContentResolver().update(
                WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                values,
                selection,
                selectionArgs
        );
    }

    /**
     * Reads all rows and filters out prebuilt ones in Java rather than in the selection, so every
     * row is built before it is skipped. An exception mid-loop keeps the elements already added.
     */
    public static List<ElementDetails> getDownloadElements() {
        Context context = SoundEffectApp.getMyApplicationContext();
        List<ElementDetails> result = new ArrayList<ElementDetails>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ElementDetails elementDetails = constructElement(cursor);
                    if (!elementDetails.isPrebuilt()) {
                        result.add(elementDetails);
                    }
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
     * Same read as getDownloadElements but without the prebuilt filter. It returns an empty list
     * on a null cursor or an error before the first row.
     */
    public static List<ElementDetails> getElements() {
        Context context = SoundEffectApp.getMyApplicationContext();
        List<ElementDetails> result = new ArrayList<ElementDetails>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    WNSQLiteOpenHelper.SceneMaterialTable.CONTENT_URI,
                    null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    result.add(constructElement(cursor));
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
     * Every column read here must be in the cursor, because getColumnIndex returns -1 for a
     * missing column. Both callers query with a null projection so all columns are present. The
     * icon is read from icon_path, the local name, not icon_url, so an element read back carries a
     * file name where a fetched element carries a URL.
     */
    private static ElementDetails constructElement(Cursor cursor) {
        ElementDetails elementDetails = new ElementDetails();
        elementDetails.setEndColor(cursor.getInt(cursor.getColumnIndex("end_color")));
        elementDetails.setStartColor(cursor.getInt(cursor.getColumnIndex("start_color")));
        elementDetails.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        elementDetails.setEngTitle(cursor.getString(cursor.getColumnIndex("title_eng")));
        elementDetails.setIcon(cursor.getString(cursor.getColumnIndex("icon_path")));
        elementDetails.setType(cursor.getInt(cursor.getColumnIndex("type")));
        elementDetails.setConfigVolume(cursor.getFloat(cursor.getColumnIndex("volume")));
        // When the volume reads as zero, the configured volume falls back to
        // AudioParameter.DEFAULT_VOLUME.
        if (Util.isEqual(elementDetails.getVolume(), 0.0f)) {
            elementDetails.setConfigVolume(AudioParameter.DEFAULT_VOLUME);
        }
        // The audio list always has exactly one entry, even when audio_url is NULL.
        elementDetails.setAudioName(cursor.getString(cursor.getColumnIndex("audio_path")));
        List<ElementAudio> audioList = new ArrayList<>();
        ElementAudio elementAudio = new ElementAudio();
        elementAudio.setUrl(cursor.getString(cursor.getColumnIndex("audio_url")));
        audioList.add(elementAudio);
        elementDetails.setAudioUrls(audioList);
        // A true flag is stored as the integer 1; NULL reads as 0, so false.
        elementDetails.setPrebuilt(cursor.getInt(cursor.getColumnIndex("prebuilt")) == 1);
        return elementDetails;
    }

}
