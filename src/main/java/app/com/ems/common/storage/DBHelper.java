/*
 * Keeps received push messages in a local SQLite table and reads them back for display and read
 * tracking. The constructor opens a writable database through the inner SQLiteOpenHelper, which
 * either creates the table or, coming from version 1, adds the gubun column. Each data method
 * first reopens the connection when IsOpen reports it closed; addPushTable and readPush close it
 * again afterwards, while the query methods leave it open. Rows are keyed by a local autoincrement
 * idx, and a missing server pushIdx is stored as "-1", so marking "-1" as read touches every such
 * row at once.
 */
package app.com.ems.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.com.ems.common.LogUtil;
import app.com.ems.common.Util;
import app.com.ems.model.PushModel;

import java.util.ArrayList;

public class DBHelper {


    private static final String PUSH_TABLE_NAME = "TheGolfShow_Push";
    private static final String PUSH_IDX = "pushIdx";
    private static final String PUSH_TITLE = "title";
    private static final String PUSH_TYPE = "type";
    private static final String PUSH_CONTENT = "content";
    private static final String PUSH_DATE = "date";
    private static final String PUSH_LANDING = "landingUrl";
    private static final String PUSH_IMAGE = "imgUrl";
    /**
     * Maps to the "read" column, which holds 0 for unread and 1 for read.
     */
    private static final String PUSH_CHECK = "read";
    private static final String IMAGE_CODE = "image_code";

    /**
     * Column added by the version 2 schema; version 1 databases gain it through onUpgrade.
     */
    private static final String PUSH_GUBUN = "gubun";

    /**
     * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when
     * it is higher.
     */
    public static final int 	dbVersion = 2;
    private static final String DB_NAME = "TheGolfShow.db";
    private Context context;

    private final String CREATE_TABLE_SQL = "CREATE TABLE ";
    private final String ALTER_SQL = "ALTER TABLE ";
    private final String IDX_SQL = "idx INTEGER PRIMARY KEY AUTOINCREMENT, ";
    /**
     * Produces idx as an autoincrement key, one text column per field, and read as INTEGER NOT
     * NULL DEFAULT 0. Inserts that leave read out therefore start unread.
     */
    private final String PUSH_TABLE_CREATE_SQL =	CREATE_TABLE_SQL + PUSH_TABLE_NAME + " (" +
            IDX_SQL +
            PUSH_IDX + " text," +
            PUSH_TITLE + " text," +
            PUSH_TYPE + " text," +
            PUSH_CONTENT + " text," +
            PUSH_DATE + " text," +
            PUSH_LANDING + " text," +
            PUSH_IMAGE + " text," +
            PUSH_GUBUN + " text," +
            PUSH_CHECK + " INTEGER NOT NULL DEFAULT 0" + ")";

    private SQLiteDatabase db;
    private OpenHelper opener;

    /**
     * Opens the database right away. Here getWritableDatabase can run onCreate or onUpgrade, and a
     * failure propagates to the caller, unlike OpenDB, which catches SQLException.
     */
    public DBHelper(Context context) {
        this.context = context;
        	opener = new OpenHelper(this.context, DB_NAME, null, dbVersion);
        db = opener.getWritableDatabase();
    }

    /**
     * The factory argument is not passed on; super receives null, so the default cursor factory is
     * used.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // A fresh install gets the full version 2 schema, gubun included, so onUpgrade is not
            // needed for it.
            db.execSQL(PUSH_TABLE_CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Example: a database created at version 1 and opened with dbVersion 2 arrives with
            // oldVersion 1, newVersion 2 and gets a TEXT gubun column. Any other oldVersion leaves
            // the schema unchanged.
            if (oldVersion == 1) {
                db.execSQL(ALTER_SQL + PUSH_TABLE_NAME + " ADD COLUMN " + PUSH_GUBUN + " TEXT");
            }
        }
    }

    /**
     * Returns this when already open or after a successful reopen. Returns null when there is no
     * context, when the open yields no database or a closed one, or on SQLException; in those
     * cases the fields are cleared so IsOpen stays false.
     */
    public DBHelper OpenDB() {
        if (this.context == null)
            return null;
        try {
            if (IsOpen() == true)
                return this;
            opener = new OpenHelper(this.context, DB_NAME, null, dbVersion);
            db = opener.getWritableDatabase();
            if (db == null) {
                opener = null;
                return null;
            }
            if (db.isOpen() != true) {
                opener = null;
                db = null;
                return null;
            }
        } catch (SQLException ex) {
            opener = null;
            db = null;
            return null;
        }

        return this;

    }

    /**
     * Open only when both the helper and the database object exist and the database reports itself
     * open.
     */
    public boolean IsOpen() {
        if (opener != null && db != null) {
            if (db.isOpen() == true)
                return true;
            else
                return false;
        } else
            return false;
    }

    /**
     * Nulls both fields so the next data call reopens through OpenDB. Exceptions are logged and
     * swallowed.
     */
    public void CloseDB() {
        if (IsOpen() == false)
            return;
        try {
            if (opener != null) {
                opener.close();
                opener = null;
            }
            if (db != null) {
                db.close();
                db = null;
            }
        } catch (Exception e) {
            LogUtil.d("SEO", "CloseDB Exception   :" + e);
        }
    }


