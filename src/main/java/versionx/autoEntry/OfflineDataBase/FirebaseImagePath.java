/*
 * Keeps a local SQLite record of images. Each ImagePath row ties a his_key and position to a local
 * file path, a storage path and an optional session URI, and RefTable rows list database
 * references for one ImagePath row id. open() must run first, since every method uses the handle
 * it sets, and close() ends use. createEntry adds plain images and skips known file paths.
 * createCustomImageEntry updates or inserts by his_key and position and, on insert, stores the
 * row's references within the same transaction.
 */
package versionx.autoEntry.OfflineDataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import versionx.autoEntry.GetterSetter.ImagePath;
import versionx.autoEntry.GetterSetter.RefTable;

public class FirebaseImagePath {

    private Context ourContext;
    private DbHelper ourHelper;
    private SQLiteDatabase ourDatabase;
    /**
     * Replaced by a fresh list on each getData or getAllData call, so a list returned earlier is
     * not changed by later calls.
     */
    private ArrayList<ImagePath> imgList;

    private static final String DATABASE_NAME = "ImagePathStorage";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_TABLE = "ImagePath";
    private static final String DATABASE_TABLE_REF = "RefTable";


    private static final String KEY_ROWID = "_id";
    private static final String KEY_HIS_KEY = "his_key";
    private static final String KEY_STORAGE_PATH = "storage_path";
    private static final String KEY_FILEPATH = "file_path";
    private static final String KEY_ROWID_REF = "id";
    private static final String KEY_SESSIONURI = "session_uri";
    private static final String KEY_DataBase_REF = "database_ref";
    private static final String KEY_POSITION = "POS";
    private static final String KEY_TIME_STAMP = "time_stamp";
    private static final String KEY_IS_CUSTOM= "is_custom";
    private static final String KEY_MONTH_REF= "is_month_ref";


    public FirebaseImagePath(Context c) {
        ourContext = c;
    }

