/*
 * Removes rows from the audios table whose stored file path no longer exists on storage. startScan
 * runs a background AsyncTask that queries every row through the ContentResolver and collects the
 * _id of each row whose audio_path fails MediaBase.isFileExist. It then issues a single delete
 * with an IN clause built from those ids.
 */
package com.miui.whitenoise.playback;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;

import com.miui.whitenoise.SoundEffectApp;
import com.miui.whitenoise.database.WNSQLiteOpenHelper;
import com.miui.whitenoise.util.media.MediaBase;

import java.util.ArrayList;
import java.util.List;

public class SdcardScanner {
    /**
     * Created eagerly at class load, so getsInstance never returns null and all callers share one
     * scanner.
     */
    private static SdcardScanner sInstance = new SdcardScanner();

    private SdcardScanner() {
    }

    public static SdcardScanner getsInstance() {
        return sInstance;
    }

    /**
     * Each call starts a new task, and nothing here prevents two scans from running at the same
     * time.
     */
    public void startScan() {
        new ScanTask().execute();
    }

    class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            ContentResolver resolver = SoundEffectApp.getMyApplicationContext()
                    .getContentResolver();

            Cursor cur = resolver.query(
                    WNSQLiteOpenHelper.TableAudios.CONTENT_URI, null, null, null,
                    null);
            // An empty table skips the delete step but still reaches the close below.
            if (cur != null && cur.getCount() > 0) {
                List<Long> deletedIdList = new ArrayList<Long>();
                while (cur.moveToNext()) {
                    String path = cur.getString(cur
                            .getColumnIndex("audio_path"));
                    if (!MediaBase.isFileExist(path)) {
                        deletedIdList.add(cur.getLong(cur
                                .getColumnIndex("_id")));
                    }
                }

                if (deletedIdList.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("(");
                    for (Long id : deletedIdList) {
                        buffer.append(id).append(",");
                    }
                    // Swaps the trailing comma for the closing parenthesis: ids 4 and 9 give
                    // "(4,9," and then "(4,9)". The size check above guarantees there is a comma
                    // to replace.
                    buffer.replace(buffer.length() - 1, buffer.length(), ")");
                    String whereClause = "_id"
                            + " IN " + buffer.toString();
                    resolver.delete(WNSQLiteOpenHelper.TableAudios.CONTENT_URI,
                            whereClause, null);
                }
            }
            // Closed outside the block so that a cursor with zero rows is released too.
            if (cur != null) {
                cur.close();
            }
            return null;
        }
    }
}