    /**
     * Inserts one new row per call. When existsPushiIdx already finds the same pushIdx, the insert
     * still happens and the result is only logged.
     */
    public void addPushTable(PushModel push) {
        if (!IsOpen())
            OpenDB();

        ContentValues values = new ContentValues();
        // Normalizes a null or empty id to "-1" on the caller's model too, so later code using the
        // same model, such as the notification, also sees "-1".
        if(push.pushIdx==null || push.pushIdx.length()<1)
            push.pushIdx = "-1";
        values.put(PUSH_IDX, push.pushIdx);
        values.put(PUSH_TITLE, push.title);
        values.put(PUSH_TYPE, push.type);
        values.put(PUSH_CONTENT, push.content);
        values.put(PUSH_LANDING, push.landingUrl);
        values.put(PUSH_IMAGE,push.imgUrl);
        // The stored date is the device time at insertion, not a value carried by the message.
        values.put(PUSH_DATE, Util.getInstance().getCurrentDateTime());

        boolean exists = existsPushiIdx(push.pushIdx);
        LogUtil.d("SEO", "PushIdx : " + push.pushIdx);
        LogUtil.d("SEO", "PushIdx is Exists : " + exists);


        db.insert(PUSH_TABLE_NAME, null, values);
        CloseDB();


    }

    /**
     * Lists every row newest first (idx DESC). read is true only when the stored value is exactly
     * 1.
     */
    public ArrayList<PushModel> getPushList() {

        if (!IsOpen())
            OpenDB();

        ArrayList<PushModel> dataList = new ArrayList<>();
        Cursor cursor = db.query(PUSH_TABLE_NAME, null, null, null, null,
                null, "idx" + " DESC");

        cursor.moveToFirst();
        if (cursor != null && cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {


                PushModel data = new PushModel();

                data.type = cursor.getString(cursor.getColumnIndex(PUSH_TYPE));
                data.content = cursor.getString(cursor
                        .getColumnIndex(PUSH_CONTENT));
                data.title = cursor.getString(cursor
                        .getColumnIndex(PUSH_TITLE));
                data.landingUrl = cursor.getString(cursor
                        .getColumnIndex(PUSH_LANDING));
                data.imgUrl = cursor.getString(cursor
                        .getColumnIndex(PUSH_IMAGE));
                LogUtil.e("db","db"+cursor.getInt(cursor.getColumnIndex(PUSH_CHECK)));
                data.read = cursor.getInt(cursor
                        .getColumnIndex(PUSH_CHECK))==1;
                String pushIdx = cursor.getString(cursor
                        .getColumnIndex(PUSH_IDX));
                // Older rows with an empty or null pushIdx are rewritten to "-1" during the scan,
                // matching how addPushTable and readPush normalize ids, so readPush can find them.
                if(pushIdx==null || pushIdx.length()<1){
                    pushIdx = "-1";

                    ContentValues values = new ContentValues();
                    values.put(PUSH_IDX, "-1");
                    db.update(PUSH_TABLE_NAME, values,
                            "idx" + " = "
                                    + cursor.getInt(cursor.getColumnIndex("idx")), null);
                }
                    data.pushIdx = pushIdx;

                data.date = cursor.getString(cursor
                        .getColumnIndex(PUSH_DATE));

                data.idx = cursor.getInt(cursor
                        .getColumnIndex("idx"));

                dataList.add(data);

                cursor.moveToNext();
            }
        }
        // Only the cursor is closed here; the database stays open.
        cursor.close();

        return dataList;
    }


    /**
     * Sets read to 1 on every row whose pushIdx equals the argument. Example: readPush(null) and
     * readPush("") both become "-1" and mark all rows stored without an id.
     */
    public void readPush(String pushIdx){
        if (!IsOpen())
            OpenDB();

        ContentValues values = new ContentValues();
        LogUtil.e("db","dbread");
        values.put(PUSH_CHECK, 1);
        if(pushIdx==null || pushIdx.length()<1)
            pushIdx = "-1";
        LogUtil.d("SEO", "readPush  pushIdx  : " + pushIdx);
        db.update(PUSH_TABLE_NAME, values, PUSH_IDX + " = ?", new String[]{pushIdx});

        CloseDB();
    }

    /**
     * Returns the local idx of the newest row, not the server pushIdx, or 0 when the table is
     * empty. The "1" limit means the loop runs at most once.
     */
    public int getLatestPushIdx() {

        if (!IsOpen())
            OpenDB();
        int latestPushIdx = 0;

        Cursor cursor = db.query(PUSH_TABLE_NAME, null, null, null, null, null, "idx DESC", "1");
        cursor.moveToFirst();
        if (cursor != null && cursor.getCount() > 0) {
            while (!cursor.isAfterLast()) {

                latestPushIdx = cursor.getInt(cursor.getColumnIndex("idx"));

                cursor.moveToNext();
            }
        }

        cursor.close();

        return latestPushIdx;
    }


    /**
     * True when at least one row has this pushIdx. String.valueOf turns null into the text "null",
     * so a null argument matches only rows literally holding that text.
     */
    public boolean existsPushiIdx(String pushIdx) {
        if (!IsOpen())
            OpenDB();

        Cursor cursor = db.query(PUSH_TABLE_NAME, null, PUSH_IDX + " = ?", new String[]{String.valueOf(pushIdx)}, null, null, "idx DESC", "1");
        cursor.moveToFirst();
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }

        cursor.close();
        return false;
    }



}
