/*
 * Checks a remote JSON description of app packages on a background thread, downloads a package
 * when its version differs from the copy saved on an earlier run, and reports back through a
 * Handler. The constructor starts the thread at once. run fetches the description with get, parses
 * the "android" array into UpdateBean objects, compares them with the saved file
 * apk_updata_json.txt, and calls downFirmWare for each package it has to fetch; it then overwrites
 * the saved file and posts the raw response. Any exception on that path ends in a single failure
 * message instead. post builds an authorised form request, but run does not call it.
 */
package camera.local.com.cameraapplication.update;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.UpdateBean;
import camera.local.com.cameraapplication.Utils.JsonUtils;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.cameraapplication.request.NRequestParams;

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

public class UpDateApkThread implements Runnable {
    //正式地址
    private static final String updatePath = System.getProperty("update.url", "http://www.updates.example") + "/firmware/android/android_version_desc";
    //测试地址
    private static final String text_updatePath = System.getProperty("update.url", "http://www.updates.example") + "/firmware/testfirmware/android/android_version_desc";
    /**
     * Only a 200 status is read as a body; any other code makes get and post return null.
     */
    private static int HTTP_200 = 200;
    private Handler handler;
    private Context context;
    /**
     * Codes the Handler receives from run: Download_Apk_Parse_Hanlder after a completed check,
     * with the raw description string in obj, and Download_Apk_Faile_Hanlder with no payload after
     * any exception.
     */
    public static final int Download_Apk_Success_Hanlder = 0x0201;
    public static final int Download_Apk_Faile_Hanlder = 0x0202;
    public static final int Download_Apk_Parse_Hanlder = 0x0203;
    /**
     * Selects text_updatePath over updatePath when true; set in the constructor from whether the
     * app is debuggable, then assigned again in run before the request.
     */
    private boolean DEBUG = true;//测试环境还是生产环境

    /**
     * Creating an instance starts the check, and each instance runs it once; there is no separate
     * start call.
     */
    public UpDateApkThread(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        DEBUG = CameraApplication.isApkDebugable(context);
        // handler, context and DEBUG are assigned before the thread starts, so run, which begins
        // at once on the new thread, sees them set.
        new Thread(this).start();
    }

    @Override
    public void run() {
        try {
            String response = "";
            ArrayList<UpdateBean> updateBeanArrayList = new ArrayList<>();
            DEBUG = false;
            // get returns null on a non-200 status or a network error; the JSON parse below then
            // throws into the catch, and the caller gets the failure message.
            response = get(DEBUG ? text_updatePath : updatePath);
            JSONObject jsonObject = new JSONObject(response);
            // Each entry must have version, update_type, url, info_zh and info_en, since getString
            // throws on a missing key and fails the whole check; update_type is stored as the
            // bean's appversion.
            JSONArray jsonArray = jsonObject.getJSONArray("android");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                UpdateBean updateBean = new UpdateBean();
                String version = object.getString("version");
                String appversion = object.getString("update_type");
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

            // With no saved file, only the first listed package is downloaded and the loop stops.
            // With a saved file, every listed package whose version differs from the saved first
            // version is downloaded in turn.
            for (UpdateBean updateBean : updateBeanArrayList) {
                //先从内存拿数据对比
                String filepath = context.getFilesDir() + File.separator  + "apk_updata_json.txt";
                File file = new File(filepath);
                if (!file.exists()) {
                    LogUtils.d("updateapk", "---------------原有解析文档不存在存在  url： " + updateBean.getUrl());
                    downFirmWare(updateBean.getUrl());
                    break;
                } else {
                    String fileresponse = JsonUtils.readJson(filepath);
                    if (!TextUtils.isEmpty(fileresponse)) {
                        JSONObject jsonObject1 = new JSONObject(fileresponse);
                        LogUtils.d("updateapk", "---------------原有解析文档存在 jsonObject： " + jsonObject);
                        JSONArray jsonArray1 = jsonObject1.getJSONArray("android");
                        // 只与已保存的第一个版本比较
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject object = jsonArray1.getJSONObject(i);
                            String version = object.getString("version");
                            LogUtils.d("updateapk", " 新版本Version： " + updateBean.getVersion() + "  旧版本Version： " + version);
                            // Versions are compared as case-insensitive strings, so any difference
                            // triggers a download, not only a higher version: a saved "1.2"
                            // against a listed "1.1" still downloads.
                            if (!updateBean.getVersion().equalsIgnoreCase(version)) {
                                downFirmWare(updateBean.getUrl());
                            }
                            break;
                        }
                    }
                }
            }
            //下载完成文件覆盖
            String path = context.getFilesDir() + File.separator + "apk_updata_json.txt";
            JsonUtils.writeJson(response, path);
            Message message = handler.obtainMessage(Download_Apk_Parse_Hanlder);
            message.obj = response;
            handler.sendMessage(message);
        } catch (Exception e) {
            LogUtils.e("updateapk", "---------------下载APK异常");
            handler.sendEmptyMessage(Download_Apk_Faile_Hanlder);
        }
    }


    /**
     * Reads the body line by line and joins the lines without separators, so line breaks are
     * dropped, with 15-second connect and read timeouts; errors are only printed and the method
     * returns null.
     */
    public String get(String path) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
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
     * Sends a fixed form body, with the stored access token and expiry as headers, and returns the
     * body on 200 or null otherwise; reading and cleanup match get.
     */
    public String post(String path) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            URL url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoInput(true);

            NRequestParams params = new NRequestParams();
            String access_token = Configs.INSTANCE.getString("key_access_token", null);
            String expires_in = Configs.INSTANCE.getString("key_expires_in", null);
            conn.addRequestProperty("Authorization", "Bearer " + access_token);
            conn.addRequestProperty("expires_in", expires_in);

            StringBuffer sb = new StringBuffer();
            sb.append("version").append("=").append("1003000").append("&").append("platform").append("=").append("androidphone");

            // Writing to the output stream opens the connection and sends the body; the
            // getResponseCode that follows waits for the reply.
            conn.getOutputStream().write(sb.toString().getBytes());// 输入参数
            LogUtils.d("updateapk", "connection.getResponseCode():" + conn.getResponseCode());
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
     * 下载新版本apk
     */
    private void downFirmWare(String urlStr) throws Exception {
        String newFilename = urlStr.substring(urlStr.lastIndexOf("/") + 1);
        newFilename = "/sdcard/3dbInternal/apk/" + newFilename;
        LogUtils.d("updateapk", "新apk下载地址： " + newFilename);
        // mkdirs also creates any missing parent folders; a folder that cannot be created shows up
        // as an exception when FileOutputStream opens the file below.
        File file = new File("/sdcard/3dbInternal/apk/");
        if (!file.exists()) {
            file.mkdirs();
        }
        URL url = new URL(urlStr);
        URLConnection con = url.openConnection();
        con.getContentLength();
        InputStream is = con.getInputStream();
        byte[] bs = new byte[1024];
        int len;
        OutputStream os = new FileOutputStream(newFilename);
        // Copies in 1024-byte chunks until read returns -1 at end of stream; an exception here
        // propagates to run, which reports failure.
        while ((len = is.read(bs)) != -1) {
            os.write(bs, 0, len);
        }
        os.close();
        is.close();
    }
}
