/*
 * Copies a photo into DCIM/eyemore under a "p_" name, adding a watermark when the application
 * setting is on, and asks the media scanner to index the copy. Each successful save records the
 * copy's path in mBitmapPath and mBitmapPathList. A later Connect() opens a scanner connection
 * whose callback scans those paths, and the parent folder when type is 1, then disconnects. Static
 * helpers give the screen size, orientation and dp-to-pixel conversion.
 */
package camera.local.com.imagegallery.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.Utils.BitmapUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ImageGalleryUtils {

    private Context context;
    private MediaScannerConnection mMediaScan;
    private String mBitmapPath;
    /**
     * Scan mode set by the constructor; 1 also scans the folder of the last saved copy.
     */
    private int type;
    /**
     * Field initializers run before the constructor body, so this client already exists when the
     * constructor passes it to MediaScannerConnection.
     */
    private MediaScannerConnection.MediaScannerConnectionClient mScanClient = new MediaScannerConnection.MediaScannerConnectionClient() {

        /*此处会被自動呼叫*/
        public void onMediaScannerConnected() {
            // The constructor sets the path to "", so nothing is scanned here until a save has
            // succeeded.
            if (mBitmapPath != null && mBitmapPath.length() > 1) {

                /*在此處執行scan*/
                mMediaScan.scanFile(mBitmapPath, null);
            }
            // The list only grows, so each connection rescans every copy saved by this instance.
            if (mBitmapPathList != null && mBitmapPathList.size() > 0) {
                for (String path : mBitmapPathList) {
                    mMediaScan.scanFile(path, null);
                }
            }
            if (type == 1) {
                // Cuts the path at its last "/": for ".../DCIM/eyemore/p_a.jpg" the folder
                // ".../DCIM/eyemore" is scanned.
                mMediaScan.scanFile(mBitmapPath.substring(0, mBitmapPath.lastIndexOf("/")), null);
            }

            /*完成之後把ScanClient給中斷*/
            mMediaScan.disconnect();
        }

        /*掃描完後的OnScanCompletedListener代Linster*/
        public void onScanCompleted(String path, Uri uri) {
            System.out.println("ScanCom:" + path);
        }
    };
    private ArrayList<String> mBitmapPathList;

    public ImageGalleryUtils(Context context, int type) {
        this.context = context;
        mMediaScan = new MediaScannerConnection(context, mScanClient);
        mBitmapPathList = new ArrayList<>();
        mBitmapPath = "";
        this.type = type;
    }

    /**
     * The scans in mScanClient run only after this call, once the system reports the connection.
     */
    public void Connect() {
        mMediaScan.connect();
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException.
     */
    public static int getScreenWidth(@NonNull Context context) {
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    public static int getScreenHeight(@NonNull Context context) {
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static boolean isInLandscapeMode(@NonNull Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dp2px(Context context, int dp) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(outMetrics);
        float density = outMetrics.density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.
        return (int) (dp * density + .5f);
    }

    //傳入檔案路徑即可儲存圖檔
    public boolean saveImageToGallery(Context context, String path) {

        // Returns false and records nothing when the copy fails.
        boolean isOk = Export(context, path);
        //儲存成功後scan
        if (isOk) {
            File f = new File(path);
            mBitmapPathList.add(getSaveFileName(f.getName()));
            mBitmapPath = getSaveFileName(f.getName());
            // This static scan runs right away and does not depend on Connect().
            MediaScannerConnection.scanFile(context, new String[]{mBitmapPath}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println("通知扫描完毕");
                        }
                    });
        }
        return isOk;
    }


    /*取得完整檔名*/
    private String getSaveFileName(String fileName) {
        /*指定儲存路徑*/
        String mDCIMDir = "DCIM/eyemore/";
        // The folder is created on first use, so the output stream can be opened inside it.
        File DCIMDir = new File(Environment.getExternalStorageDirectory() + "/" + mDCIMDir);
        if (!DCIMDir.isDirectory()) {
            DCIMDir.mkdirs();
        }
        // replace changes every occurrence, not just the extension: "eyemore_1.eyemore" becomes
        // "p_eyemore_1.eyemore" → "p_jpg_1.jpg".
        fileName = fileName.replace("eyemore", "jpg");
        return Environment.getExternalStorageDirectory() + "/" + mDCIMDir + "p_" + fileName;
    }


    private boolean Export(Context ctx, String filepath) {
        final File file = new File(filepath);
        try {
            /*讀取原始檔案*/
            FileInputStream inStream = new FileInputStream(file);
            // The buffer is sized from available() and filled by a single read, so the whole file
            // is held in memory.
            byte[] buffer = new byte[inStream.available()];
            inStream.read(buffer);
            // With the watermark on, the buffer is replaced with the watermarked bytes; the source
            // file is not modified.
            if (CameraApplication.getInstance().isWaterMark()) {
                buffer = BitmapUtils.waterMarkBytes(ctx,buffer);
            }
            // The output name comes from getSaveFileName, so the source file name decides the
            // copy's name.
            FileOutputStream outStream = new FileOutputStream(getSaveFileName(file.getName()));
            BufferedOutputStream outputStream = new BufferedOutputStream(outStream);
            outputStream.write(buffer);
            LogUtils.d("test","sace------"+getSaveFileName(file.getName()));
            inStream.close();
            // Closing the buffered stream flushes it into outStream and then closes outStream.
            outputStream.close();
        } catch (Exception e) {
            // Any failure while reading, watermarking or writing ends here and is reported only as
            // false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
