/*
 * Data access object for video_table that converts VideoBean objects to and from rows, holding
 * every field as a string. getInstance hands out one lazily created shared instance wrapping a
 * VideoDB helper. Each public method opens the database, runs one statement or query and closes it
 * again, so no connection stays open between calls. Rows are addressed by video_id. The issync
 * column holds the values "1" and "2", which findAllSynced and findAllDown select on, and
 * setSycned moves a row to "2".
 */
package camera.local.com.cameraapplication.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.Utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class VideoDao {
    private VideoDB mVidioDB;
    private static VideoDao mVideoDao;

    /**
     * Creates the instance on the first call with that call's Context, and later calls return it
     * and ignore their Context.
     */
    public static VideoDao getInstance(Context context) {
        if (mVideoDao == null) {
            mVideoDao = new VideoDao(context);
        }
        return mVideoDao;
    }

    public VideoDao(Context context) {
        // mVidioDB is an instance field, so it is null here and each constructed VideoDao gets its
        // own helper.
        if (mVidioDB == null) {
            mVidioDB = new VideoDB(context);
        }

    }

    public void add(VideoBean videoBean) {
        SQLiteDatabase db = mVidioDB.getWritableDatabase();
        // Fields that are null in the bean are stored as NULL in their columns.
        ContentValues values = setValues(videoBean);
        db.insert("video_table", null, values);
        db.close();
    }

    public void delete(VideoBean videoBean) {
        SQLiteDatabase db = mVidioDB.getWritableDatabase();
        // Deletes every row whose video_id matches, since the column is not unique; nothing
        // changes when none match.
        db.delete("video_table", "video_id = ? ", new String[]{videoBean.getVedio_id()});
        db.close();
    }

    public void update(VideoBean videoBean) {
        SQLiteDatabase db = mVidioDB.getWritableDatabase();
        ContentValues values = setValues(videoBean);
        // Overwrites all mapped columns of every row with this video_id, so the bean must be fully
        // populated first, as setSycned does by reading the row before changing it.
        db.update("video_table", values, "video_id = ? ", new String[]{videoBean.getVedio_id()});
        db.close();
    }

    public List<VideoBean> findAll_info() {
        Cursor cursor = null;
        try {
            List<VideoBean> list = new ArrayList<VideoBean>();
            SQLiteDatabase db = mVidioDB.getReadableDatabase();
            // The SELECT column order is what setBean reads by index, so adding or reordering a
            // column here means changing setBean too. Sorting by _id descending puts the latest
            // inserts first, e.g. _ids 1, 2, 3 come back as 3, 2, 1.
            cursor = db.rawQuery("select video_id," +
                    "vedio_time," +
                    "filesize," +
                    "framecount," +
                    "height," +
                    "width," +
                    "fps," +
                    "fs," +
                    "abytes," +
                    "channel," +
                    "date," +
                    "issync,image_url,vedio_url from video_table  order by _id desc", null);
            while (cursor.moveToNext()) {
                VideoBean info = setBean(cursor);
                list.add(info);
            }
            // Every row has already been copied into a bean, so the database can be closed before
            // the cursor is closed in finally.
            db.close();
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public ArrayList<VideoBean> findAllSynced() {
        LogUtils.e("test", "------------------------------findAllSynced");
        Cursor cursor = null;
        try {
            ArrayList<VideoBean> list = new ArrayList<VideoBean>();
            SQLiteDatabase db = mVidioDB.getReadableDatabase();
            // Selects only rows whose issync is "1", in no defined order since there is no ORDER
            // BY.
            cursor = db.rawQuery("select video_id," +
                    "vedio_time," +
                    "filesize," +
                    "framecount," +
                    "height," +
                    "width," +
                    "fps," +
                    "fs," +
                    "abytes," +
                    "channel," +
                    "date," +
                    "issync,image_url,vedio_url from video_table where issync = ?", new String[]{"1"});
            while (cursor.moveToNext()) {
                VideoBean info = setBean(cursor);
                list.add(info);
            }
            db.close();
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public ArrayList<VideoBean> findAllDown() {
        Cursor cursor = null;
        try {
            ArrayList<VideoBean> list = new ArrayList<VideoBean>();
            SQLiteDatabase db = mVidioDB.getReadableDatabase();
            // Same query as findAllSynced but for issync "2", the value setSycned writes.
            cursor = db.rawQuery("select video_id," +
                    "vedio_time," +
                    "filesize," +
                    "framecount," +
                    "height," +
                    "width," +
                    "fps," +
                    "fs," +
                    "abytes," +
                    "channel," +
                    "date," +
                    "issync,image_url,vedio_url from video_table where issync = ?", new String[]{"2"});
            while (cursor.moveToNext()) {
                VideoBean info = setBean(cursor);
                list.add(info);
            }
            db.close();
            return list;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public VideoBean findVideoInfo(String video_id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = mVidioDB.getReadableDatabase();
            cursor = db.rawQuery("select video_id," +
                    "vedio_time," +
                    "filesize," +
                    "framecount," +
                    "height," +
                    "width," +
                    "fps," +
                    "fs," +
                    "abytes," +
                    "channel," +
                    "date," +
                    "issync," +
                    "image_url," +
                    "vedio_url from video_table where video_id = ? ", new String[]{video_id});
            // Stays null when no row has this video_id; with several matches, only the first row
            // the cursor yields is returned.
            VideoBean info = null;
            if (cursor.moveToNext()) {
                info = setBean(cursor);
            }
            db.close();
            return info;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads columns by position, so index 4 is height and 5 is width only because the queries list
     * height before width.
     */
    private VideoBean setBean(Cursor cursor) {
        VideoBean info = new VideoBean();
        info.setVedio_id(cursor.getString(0));
        info.setVedio_time(cursor.getString(1));
        info.setFilesize(cursor.getString(2));
        info.setFramecount(cursor.getString(3));
        info.setHeight(cursor.getString(4));
        info.setWidth(cursor.getString(5));
        info.setFps(cursor.getString(6));
        info.setFs(cursor.getString(7));
        info.setAbytes(cursor.getString(8));
        info.setChannel(cursor.getString(9));
        info.setDate(cursor.getString(10));
        info.setIsSync(cursor.getString(11));
        info.setImage_url(cursor.getString(12));
        info.setVedio_url(cursor.getString(13));
        return info;
    }

    /**
     * Maps each bean field to its column; jpegsize and audiosize are never written here, so
     * inserted rows leave them NULL.
     */
    private ContentValues setValues(VideoBean info) {
        ContentValues values = new ContentValues();
        values.put("video_id", info.getVedio_id());
        values.put("vedio_time", info.getVedio_time());
        values.put("filesize", info.getFilesize());
        values.put("framecount", info.getFramecount());
        values.put("height", info.getHeight());
        values.put("width", info.getWidth());
        values.put("fps", info.getFps());
        values.put("fs", info.getFs());
        values.put("abytes", info.getAbytes());
        values.put("channel", info.getChannel());
        values.put("date", info.getDate());
        values.put("issync", info.getIsSync());
        values.put("image_url", info.getImage_url());
        values.put("vedio_url", info.getVedio_url());
        return values;
    }

    public void onDestory() {

    }

    /**
     * Precondition: a row with vedio_id must already exist, since the bean read back is changed in
     * place and written with update. framecount is stored as its decimal string, e.g. 250 becomes
     * "250".
     */
    public void setSycned(String vedio_id, String vedio_path, int framecount) {
        VideoBean info = findVideoInfo(vedio_id);
        info.setFramecount(framecount + "");
        info.setIsSync("2");
        info.setVedio_url(vedio_path);
        update(info);
    }

}
