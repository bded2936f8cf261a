/*
 * Static helpers shared across the app: little-endian byte and int conversion, splitting payloads
 * into 4096-byte packets and joining them again, mapping a signal value to its SDB_COMM_SIG_TYPE,
 * decoding images and saving images and frames under fixed /sdcard/3dbInternal directories,
 * finding or copying a firmware .bin file, and small string, URL, time and view-position tools.
 * The methods keep no state between calls except the public isWifiConnect flag. The firmware copy
 * runs on its own thread and reports back through a Handler with the two message codes declared
 * here. The path helpers create their directory before the write helpers open a file in it.
 */
package camera.local.com.cameraapplication.Utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.InfoBean.VideoBean;
import camera.local.com.cameraapplication.socket.SDB_COMM_SIG_TYPE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Utils {
    /**
     * 将本地图片文件插入媒体库并返回其Uri（解码时跳过首字节）
     */
    public static Uri file2Uri(String imageUrl, ImageView iv) {
        Uri uri = null;
        try {
            InputStream inputStream = new FileInputStream(imageUrl);
            InputStream is = new FileInputStream(imageUrl);
            // The whole file is read into one array sized by available(), then decoded from offset
            // 1 so the first byte is left out; any exception along the way leaves uri null.
            byte[] byt = new byte[is.available()];
            is.read(byt);
            Bitmap smallBitmap = BitmapFactory.decodeByteArray(byt, 1, byt.length - 1);
            // insertImage stores the bitmap in the shared image media store and returns a URI
            // string, which is parsed back into a Uri; only the ImageView's context is used.
            uri = Uri.parse(MediaStore.Images.Media.insertImage(iv.getContext().getContentResolver(), smallBitmap, null, null));
            inputStream.close();
            is.close();
        } catch (Exception ex) {
        }
        return uri;
    }

    /**
     * Same as the ImageView overload but takes the Context directly.
     */
    public static Uri file2Uri(String imageUrl, Context context) {
        Uri uri = null;
        try {
            InputStream inputStream = new FileInputStream(imageUrl);
            InputStream is = new FileInputStream(imageUrl);
            byte[] byt = new byte[is.available()];
            is.read(byt);
            Bitmap smallBitmap = BitmapFactory.decodeByteArray(byt, 1, byt.length - 1);
            uri = Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), smallBitmap, null, null));
            inputStream.close();
            is.close();
        } catch (Exception ex) {
        }
        return uri;
    }

    /**
     * 分包，每包4096字节
     */
    public static List<byte[]> splitBytes(byte[] src) {
        int len = src.length;
        List<byte[]> list = new ArrayList<>();
        // moLen counts whole 4096-byte packets; for 10000 bytes that is 2 packets (8192 bytes)
        // plus a 1808-byte tail.
        int moLen = len / 4096;
        if (len < 4096) {
            // Input shorter than one packet is added as the same array, not a copy.
            list.add(src);
        } else {
            for (int i = 0; i < moLen; i++) {
                byte[] bytes = subBytes(src, i * 4096, 4096);
                list.add(bytes);
            }
            byte[] bytesEnd = subBytes(src, moLen * 4096, len - moLen * 4096);
            // An exact multiple of 4096 leaves an empty tail, which is skipped, so 4096 bytes give
            // one packet.
            if (bytesEnd.length != 0) {
                list.add(bytesEnd);
            }
        }
        return list;
    }

    /**
     * 从byte数组中取int数值，本方法适用于(低位在前，高位在后)的顺序
     */
    public static int bytesToInt(byte[] src, int offset) {
        int value;
        // Reads four bytes starting at offset, lowest first; {0x01, 0x02, 0x00, 0x00} gives 0x0201
        // = 513. The array must hold offset + 3.
        value = (src[offset] & 0xFF)
                | ((src[offset + 1] & 0xFF) << 8)
                | ((src[offset + 2] & 0xFF) << 16)
                | ((src[offset + 3] & 0xFF) << 24);
        return value;
    }


    /**
     * Copies count bytes starting at begin into a new array; the range must lie inside src or the
     * indexing throws.
     */
    public static byte[] subBytes(byte[] src, int begin, int count) {
        byte[] bs = new byte[count];
        for (int i = begin; i < begin + count; i++) {
            bs[i - begin] = src[i];
        }
        return bs;
    }

    public static int byteToInt(byte[] b) {

        int mask = 0xff;
        int temp = 0;
        int res = 0;
        res += (b[0] & mask);
        // Masking with 0xff00 keeps only the second byte after sign extension.
        temp = (b[1] << 8) & 0xff00;
        res |= temp;
        // Shifting left 24 then unsigned right 8 leaves the third byte in bits 16 to 23 with no
        // sign bits; the fourth byte needs no mask because shifting by 24 drops everything else.
        temp = b[2] << 24 >>> 8;
        res |= temp;
        temp = b[3] << 24;
        res |= temp;
        return res;
    }

    /**
     * 把list里面的byte[]数组合并
     */

    public static byte[] streamCopy(List<byte[]> srcArrays) {

        byte[] destAray = null;

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {

            // Arrays are joined in list order; an empty list gives a zero-length array, and an
            // IOException leaves the result null.
            for (byte[] srcArray : srcArrays) {

                bos.write(srcArray);

            }

            bos.flush();

            destAray = bos.toByteArray();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            try {

                bos.close();

            } catch (IOException e) {

            }

        }

        return destAray;

    }

    /**
     * 打印byte数组
     */

    public static void printByte(byte[] res) {
        StringBuffer sbb = new StringBuffer();
        for (int i = 0; i < res.length; i++) {
            // Values are printed signed, each followed by a comma, so {1, -2} prints "1,-2," with
            // no line break.
            sbb.append(res[i] + ",");
        }
        System.out.print(sbb.toString());
    }

    /**
     * 将byte数组拼接成以逗号分隔的字符串
     */


    public static StringBuffer printByteS(byte[] res) {
        StringBuffer sbb = new StringBuffer();
        for (int i = 0; i < res.length; i++) {
            sbb.append(res[i] + ",");
        }
        return sbb;
    }

    /**
     * 获取信令的类型
     */
    public static SDB_COMM_SIG_TYPE getCommondType(int value) {
        // Linear scan over the enum; the first constant whose value matches is returned and any
        // unknown value maps to SDB_NULL.
        SDB_COMM_SIG_TYPE[] types = SDB_COMM_SIG_TYPE.values();
        for (SDB_COMM_SIG_TYPE type : types) {
            if (value == type.getValue()) {
                return type;
            }
        }
        return SDB_COMM_SIG_TYPE.SDB_NULL;
    }


    /**
     * 将图片的bytes转为图片
     */

    public static Bitmap getPicFromBytes(byte[] bytes) {
        if (bytes != null) {
            try {
                // decodeByteArray returns null for data it cannot decode, so callers must handle
                // null both for null input and for bad bytes.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }


    /**
     * 获取本地相册图片的bean类
     */
    public static ArrayList<PhotoBean> getImageFiles(String filePath) {
        ArrayList<PhotoBean> fileArrayList = new ArrayList<>();
        File root = new File(filePath);
        // listFiles returns null when the path is missing or not a directory, giving an empty
        // list; entries are not filtered, so subdirectories are wrapped too and nothing is
        // searched recursively.
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                PhotoBean mPhotoBean = new PhotoBean();
                mPhotoBean.setPhotoFile(file);
                fileArrayList.add(mPhotoBean);
            }
        }
        return fileArrayList;
    }



    /* 图形保存到本地路径
    *
    * */
    public static File getSDCardFilePath(String id) {

        // Only the directory is created here; the file itself is created later by the write
        // helpers.
        File f = new File("/sdcard/3dbInternal/image//" + id + ".eyemore");
        File ff = new File("/sdcard/3dbInternal/image/");
        if (!ff.exists()) {
            new File("/sdcard/3dbInternal/image/").mkdirs();
        }
        return f;
    }

    /**
     * 视频的每一帧图片保存到本地路径
     */
    public static File getSDCardFileFramePath(String id) {
        // Frames go to their own directory with the same extension as full images.
        File f = new File("/sdcard/3dbInternal/Frameimage//" + id + ".eyemore");
        File ff = new File("/sdcard/3dbInternal/Frameimage/");
        if (!ff.exists()) {
            new File("/sdcard/3dbInternal/Frameimage/").mkdirs();
        }
        return f;
    }

    public static File getSDCardFileVideoPath(String id) {
        // Video thumbnails use a .jpg name, unlike the other two image paths.
        File f = new File("/sdcard/3dbInternal/videoimage//" + id + ".jpg");
        File ff = new File("/sdcard/3dbInternal/videoimage/");
        if (!ff.exists()) {
            new File("/sdcard/3dbInternal/videoimage/").mkdirs();
        }
        return f;
    }

    //头像保存到本地路径
    public static File getHeaderFilePath(String FileName) {
        // The name is used as given, with no extension added.
        File f = new File("/sdcard/3dbInternal/header//" + FileName);
        File ff = new File("/sdcard/3dbInternal/header/");
        if (!ff.exists()) {
            new File("/sdcard/3dbInternal/header/").mkdirs();
        }
        return f;
    }

    /**
     * @param dp        dp值大小
     * @return 像素值
     */
    public static int dpToPx(float dp, Resources resources) {
        // The cast truncates, so 1.5 dp at density 1.5 is 2.25 px and becomes 2.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
        return (int) px;
    }

    /**
     * 计算控件在当前页面的相对TOP
     */
    public static int getRelativeTop(View myView) {
        // Adds each view's top to its parent's until the view with the content id is reached,
        // including that view's own top; the view must have such an ancestor.
        if (myView.getId() == android.R.id.content)
            return myView.getTop();
        else
            return myView.getTop() + getRelativeTop((View) myView.getParent());
    }

    /**
     * 计算控件在当前页面的相对LEFT
     */
    public static int getRelativeLeft(View myView) {
        // Same walk as getRelativeTop, summing left offsets instead.
        if (myView.getId() == android.R.id.content)
            return myView.getLeft();
        else
            return myView.getLeft() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * 获取完整图片写到SD卡，失败时返回null
     */
    public static File writeImageToDisk(Context context, byte[] img, String id) {
        File sdCardFilePath = null;
        try {
            sdCardFilePath = getSDCardFilePath(id);
            // An existing file with the same id is overwritten; on any exception the method
            // reports failure by returning null.
            FileOutputStream fops = new FileOutputStream(sdCardFilePath);
            fops.write(img);
            fops.close();
        } catch (Exception e) {
            e.printStackTrace();
            sdCardFilePath = null;
        }
        return sdCardFilePath;
    }


    /**
     * 视频每一帧图片写入到SD卡，失败时返回null
     */
    public static File writeFrameToDisk(byte[] img, String id) {
        File sdCardFileFramePath = null;
        try {
            sdCardFileFramePath = getSDCardFileFramePath(id);
            // Same write-or-null pattern as writeImageToDisk, into the frame directory.
            FileOutputStream fops = new FileOutputStream(sdCardFileFramePath);
            fops.write(img);
            fops.close();

        } catch (Exception e) {
            e.printStackTrace();
            sdCardFileFramePath = null;
        }
        return sdCardFileFramePath;
    }


    public static File writeVideoImageToDisk(byte[] voicePicBytes, String videoId) {
        File sdCardFileVideoPath = null;
        try {
            sdCardFileVideoPath = getSDCardFileVideoPath(videoId);
            // Same write-or-null pattern, into the video thumbnail directory.
            FileOutputStream fops = new FileOutputStream(sdCardFileVideoPath);
            fops.write(voicePicBytes);
            fops.close();

        } catch (Exception e) {
            e.printStackTrace();
            sdCardFileVideoPath = null;
        }
        return sdCardFileVideoPath;
    }


    /**
     * int 转为小端字节序
     */
    public static int samllSort(int lenth) {
        // Packs the value into little-endian bytes and reads them back with the little-endian
        // reader below.
        return bytesToInt(intToBytes(lenth));
    }

    //int 转化为byte 小端 字节序 反转
    public static byte[] intToBytes(int res) {

        byte[] src = new byte[4];
        // Byte 0 holds the lowest eight bits, so 0x11223344 becomes {0x44, 0x33, 0x22, 0x11}.
        src[3] = (byte) ((res >> 24) & 0xFF);
        src[2] = (byte) ((res >> 16) & 0xFF);
        src[1] = (byte) ((res >> 8) & 0xFF);
        src[0] = (byte) (res & 0xFF);
        return src;
    }

    public static int bytesToInt(byte[] res) {
        int add = 0;
        // A one-byte array is read as an unsigned value, for example -1 gives 255; any other
        // length must have at least four bytes.
        if (res.length == 1) {
           return res[0] & 0xFF;
        }

        add = res[0] & 0xFF;
        add |= ((res[1] << 8) & 0xFF00);
        add |= ((res[2] << 16) & 0xFF0000);
        add |= ((res[3] << 24) & 0xFF000000);
        return add;
    }

    /**
     * 获取升级文件：优先使用默认固件，否则取目录下第一个.bin文件
     */
    public static File getUpdataFile() {
        // The default firmware file is used only when it exists and is non-empty.
        File root = new File("/sdcard/3dbInternal/firmware/");
        File updatadFile =new File("/sdcard/3dbInternal/firmware/BOOT_V1.09.bin");
        if (updatadFile.exists() && updatadFile.length() > 0) {
            return updatadFile;
        }
        // Otherwise the first entry whose name contains ".bin" anywhere is returned; listFiles
        // gives no guaranteed order, and a missing directory or no match returns null.
        File[] files = root.listFiles();
        if (files !=null){
            for (File file: files) {
                String name = file.getName();
                if (name.contains(".bin")){
                    return file;
                }
            }
        }

        return null;
    }

    public static boolean updataFileExit() {
        return false;
    }


    public static final int BigEndian2LittleEndian32(int x) {         //大端序 到 小端序

        int n = 0;

        // Swaps the byte order, so 0x11223344 becomes 0x44332211; the last term masks after
        // shifting so sign extension from a negative x is dropped.
        n = ((x & 0x000000FF) << 24)|
                ((x & 0x0000FF00) << 8) |
                ((x & 0x00FF0000) >> 8) |
                ((x >> 24) & 0x000000FF);

        return n;
    }

    //获取版本号
    public static String getVersionNumber(String verName) {
        String verNum = "";

        // Null input yields "0" while blank input yields an empty string.
        if (verName == null) {
            verNum = "0";
            return verNum;
        }

        verName = verName.trim();

        if (verName == null || "".equals(verName)) {
            return verNum;
        } else {
            LogUtils.d("updateapk", "获取版本号： " + verName + "  " + verName.length());
            // Keeps only ASCII digits in their order, so "a1b2" gives "12".
            for (int i = 0; i < verName.length(); i++) {
                if (verName.charAt(i) >= '0' && verName.charAt(i) <= '9') {
                    verNum += verName.charAt(i);

                }
            }
        }
        return verNum;
    }


    //将APP内的bin文件拷贝到SD卡目录
    public static void copyBigDataToSD(final Context context, final Handler update_handler) {
        // Runs off the calling thread; the Handler delivers the result message on its own looper.
        new Thread() {
            public void run() {
                super.run();
                String strOutFileName = "/sdcard/3dbInternal/firmware/BOOT_V1.09.bin";
                File file = new File(strOutFileName);
                // An existing target counts as success without checking or copying anything.
                if (file.exists()) {
                    update_handler.sendEmptyMessage(firmware_update_handler);
                } else {
                    InputStream myInput;
                    OutputStream myOutput;
                    try {
                        File file_mobile = new File("/sdcard/3dbInternal/firmware/");
                        if (!file_mobile.exists()) {
                            new File("/sdcard/3dbInternal/firmware/").mkdirs();
                        }
                        // Written under a temporary name and renamed once complete, so a copy
                        // that fails midway leaves no BOOT_V1.09.bin for the check above to take.
                        File part = new File("/sdcard/3dbInternal/firmware/BOOT_V1.09.part");
                        myOutput = new FileOutputStream(part);
                        myInput = context.getAssets().open("BOOT_V1.09.bin");
                        // Copies the bundled asset in 1 KB reads until read returns a non-positive
                        // count.
                        byte[] buffer = new byte[1024];
                        int length = myInput.read(buffer);
                        while (length > 0) {
                            myOutput.write(buffer, 0, length);
                            length = myInput.read(buffer);
                        }
                        myOutput.flush();
                        myInput.close();
                        myOutput.close();
                        if (!part.renameTo(file)) {
                            throw new IOException("rename failed");
                        }
                        update_handler.sendEmptyMessage(firmware_update_handler);
                    } catch (IOException e) {
                        // Any IOException, including a failed rename, is reported with the failure
                        // code.
                        update_handler.sendEmptyMessage(firmware_update_faile_handler);
                    }
                }
            }
        }.start();
    }




    /**
     * Public mutable flag shared by all callers; this class never writes it.
     */
    public static boolean isWifiConnect = false;
    /**
     * Message codes sent by copyBigDataToSD for success and failure.
     */
    public static final int firmware_update_handler = 0x0101;
    public static final int firmware_update_faile_handler = 0x0102;

    /**
     * 将byte转换为16进制
     * @param buffer buffer 字节数组
     * @return 16进制字符串
     */
    public static String byte2hex(byte[] buffer) {
        String h = "";
        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF makes the byte unsigned and single digits get a leading zero, so
            // {0x0A, -1} gives " 0a ff" with a space before every byte.
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + " " + temp;
        }
        return h;
    }

    /**
     * 判断字符串是否能转化为整型
     * @param value 需要判断的字符串
     * @return 是否能转化为整型boolean值
     */
    public static boolean isInteger(String value) {
        try {
            // Accepts only what parseInt accepts, so null, blank text, decimals and values outside
            // the int range all return false.
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 往String串上拼接参数
     * @param url   字符串url
     * @param params 需要拼接的参数集合
     */
    public static String getUrl(String url, HashMap<String, String> params) {
        if (params != null) {
            StringBuffer sb = null;
            // HashMap gives no fixed order, so the order of parameters can vary; keys and values
            // are appended as given, with "?" before the first and "&" before the rest.
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                String value = params.get(key);
                if (sb == null) {
                    sb = new StringBuffer();
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                sb.append(key);
                sb.append("=");
                sb.append(value);
            }
            // A null or empty map leaves the url unchanged.
            if (sb != null) {
                url += sb.toString();
            }
        }
        return url;
    }

    /**
     * 将秒级时间戳转化为 yyyy-MM-dd HH:mm格式的时间
     * @param cc_time  时间戳（秒）
     * @return yyyy-MM-dd HH:mm格式的时间
     */
    public static String getStrTime(String cc_time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The value is in seconds and is scaled to milliseconds, so "90" becomes 90000 ms;
        // non-numeric text throws NumberFormatException, and the pattern is formatted in the
        // device's default time zone.
        long lcc_time = Long.valueOf(cc_time);
        return sdf.format(new Date(lcc_time * 1000));
    }


    /**
     * 判断号码是否合法
     */
    public static boolean isMobileNO(String mobiles) {
        String telRegex = "[1]\\d{10}";// "[1]"代表第1位为数字1，"\\d{10}"代表后面是可以是0～9的数字，有10位
        // matches tests the whole string, so exactly 11 digits starting with 1 are needed.
        if (TextUtils.isEmpty(mobiles))
            return false;
        else
            return mobiles.matches(telRegex);
    }

    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Deletes children depth-first and stops at the first failure, returning false and
            // leaving whatever was already deleted gone.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // 目录此时为空，可以删除
        return dir.delete();
    }

    public static List<String> getIdFromList(List<VideoBean> list) {
        List<String> strList = new ArrayList<>();
        // Keeps list order and includes null ids as they are.
        for (int i = 0; i < list.size(); i++) {
            String video_id = list.get(i).getVedio_id();
            strList.add(video_id);
        }
        return strList;
    }

}
