/*
 * Reads and writes whole text files by path, and turns JSON text into objects with Gson and
 * org.json. readJson and writeJson handle IO errors by printing the stack trace and carrying on.
 * parseData uses both parsers: Gson fills the fields BlogBean declares, then org.json walks every
 * top-level key to collect the numbered entries and the paging values.
 */
package camera.local.com.cameraapplication.Utils;

import android.text.TextUtils;

import camera.local.com.cameraapplication.InfoBean.BlogBean;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于程序升级的json解析的工具类
 */
public class JsonUtils {


    /**
     * The methods below take a parameter also called jsonName, which shadows this constant, so
     * inside them the argument is used and not this value.
     */
    public static final String jsonName = "app_updata_json.txt";
    public static final String jsonApkName = "apk_updata_json.txt";

    /**
     * 读取程序升级版本信息
     *
     * @param jsonName
     * @return
     */
    public static String readJson(String jsonName) {
        File f = new File(jsonName);
        BufferedReader br = null;
        String str;
        StringBuffer sb = new StringBuffer();
        try {
            br = new BufferedReader(new FileReader(f));
            // readLine drops line terminators, so lines are joined without separators: "a" and "b"
            // on two lines come back as "ab".
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Never returns null. A missing or unreadable file gives an empty string, or whatever was
        // read before the error.
        return sb.toString();
    }

    /**
     * 写入程序升级版本信息
     *
     * @param content
     * @param jsonName
     */
    public static void writeJson(String content, String jsonName) {
        BufferedWriter bw = null;
        File f = new File(jsonName);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // FileWriter without the append flag truncates, so content replaces the whole file. If
            // the parent folder does not exist, the IOException is only printed.
            bw = new BufferedWriter(new FileWriter(f));
            bw.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * The TypeToken's getType carries the full generic type, which Gson uses to build element
     * objects; the result is returned as T without a checked cast.
     */
    public static <T> T getListFromJson(String json, TypeToken typetoken) {
        Gson gson = new Gson();
        return gson.fromJson(json, typetoken.getType());
    }

    /**
     * Returns null for null or empty input. Keys that pass Utils.isInteger become DiscoverBlogBean
     * entries tagged with their number, so {"0":{…},"1":{…},"page":"2"} yields two entries and
     * page 2.
     */
    public static BlogBean parseData(String json) throws JSONException {
        BlogBean s = null;
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new GsonBuilder().create();
            s = gson.fromJson(json, BlogBean.class);

            JSONObject jo = new JSONObject(json);
            Iterator<String> it = jo.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Each value is taken as text and parsed again by Gson, or by Integer.valueOf for
                // the paging keys.
                String js = jo.getString(key);
                if (Utils.isInteger(key)) {
                    DiscoverBlogBean p = gson.fromJson(js, DiscoverBlogBean.class);
                    p.setKey(Integer.valueOf(key));
                    s.resultsList.add(p);
                } else {
                    // Keys are matched ignoring case. total_count is kept as text, and the other
                    // three go through Integer.valueOf, which throws NumberFormatException on
                    // non-integer text. Any other non-numeric key is skipped here.
                    if (key.equalsIgnoreCase("total_count")) {
                        s.total_count = js;
                        continue;
                    }
                    if (key.equalsIgnoreCase("total_page")) {
                        s.total_page = Integer.valueOf(js);
                        continue;
                    }
                    if (key.equalsIgnoreCase("page")) {
                        s.page = Integer.valueOf(js);
                        continue;
                    }
                    if (key.equalsIgnoreCase("page_size")) {
                        s.page_size = Integer.valueOf(js);
                    }
                }
            }
            // Orders entries by DiscoverBlogBean's own comparison, so the list order does not
            // depend on the order in which keys() returns them.
            Collections.sort(s.resultsList);
        }
        return s;
    }


}
