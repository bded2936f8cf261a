/*
 * Thin wrappers around android.util.Log, plus helpers that log long strings in chunks, byte arrays
 * as hex rows, and lists one element per line.
 */
package camera.local.com.cameraapplication.Utils;

import android.util.Log;

import java.util.List;

/**
 * 日志工具类：对 android.util.Log 的简单封装。
 */
public class LogUtils {

    private static final String TAG = "LogUtils";
    // logcat 单条日志的长度上限，超出部分会被截掉
    private static final int MAX_LENGTH = 4000;

    public static void d(String msg) {
        // String concatenation turns a null msg into the text "null", so Log is always handed a
        // non-null message.
        Log.d(TAG, "" + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, "" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, "" + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, "" + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, "" + msg);
    }

    /**
     * 长日志分段打印
     */
    public static void longInfo(String tag, String msg) {
        if (msg == null) {
            Log.i(tag, "null");
            return;
        }
        // Each pass logs at most 4000 chars. A 9000-char message goes out as 0–4000, 4000–8000 and
        // 8000–9000. An empty message logs nothing.
        for (int start = 0; start < msg.length(); start += MAX_LENGTH) {
            int end = Math.min(msg.length(), start + MAX_LENGTH);
            Log.i(tag, msg.substring(start, end));
        }
    }

    /**
     * 以十六进制打印字节数组，每行16个字节
     */
    public static void printByte(String tag, byte[] data) {
        if (data == null) {
            Log.d(tag, "null");
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xff turns a negative byte into 0–255, so -1 prints as "ff" and not as
            // a sign-extended value.
            sb.append(String.format("%02x ", data[i] & 0xff));
            // After every 16th byte (index 15, 31, …) the row is logged and the builder is
            // emptied.
            if (i % 16 == 15) {
                Log.d(tag, sb.toString());
                sb.setLength(0);
            }
        }
        // Logs the last partial row. An empty array still logs one empty line, so the call leaves
        // a trace.
        if (sb.length() > 0 || data.length == 0) {
            Log.d(tag, sb.toString());
        }
    }

    public static void printList(List<?> list) {
        printList(TAG, list);
    }

    /**
     * 逐条打印列表内容
     */
    public static void printList(String tag, List<?> list) {
        if (list == null) {
            Log.d(tag, "list: null");
            return;
        }
        // The size line comes first, so an empty list still shows up in the log.
        Log.d(tag, "list size: " + list.size());
        for (int i = 0; i < list.size(); i++) {
            Log.d(tag, "[" + i + "] " + list.get(i));
        }
    }
}
