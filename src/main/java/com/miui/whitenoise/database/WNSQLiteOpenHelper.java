/*
 * Defines the schema of a local SQLite store of audios, scene elements and scenes, and handles its
 * creation and its step-by-step upgrade. One shared helper is handed out by getIntance, and the
 * content provider opens the database through it; the first open runs onCreate or onUpgrade. Both
 * paths create or alter tables right away, then start background tasks that read bundled JSON
 * asset files, mark every parsed element as prebuilt and pass the list to SceneElementHelper for
 * saving. Nested classes hold the table and column names, the content URIs under the shared
 * authority, and the SQL statements.
 */
package com.miui.whitenoise.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.google.gson.reflect.TypeToken;
import com.miui.whitenoise.bean.response.ElementDetails;
import com.miui.whitenoise.util.GsonHelper;
import com.miui.whitenoise.util.media.AudioUtils;

import java.util.List;

public class WNSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "whitenoise.db";
    private static WNSQLiteOpenHelper sIntance = null;

    /**
     * Raising this value makes the framework call onUpgrade with the version stored in the
     * existing file, so each step there must bring the schema up to the new value.
     */
    private static final int DB_VERSION = 3;

    /**
     * Every CONTENT_URI below and the provider's URI matcher use this authority, so the two must
     * stay equal.
     */
    public static final String AUTHORITY = "white_noise";

    /**
     * The first caller's context builds the instance, and later calls return it and ignore their
     * argument. The second null check inside the lock keeps two threads that both passed the first
     * check from building two helpers.
     */
    public static WNSQLiteOpenHelper getIntance(Context context) {
        if (sIntance == null) {
            synchronized (WNSQLiteOpenHelper.class) {
                if (sIntance == null) {
                    sIntance = new WNSQLiteOpenHelper(context);
                }
            }
        }
        return sIntance;
    }

    private WNSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static int getDbVersion() {
        return DB_VERSION;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install creates all three tables, which is the same state onUpgrade reaches. The
        // element data is loaded only after the tables exist.
        db.execSQL(TableAudios.Sqls.CREATE_TABLE);
        db.execSQL(SceneMaterialTable.Sqls.CREATE_TABLE);
        db.execSQL(SceneTable.Sqls.CREATE_TABLE);
        constructDataForFirstCreate();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        // The local copy is advanced after each step so that the next if block also runs. A
        // database at version 1 passes through both blocks and ends at 3, loading the prebuilt
        // elements once in each block.
        int oldVersion = oldVer;
        // 第一次升级版本到2
        // 关于场景的一切
        if (oldVersion == 1) {
            // Only the scenes table is created here, and the scene_material table must already
            // exist because the next step alters it.
            db.execSQL(SceneTable.Sqls.CREATE_TABLE);
            constructDataForFirstCreate();
            // 清空上一次编辑的场景缓存
            SharePreferenceHelper.saveLastEdit("");
            oldVersion = 2;
        }
        // 从版本2升级：给元素表增加音量列
        if (oldVersion == 2) {
            // Rows already in the table get volume 1.0 from the column default. The prebuilt
            // elements are reloaded only after the column exists.
            db.execSQL(SceneMaterialTable.Sqls.ADD_COLUMN_VOLUME);
            // 重新添加元素
            constructDataForFirstCreate();
            oldVersion = 3;
        }

    }

    /**
     * Both tasks are started here and run off the calling thread, so the saving is not part of
     * onCreate or onUpgrade and may finish after they return.
     */
    private void constructDataForFirstCreate() {
        InitTask initTask = new InitTask();
        initTask.execute();
        new AppendDotTask().execute();
    }

    class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadElements("icons/prebuilt_icon_config.json");

            return null;
        }
    }

    class AppendDotTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            loadElements("icons/prebuilt_dot_icon_config.json");

            return null;
        }
    }

    /**
     * Reads the asset at the given path as text, parses it as a JSON array of ElementDetails, and
     * sets the prebuilt flag on each entry. It then passes the whole list to
     * SceneElementHelper.saveElements in one call.
     */
    private void loadElements(String url) {
        String jsonLine = AudioUtils.getTextFromAssets(url);
        // The anonymous TypeToken keeps the full List<ElementDetails> type at runtime, so Gson
        // builds ElementDetails objects rather than generic maps.
        List<ElementDetails> elementDetailses = GsonHelper.fromJson(jsonLine, new TypeToken<List<ElementDetails>>() {
        }.getType());
        for (ElementDetails elementDetails : elementDetailses) {
            elementDetails.setPrebuilt(true);
        }

        SceneElementHelper.saveElements(elementDetailses);
    }


    public static final class TableAudios {
        public static final String TABLE_NAME = "audios";
        public static final String URI_PATH = TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final class Columns implements BaseColumns {
            public static final String audioName = "audio_name";
            public static final String audioPath = "audio_path";
            public static final String imagePath = "image_path";
            public static final String isLine = "is_line";
            public static final String isDot = "is_dot";
            public static final String duration = "duration";
        }

        static final class Sqls {
            /**
             * audio_path is UNIQUE and NOT NULL, so inserting a second row with the same path
             * fails, and SQLiteDatabase.insert then returns -1.
             */
            private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Columns.audioName + " TEXT NOT NULL," +
                    Columns.audioPath + " TEXT UNIQUE NOT NULL," +
                    Columns.imagePath + " TEXT ," +
                    Columns.isLine + " BOOLEAN NOT NULL," +
                    Columns.isDot + " BOOLEAN NOT NULL," +
                    Columns.duration + " INTEGER NOT NULL" +
                    ")";
        }
    }

    static final class SceneMaterialTable {
        public static final String TABLE_NAME = "scene_material";
        public static final String URI_PATH = TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final class Columns implements BaseColumns {
            public static final String TYPE = "type";
            public static final String TITLE = "title";
            public static final String TITLE_ENG = "title_eng";
            public static final String ICON_URL = "icon_url";
            public static final String ICON_PATH = "icon_path";
            public static final String PREBUILT = "prebuilt";
            public static final String VOLUME = "volume";
            public static final String AUDIO_URL = "audio_url";
            public static final String AUDIO_PATH = "audio_path";
            public static final String START_COLOR = "start_color";
            public static final String END_COLOR = "end_color";
            public static final String ELEMENT_ID = "element_id";
        }

        static final class Sqls {
            /**
             * Here volume has no default, so on a fresh install a row holds NULL unless the insert
             * supplies a value; an upgraded database gets 1.0 through ADD_COLUMN_VOLUME instead.
             */
            private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Columns.TYPE + " INTEGER," +
                    Columns.TITLE + " TEXT," +
                    Columns.TITLE_ENG + " TEXT," +
                    Columns.ICON_URL + " TEXT," +
                    Columns.ICON_PATH + " TEXT," +
                    Columns.PREBUILT + " BOOLEAN," +
                    Columns.VOLUME + " FLOAT," +
                    Columns.AUDIO_URL + " TEXT," +
                    Columns.AUDIO_PATH + " TEXT," +
                    Columns.START_COLOR + " INTEGER," +
                    Columns.END_COLOR + " INTEGER," +
                    Columns.ELEMENT_ID + " INTEGER" +
                    ")";

            private static final String ADD_COLUMN_VOLUME = "ALTER TABLE " + TABLE_NAME
                    + " ADD COLUMN " + Columns.VOLUME + " FLOAT DEFAULT 1.0 ";
        }

        /**
         * These are the values stored in the type column of scene_material.
         */
        public static final class TypeValue {
            public static final int TYPE_LINE = 1;
            public static final int TYPE_DOT = 2;
        }
    }

    public static final class SceneTable {
        public static final String TABLE_NAME = "scenes";
        public static final String URI_PATH = TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final class Columns implements BaseColumns {
            public static final String TITLE = "title";
            public static final String CONTENT_JSON = "content_json";
        }

        static final class Sqls {
            private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    Columns.TITLE + " TEXT," +
                    Columns.CONTENT_JSON + " TEXT" +
                    ")";
        }
    }

    public static final class TableFavourite {
        public static final String TABLE_NAME = "favourite";
        public static final String URI_PATH = TABLE_NAME;
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

        public static final class Columns implements BaseColumns {
            public static final String SHA1 = "sha1";
        }

        public static final class Sqls {
            private static final String CREATE_TABLE = "";
        }
    }

}
