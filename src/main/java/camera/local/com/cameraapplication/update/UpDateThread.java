/*
 * Checks a remote JSON description of firmware on a background thread, downloads the first listed
 * firmware image when no description was saved before or its version differs from the saved one,
 * and reports each stage to a Handler. The constructor starts the thread. run fetches the
 * description with get, parses the "firmware" array into UpdateBean objects, calls downFirmWare,
 * then saves the response as app_updata_json.txt for the next comparison. downFirmWare empties the
 * target folder and streams the file; when progress is wanted, it posts the total length and the
 * running byte count. Setting the public isCancleDownLoad flag from another thread stops the copy
 * at the next chunk, posts a cancel message, and skips both the success message and the saving of
 * the response.
 */
package camera.local.com.cameraapplication.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.UpdateBean;
import camera.local.com.cameraapplication.Utils.JsonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpDateThread implements Runnable {
    //正式地址
    private static final String updatePath = System.getProperty("update.url", "http://www.updates.example") + "/firmware/desc/version_desc";
    //测试地址
    private static final String text_updatePath = System.getProperty("update.url", "http://www.updates.example") + "/firmware/testfirmware/desc/version_desc";
    private static int HTTP_200 = 200;
    private Handler handler;
    private Context context;
    /**
     * Read by downFirmWare before each chunk is written, and by run before it reports success and
     * saves the response; it stays true once set, so an instance cannot resume.
     */
    public boolean isCancleDownLoad = false;
    /**
     * When false, no length or progress messages are posted; cancel, success, no-update and
     * failure messages are still sent.
     */
    private boolean isShowProgress = false;
    /**
     * Payloads: success carries the UpdateBean in obj, length and progress carry byte counts in
     * arg1, and the others carry nothing.
     */
    public static final int Download_Firmware_Success_Hanlder = 0x0101;
    public static final int Download_Firmware_Faile_Hanlder = 0x0102;
    public static final int Download_Firmware_Length_Hanlder = 0x0103;
    public static final int Download_Firmware_Progress_Hanlder = 0x0104;
    public static final int Download_Firmware_Cancle_Hanlder = 0x0105;
    public static final int Download_Firmware_No_Update_Hanlder = 0x0106;
    private boolean DEBUG = true;//测试环境还是生产环境

    /**
     * Construction starts the check; the fields are assigned before start so the new thread sees
     * them.
     */
    public UpDateThread(Context context, Handler handler, boolean isShowProgress) {
        this.handler = handler;
        this.context = context;
        this.isShowProgress = isShowProgress;
        DEBUG = CameraApplication.isApkDebugable(context);
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            String response = "";
            ArrayList<UpdateBean> updateBeanArrayList = new ArrayList<>();
            // A null from get makes the parse below throw into the catch, which posts a failure
            // message.
            response = get(DEBUG ? text_updatePath : updatePath);

            JSONObject jsonObject = new JSONObject(response);
            // Each entry needs version, appversion, url, info_zh and info_en; a missing key throws
            // and fails the whole check.
            JSONArray jsonArray = jsonObject.getJSONArray("firmware");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                UpdateBean updateBean = new UpdateBean();
                String version = object.getString("version");
                String appversion = object.getString("appversion");
                String url = object.getString("url");
                String info_zh = object.getString("info_zh");
                String info_en = object.getString("info_en");
                updateBean.setVersion(version);
                updateBean.setAppversion(appversion);
                updateBean.setUrl(url);
                updateBean.setInfo_zh(info_zh);
                updateBean.setInfo_en(info_en);
                updateBeanArrayList.add(updateBean);
            }

            // 只处理第一个固件版本
            for (UpdateBean updateBean : updateBeanArrayList) {
                //先从内存拿数据对比
                String filepath = context.getFilesDir() + File.separator + "app_updata_json.txt";
                File file = new File(filepath);
                // With no saved description, the first firmware is downloaded without any version
                // check.
                if (!file.exists()) {
                    //下载文件
                    downFirmWare(updateBean.getUrl());
                    // A cancelled download has sent its cancel message and is no success.
                    if (!isCancleDownLoad) {
                        handler.obtainMessage(Download_Firmware_Success_Hanlder, updateBean).sendToTarget();
                    }
                    break;
                } else {
                    String fileresponse = JsonUtils.readJson(filepath);
                    // An empty saved file sends no message at all and leaves the response to be
                    // saved below, so the next run compares against it.
                    if (!TextUtils.isEmpty(fileresponse)) {
                        JSONObject jsonObject1 = new JSONObject(fileresponse);
                        JSONArray jsonArray1 = jsonObject1.getJSONArray("firmware");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject object = jsonArray1.getJSONObject(i);
                            String version = object.getString("version");
                            // Compares the first listed firmware with the first saved one as
                            // case-insensitive strings; any difference, older or newer, starts a
                            // download, e.g. a listed "2.0" against a saved "2.1".
                            if (!updateBean.getVersion().equalsIgnoreCase(version)) {
                                //下载文件
                                downFirmWare(updateBean.getUrl());
                                if (!isCancleDownLoad) {
                                    handler.obtainMessage(Download_Firmware_Success_Hanlder, updateBean).sendToTarget();
                                }
                            } else {
                                //无新固件
                                handler.sendEmptyMessage(Download_Firmware_No_Update_Hanlder);
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            // Skipping the save after a cancel keeps the old description on disk, or none, so the
            // next run sees a difference again and retries the download.
            if (!isCancleDownLoad) {
                //下载完成文件覆盖
                String path = context.getFilesDir() + File.separator + "app_updata_json.txt";
                JsonUtils.writeJson(response, path);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(Download_Firmware_Faile_Hanlder);
        }
    }


    /**
     * Works like the APK check's get, but with 10-second timeouts, and it posts the failure code
     * itself when an exception is thrown; a non-200 status returns null without a message.
     */
    public String get(String path) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoInput(true);

            if (conn.getResponseCode() == HTTP_200) {
                in = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();

            }
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(Download_Firmware_Faile_Hanlder);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

    /**
     * 下载固件
     */
    private void downFirmWare(String urlStr) throws Exception {
        // The file name is the URL text after the last slash, e.g. .../fw/v2.bin becomes
        // /sdcard/3dbInternal/firmware/v2.bin.
        String newFilename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        newFilename = "/sdcard/3dbInternal/firmware/" + newFilename;
        File file = new File("/sdcard/3dbInternal/firmware/");
        if (!file.exists()) {
            file.mkdirs();
        }else{
            // Existing entries are deleted first so that only the new image remains; delete
            // results are ignored, and listFiles can return null, hence the check.
            File[] tempList=file.listFiles();
            if(tempList!=null&&tempList.length>0){
                for (File file1:tempList){
                    file1.delete();
                }
            }
        }
        URL url = new URL(urlStr);
        URLConnection con = url.openConnection();
        // getContentLength gives -1 when the server sends no length, and the length message then
        // carries that value.
        int contentLength = con.getContentLength();
        Message message = handler.obtainMessage(Download_Firmware_Length_Hanlder);
        if (isShowProgress) {
            message.arg1 = contentLength;
            handler.sendMessage(message);
        }
        InputStream is = con.getInputStream();
        byte[] bs = new byte[10 * 1024];
        int len = 0;
        int currLength = 0;
        OutputStream os = new FileOutputStream(newFilename);
        // Cancellation is checked after a read and before the write, so the chunk just read is
        // dropped and the partial file stays on disk.
        while ((len = is.read(bs)) != -1) {
            if (isCancleDownLoad) {
                break;
            }
            os.write(bs, 0, len);
            // Running total of bytes written, e.g. three reads of 10240 bytes give arg1 = 30720.
            currLength += len;
            if (isShowProgress) {
                message = handler.obtainMessage(Download_Firmware_Progress_Hanlder);
                message.arg1 = currLength;
                handler.sendMessage(message);
            }
        }
        // Posted after the loop so the caller learns the download stopped; run then skips the
        // success message and the save.
        if (isCancleDownLoad) {
            //用户取消下载
            message = handler.obtainMessage(Download_Firmware_Cancle_Hanlder);
            handler.sendMessage(message);
        }
        os.close();
        is.close();

    }

}