    /**
     * Returns (position, file path) pairs for rows whose his_key equals state. SQL picks only
     * non-custom rows, then his_key is matched in Java. The result is empty when nothing matches.
     */
    public ArrayList<ImagePath> getAllImage(String state){
        ArrayList<ImagePath> imgList =new ArrayList<>();
        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH,KEY_SESSIONURI, KEY_POSITION,KEY_IS_CUSTOM};
        // is_custom defaults to 0, so rows from createEntry match here and rows from
        // createCustomImageEntry, which set 1, never do.
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns,KEY_IS_CUSTOM+" = ? ", new String[]{"0"}, null, null, null);
        int iFILEPATH = c.getColumnIndex(KEY_FILEPATH);
        int iKEY = c.getColumnIndex(KEY_POSITION);
        int iHIS_KEY = c.getColumnIndex(KEY_HIS_KEY);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            if(c.getString(iHIS_KEY).equals(state)){
                imgList.add(new ImagePath(c.getString(iKEY),c.getString(iFILEPATH)));
            }
        }
        c.close();
        return imgList;
    }


    /**
     * On first use getWritableDatabase runs DbHelper.onCreate to build both tables. It returns
     * this so a caller can write new FirebaseImagePath(ctx).open().
     */
    public FirebaseImagePath open() throws SQLException {
        ourHelper = new DbHelper(ourContext);
        ourDatabase = ourHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the helper's database, after which ourDatabase must not be used until open() runs
     * again.
     */
    public void close() {
        ourHelper.close();
    }

    /**
     * Returns the new row id, insert's -1 on failure, or 0 when a row with the same local path
     * already exists. is_custom takes its default 0 and time_stamp stays null.
     */
    public long createEntry(ImagePath imgData) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, imgData.getHisKey());
        cv.put(KEY_STORAGE_PATH, imgData.getStoragePath());
        cv.put(KEY_FILEPATH, imgData.getLocalPath());
        cv.put(KEY_POSITION, imgData.getKey());
        if(!checkPathExists(imgData.getLocalPath())){
            return ourDatabase.insert(DATABASE_TABLE, null, cv);
        }
        return 0;
    }

    /**
     * Writes one RefTable row per reference, all with the same rowID. A failure before
     * setTransactionSuccessful rolls every insert back. When called inside createCustomImageEntry
     * this transaction nests, so its outcome joins the outer one.
     */
    public void createEntryRef(List<RefTable> dataBaseRef, long rowID) throws SQLException {
        ourDatabase.beginTransactionNonExclusive();
        try {
            for(RefTable ref:dataBaseRef){
                ContentValues cv = new ContentValues();
                cv.put(KEY_ROWID_REF, rowID);
                cv.put(KEY_DataBase_REF, ref.getDatabase_ref());
                // The boolean lands in SQLite as 1 or 0, which getDataRef turns back into a
                // boolean with == 1.
                cv.put(KEY_MONTH_REF, ref.isMonth_ref());
                ourDatabase.insert(DATABASE_TABLE_REF, null, cv);
            }
            ourDatabase.setTransactionSuccessful();
        }finally {
            ourDatabase.endTransaction();
        }
    }

    /**
     * True when at least one row has exactly this file path. String.valueOf turns a null path into
     * the text "null", which is compared as such.
     */
    public boolean checkPathExists(String filePath){
        String CHECK_ROW = "select * from " + DATABASE_TABLE + " where " + KEY_FILEPATH + "=?";
        Cursor c = ourDatabase.rawQuery(CHECK_ROW, new String[]{String.valueOf(filePath)});
        int getCount = c.getCount();
        c.close();
        if(getCount < 1){
            return false;
        }
        return true;
    }

    /**
     * Matches on his_key and position. An existing row is overwritten with every column here,
     * including is_custom 1 and time_stamp from getMonth. Otherwise a new row is inserted and its
     * references are stored. References are only written for a new row. Exceptions are logged to
     * Crashlytics and not rethrown, and the whole change is rolled back because
     * setTransactionSuccessful is skipped.
     */
    public void createCustomImageEntry(ImagePath ImgData) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_HIS_KEY, ImgData.getHisKey());
        cv.put(KEY_STORAGE_PATH, ImgData.getStoragePath());
        cv.put(KEY_FILEPATH, ImgData.getLocalPath());
        cv.put(KEY_POSITION, ImgData.getKey());
        cv.put(KEY_TIME_STAMP, ImgData.getMonth());
        cv.put(KEY_IS_CUSTOM, 1);
        String CHECK_ROW = "SELECT * FROM " + DATABASE_TABLE + " WHERE "+KEY_HIS_KEY+" = ?"
                            +" AND "+KEY_POSITION+" = ?";
        // The lookup runs before the transaction starts. getCount is taken first, so the choice
        // between update and insert rests on that count.
        Cursor c = ourDatabase.rawQuery(CHECK_ROW, new String[]{String.valueOf(ImgData.getHisKey()), String.valueOf(ImgData.getKey())});
        int getCount = c.getCount();
        ourDatabase.beginTransactionNonExclusive();
        try {
            long rowID=0;
            // an existing image for this entry and position is replaced in place
            if(getCount > 0 && c.moveToFirst()){
                ourDatabase.update(DATABASE_TABLE,cv,KEY_HIS_KEY+" = ? AND "+KEY_POSITION+" = ?", new String[]{ImgData.getHisKey(), ImgData.getKey()});
            }else {
                rowID = ourDatabase.insert(DATABASE_TABLE, null, cv);
            }
            c.close();
            // rowID stays 0 on the update path and is -1 for a failed insert, so both skip writing
            // references.
            if (rowID > 0) {
                ImgData.setRowId(String.valueOf(rowID));
                createEntryRef(ImgData.getDatabasePath(), rowID);
            }

            ourDatabase.setTransactionSuccessful();
        }catch (Exception e){
            Crashlytics.log(e.getMessage());
        }finally {
            ourDatabase.endTransaction();
        }

    }

    /**
     * Returns every reference stored for the given ImagePath row id, in cursor order, or an empty
     * list when there are none.
     */
    public List<RefTable> getDataRef(String index){
        List<RefTable> refTable = new ArrayList<>();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE_REF + " WHERE " + KEY_ROWID_REF + " = ?", new String[]{String.valueOf(index)});
        int iDb_ref = c.getColumnIndex(KEY_DataBase_REF);
        int iMonthRef = c.getColumnIndex(KEY_MONTH_REF);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    refTable.add(new RefTable(c.getString(iDb_ref),c.getInt(iMonthRef)==1));
                } while (c.moveToNext());
            }
        }
        c.close();
        return refTable;
    }

    /**
     * Opens the ImagePathStorage database at version 1 and creates both tables the first time it
     * is created on the device.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // session_uri and time_stamp may be null. is_custom defaults to 0, which getAllImage
            // relies on to tell plain rows from custom ones.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE + " ("
                    + KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + KEY_HIS_KEY + " TEXT NOT NULL, "
                    + KEY_STORAGE_PATH + " TEXT NOT NULL, "
                    + KEY_FILEPATH + " TEXT NOT NULL, "
                    + KEY_SESSIONURI + " TEXT , "
                    + KEY_POSITION + " TEXT NOT NULL, "
                    + KEY_TIME_STAMP + " INTEGER , "
                    + KEY_IS_CUSTOM + " INTEGER DEFAULT 0 );");
            // RefTable has no key of its own. Rows link to an image only by the id value, and
            // duplicate rows are accepted.
            db.execSQL("CREATE TABLE " + DATABASE_TABLE_REF + " ("
                    + KEY_ROWID_REF + " INTEGER NOT NULL, "
                    + KEY_DataBase_REF + " TEXT NOT NULL, "
                    + KEY_MONTH_REF+" INTEGER DEFAULT 0 );");
        }

        /**
         * Left empty, so raising DATABASE_VERSION leaves existing tables and their columns
         * untouched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {

        }

    }

    /**
     * key is the ImagePath _id as text. Only that row's session_uri changes, and nothing changes
     * when no row has that id.
     */
    public void addSessionUri(String key, String path){
        ContentValues ft = new ContentValues();
        ft.put(KEY_SESSIONURI, path);
        ourDatabase.update(DATABASE_TABLE, ft, KEY_ROWID + "=?", new String[]{String.valueOf(key)});
    }

    /**
     * Orders by _id descending with limit 1, so the list holds only the newest row, or nothing for
     * an empty table. time_stamp is read as a string and is null when it was never set.
     */
    public ArrayList<ImagePath> getData() {
        ImagePath imgData = new ImagePath();
        imgList = new ArrayList<ImagePath>();
        imgList.clear();
        String DES_ROW_ID = "DESC";
        String LIM_OF_LATEST = "1";
        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH,KEY_SESSIONURI, KEY_POSITION,KEY_TIME_STAMP};
        // latest row only
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, null, null, null, null, KEY_ROWID + " " + DES_ROW_ID, LIM_OF_LATEST);
        int iROWID = c.getColumnIndex(KEY_ROWID);
        int iSTORAGE_PATH = c.getColumnIndex(KEY_STORAGE_PATH);
        int iFILEPATH = c.getColumnIndex(KEY_FILEPATH);
        int iHIS_KEY = c.getColumnIndex(KEY_HIS_KEY);
        int iSESSION_URI = c.getColumnIndex(KEY_SESSIONURI);
        int iPOS = c.getColumnIndex(KEY_POSITION);
        int iTIMESTP = c.getColumnIndex(KEY_TIME_STAMP);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    imgData.setRowId(c.getString(iROWID));
                    imgData.setHisKey(c.getString(iHIS_KEY));
                    imgData.setStoragePath(c.getString(iSTORAGE_PATH));
                    imgData.setLocalPath(c.getString(iFILEPATH));
                    imgData.setKey(c.getString(iPOS));
                    imgData.setSessionUri(c.getString(iSESSION_URI));
                    imgData.setMonth(c.getString(iTIMESTP));
                    imgList.add(imgData);
                }while(c.moveToNext());
            }
        }
        c.close();
        return imgList;
    }

    /**
     * Returns at most one row: the first row the cursor yields for this his_key. Only the row id,
     * local path and position are filled. With two rows for "h1", the second is ignored.
     */
    public ArrayList<ImagePath> getRowData(String key) {
        ImagePath imgData = new ImagePath();
        ArrayList<ImagePath> imgList = new ArrayList<ImagePath>();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ?", new String[]{String.valueOf(key)});
        int iROWID = c.getColumnIndex(KEY_ROWID);
        int iFILEPATH = c.getColumnIndex(KEY_FILEPATH);
        int iKEY = c.getColumnIndex(KEY_POSITION);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                imgData.setRowId(c.getString(iROWID));
                imgData.setLocalPath(c.getString(iFILEPATH));
                imgData.setKey(c.getString(iKEY));
                imgList.add(imgData);
            }
        }
        c.moveToNext();
        c.close();
        return imgList;
    }
    /**
     * Returns at most one entry, holding only the row id of the first row with exactly this file
     * path.
     */
    public ArrayList<ImagePath> getRowDataByFilePath(String key) {
        ImagePath imgData = new ImagePath();
        ArrayList<ImagePath> imgList = new ArrayList<ImagePath>();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE " + KEY_FILEPATH + " = ?", new String[]{String.valueOf(key)});
        int iROWID = c.getColumnIndex(KEY_ROWID);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                imgData.setRowId(c.getString(iROWID));
                imgList.add(imgData);
            }
        }
        c.moveToNext();
        c.close();
        return imgList;
    }
    /**
     * Copies every ImagePath row into its own object. time_stamp and is_custom are not read.
     */
    public ArrayList<ImagePath> getAllData() {
        imgList = new ArrayList<ImagePath>();
        imgList.clear();
        Cursor c = ourDatabase.rawQuery("SELECT * FROM " + DATABASE_TABLE, null);
        int iROWID = c.getColumnIndex(KEY_ROWID);
        int iSTORAGE_PATH = c.getColumnIndex(KEY_STORAGE_PATH);
        int iFILEPATH = c.getColumnIndex(KEY_FILEPATH);
        int iHIS_KEY = c.getColumnIndex(KEY_HIS_KEY);
        int iSESSION_URI = c.getColumnIndex(KEY_SESSIONURI);
        int iPOS = c.getColumnIndex(KEY_POSITION);
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                do {
                    ImagePath imgData = new ImagePath();
                    imgData.setRowId(c.getString(iROWID));
                    imgData.setHisKey(c.getString(iHIS_KEY));
                    imgData.setStoragePath(c.getString(iSTORAGE_PATH));
                    imgData.setLocalPath(c.getString(iFILEPATH));
                    imgData.setKey(c.getString(iPOS));
                    imgData.setSessionUri(c.getString(iSESSION_URI));
                    imgList.add(imgData);
                }while(c.moveToNext());
            }
        }
        c.close();
        return imgList;
    }

    /**
     * Removes every RefTable row for this id. It returns the id it was given, not the number of
     * rows deleted.
     */
    public long deleteDatabasePath(long rowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE_REF, KEY_ROWID_REF + "=" + rowId, null);
        return rowId;
    }

    /**
     * Deletes only the ImagePath row. Its references stay until deleteDatabasePath is called with
     * the same id. It returns the id it was given.
     */
    public long deleteStoragePath(long rowId) throws SQLException {
        ourDatabase.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null);
        return rowId;
    }

    /**
     * Takes pos first but binds hisKey first in the query. It returns the file path of the first
     * matching row, custom or not, or null when none matches.
     */
    public String getCustomImagePath(String pos, String hisKey) {
        String imageUri=null;
        Cursor c = ourDatabase.rawQuery("SELECT "+KEY_FILEPATH+" FROM " + DATABASE_TABLE + " WHERE " + KEY_HIS_KEY + " = ? " +
                                                                        "AND "+KEY_POSITION+" = ?", new String[]{String.valueOf(hisKey), String.valueOf(pos)});
        if (c != null && c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(KEY_FILEPATH);
            imageUri = c.getString(columnIndex);
        }
        if (c != null) c.close();
        return imageUri;
    }

    /**
     * Never returns null. When no row matches, the ImagePath comes back with nothing set.
     * Otherwise only the row id, local path, his_key and storage path of the first match are
     * copied, and the row id is read as an int and turned into text.
     */
    public ImagePath getImageByHisKey(String hisKey) {
        String LIM_OF_LATEST = "1";
        String[] columns = new String[]{KEY_ROWID, KEY_HIS_KEY, KEY_STORAGE_PATH, KEY_FILEPATH,KEY_SESSIONURI, KEY_POSITION,KEY_TIME_STAMP};
        Cursor c = ourDatabase.query(DATABASE_TABLE, columns, KEY_HIS_KEY+" = ? ", new String[]{hisKey}, null, null, null, LIM_OF_LATEST);
        int iROWID = c.getColumnIndex(KEY_ROWID);
        int iSTORAGE_PATH = c.getColumnIndex(KEY_STORAGE_PATH);
        int iFILEPATH = c.getColumnIndex(KEY_FILEPATH);
        int iHIS_KEY = c.getColumnIndex(KEY_HIS_KEY);
        int iSESSION_URI = c.getColumnIndex(KEY_SESSIONURI);
        int iPOS = c.getColumnIndex(KEY_POSITION);
        int iTIMESTP = c.getColumnIndex(KEY_TIME_STAMP);
        ImagePath imgData = new ImagePath();
        if(c.moveToFirst()){
            imgData.setRowId(String.valueOf(c.getInt(iROWID)));
            imgData.setLocalPath(c.getString(iFILEPATH));
            imgData.setHisKey(c.getString(iHIS_KEY));
            imgData.setStoragePath(c.getString(iSTORAGE_PATH));
        }
        c.close();
        return imgData;
    }
}
