/*
 * SQLite helper that owns the database file video.db at schema version 1. It creates the single
 * table video_table the first time the database is opened. VideoDao reads and writes that table
 * through this helper.
 */
package camera.local.com.cameraapplication.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import camera.local.com.cameraapplication.Utils.LogUtils;

public class VideoDB extends SQLiteOpenHelper {

    /**
     * Every data column is declared as text, so numbers such as framecount or fps are stored as
     * strings. _id autoincrements and records insertion order, and video_id has no unique
     * constraint.
     */
    private String CREATE_USER_PRODUCTION = "create table video_table (" +
            "_id integer primary key autoincrement,"
            + "video_id varchar(20),"
            + "filesize varchar(50),"
            + "framecount varchar(50),"
            + "width varchar(20),"
            + "height varchar(20),"
            + "fps varchar(20),"
            + "fs varchar(20),"
            + "abytes varchar(20),"
            + "channel varchar(10),"
            + "date varchar(30),"
            + "vedio_time char(30),"
            + "jpegsize varchar(40),"
            + "audiosize varchar(40),"
            + "issync char(10),"
            + "image_url varchar(50),"
            + "vedio_url varchar(500))";

    /**
     * @param context
     */
    public VideoDB(Context context) {
        super(context, "video.db", null, 1);
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_USER_PRODUCTION);
        LogUtils.d("oncreate-db:-------");
    }

    /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This only logs, so raising the version passed to the constructor would leave the
        // existing table as it is.
        LogUtils.d("updata-db--------------");
    }

}
