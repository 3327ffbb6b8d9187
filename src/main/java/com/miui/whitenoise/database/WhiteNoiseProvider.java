/*
 * Exposes the three tables through a content provider under the white_noise authority. A static
 * UriMatcher turns each URI into a code for a whole table or for a single row given by a numeric
 * id. Query and insert act only on whole-table codes, while delete and update also accept
 * single-row codes and turn them into an _id condition joined to the caller's selection. Every
 * call goes through the shared helper, so the first call opens the database and triggers its
 * creation or upgrade. Inserts, deletes and updates that change rows notify observers of the URI.
 */
package com.miui.whitenoise.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

public class WhiteNoiseProvider extends ContentProvider {

    /**
     * These are the codes the matcher returns: odd codes name a whole table and even codes a
     * single row of that table.
     */
    private static final int URI_AUDIO = 1;
    private static final int URI_AUDIO_ITEM = 2;
    private static final int URI_SCENE_MATERIAL = 3;
    private static final int URI_SCENE_MATERIAL_ITEM = 4;
    private static final int URI_SCENE = 5;
    private static final int URI_SCENE_ITEM = 6;
    /**
     * A URI that matches no registered pattern yields NO_MATCH, which each switch below sends to
     * default, so the call changes nothing and returns null or 0.
     */
    private static final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private WNSQLiteOpenHelper mHelper;

    static {
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.TableAudios.URI_PATH, URI_AUDIO);
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.TableAudios.URI_PATH + "/#", URI_AUDIO_ITEM);
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.SceneMaterialTable.URI_PATH, URI_SCENE_MATERIAL);
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.SceneMaterialTable.URI_PATH + "/#", URI_SCENE_MATERIAL_ITEM);
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.SceneTable.URI_PATH, URI_SCENE);
        mMatcher.addURI(WNSQLiteOpenHelper.AUTHORITY, WNSQLiteOpenHelper.SceneTable.URI_PATH + "/#", URI_SCENE_ITEM);
    }

    @Override
    public boolean onCreate() {
        // Only the shared helper is fetched here. The database file is opened later, by the first
        // getReadableDatabase call in the methods below.
        mHelper = WNSQLiteOpenHelper.getIntance(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase database = mHelper.getReadableDatabase();
        Cursor cursor = null;
        // Only whole-table URIs are queried, and a single-row URI falls to default and returns a
        // null cursor. To read one row, a caller passes an _id selection on the table URI.
        int match = mMatcher.match(uri);
        switch (match) {
            case URI_AUDIO:
                cursor = database.query(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_SCENE_MATERIAL:
                cursor = database.query(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case URI_SCENE:
                cursor = database.query(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                break;
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        SQLiteDatabase database = mHelper.getReadableDatabase();
        int match = mMatcher.match(uri);
        // rowId stays -1 for an unmatched URI. SQLiteDatabase.insert also returns -1 when the row
        // is rejected, for example for a duplicate audio_path, and in both cases result stays
        // null.
        long rowId = -1L;
        Uri result = null;
        switch (match) {
            case URI_AUDIO:
                rowId = database.insert(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, null, values);
                break;
            case URI_SCENE_MATERIAL:
                rowId = database.insert(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, null, values);
                break;
            case URI_SCENE:
                rowId = database.insert(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, null, values);
                break;
            default:
                break;
        }
        if (rowId > 0) {
            result = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(result, null);
        }
        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        SQLiteDatabase database = mHelper.getReadableDatabase();
        int match = mMatcher.match(uri);
        int row = 0;
        switch (match) {
            case URI_AUDIO:
                row = database.delete(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, selection, selectionArgs);
                break;
            case URI_AUDIO_ITEM:
                // Segment 0 is the table path and segment 1 is the id matched by "#". That segment
                // holds only digits, so the test below is met for any value Long.valueOf can
                // parse; a digit string too long for a long throws NumberFormatException.
                String audioItemId = uri.getPathSegments().get(1);
                long dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    // For .../audios/5 with the selection "is_dot=? OR is_line=?", this builds
                    // "_id=5 AND (is_dot=? OR is_line=?)". The selectionArgs still bind only the
                    // caller's placeholders, because the id goes into the text directly.
                    selection = WNSQLiteOpenHelper.TableAudios.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.delete(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, selection, selectionArgs);
                }
                break;
            case URI_SCENE_MATERIAL:
                row = database.delete(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, selection, selectionArgs);
                break;
            case URI_SCENE_MATERIAL_ITEM:
                // Switch cases share one scope, so the variables declared in the audio case are
                // reused here for the scene_material table, with the same steps.
                audioItemId = uri.getPathSegments().get(1);
                dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    selection = WNSQLiteOpenHelper.SceneMaterialTable.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.delete(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, selection, selectionArgs);
                }
                break;
            case URI_SCENE:
                row = database.delete(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, selection, selectionArgs);
                break;
            case URI_SCENE_ITEM:
                audioItemId = uri.getPathSegments().get(1);
                dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    selection = WNSQLiteOpenHelper.SceneTable.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.delete(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, selection, selectionArgs);
                }
                break;
            default:
                break;
        }
        // Observers are notified only when at least one row was removed, using the URI as given,
        // whether it names a table or an item.
        if (row > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return row;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        // URIs are handled the same way as in delete, with the values applied to each selected
        // row. A null selection on a table URI updates every row of that table.
        SQLiteDatabase database = mHelper.getReadableDatabase();
        int match = mMatcher.match(uri);
        int row = 0;
        switch (match) {
            case URI_AUDIO:
                row = database.update(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, values, selection, selectionArgs);
                break;
            case URI_AUDIO_ITEM:
                String audioItemId = uri.getPathSegments().get(1);
                long dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    selection = WNSQLiteOpenHelper.TableAudios.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.update(WNSQLiteOpenHelper.TableAudios.TABLE_NAME, values, selection, selectionArgs);
                }
                break;
            case URI_SCENE_MATERIAL:
                row = database.update(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case URI_SCENE_MATERIAL_ITEM:
                audioItemId = uri.getPathSegments().get(1);
                dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    selection = WNSQLiteOpenHelper.SceneMaterialTable.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.update(WNSQLiteOpenHelper.SceneMaterialTable.TABLE_NAME, values, selection, selectionArgs);
                }
                break;
            case URI_SCENE:
                row = database.update(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, values, selection, selectionArgs);
                break;
            case URI_SCENE_ITEM:
                audioItemId = uri.getPathSegments().get(1);
                dbId = Long.valueOf(audioItemId);
                if (dbId >= 0) {
                    selection = WNSQLiteOpenHelper.SceneTable.Columns._ID + "=" + audioItemId + formatSelection(selection);
                    row = database.update(WNSQLiteOpenHelper.SceneTable.TABLE_NAME, values, selection, selectionArgs);
                }
                break;
            default:
                break;
        }
        // As in delete, observers hear of the change only when at least one row was updated.
        if (row > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return row;
    }

    /**
     * The parentheses keep an OR in the caller's selection from escaping the _id condition. An
     * empty or null selection adds nothing, so the id alone picks the row.
     */
    private String formatSelection(String selection) {
        if (!TextUtils.isEmpty(selection)) {
            return " AND (" + selection + ")";
        } else {
            return "";
        }
    }
}
