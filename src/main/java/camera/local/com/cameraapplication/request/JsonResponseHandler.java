/*
 * Turns HTTP replies into calls to two abstract callbacks, onSuccess(String) and
 * onFailure(String), and shows a loading dialog while a request runs when an activity was
 * supplied. onStart opens the dialog; each reply path sends Getdata_Success_Handle to the private
 * handler, which dismisses it. A successful body is parsed by parseResponse, on a new thread
 * unless the library runs in synchronous or pool-thread mode, and the result is passed back
 * through postRunnable. The reply's integer status decides the callback: 1 is success, a negative
 * value means the login has lapsed, and anything else reports the error field.
 */
package camera.local.com.cameraapplication.request;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.otherview.LoadingDialog;
import camera.local.com.cameraapplication.ui.BaseActivity;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class JsonResponseHandler extends TextHttpResponseHandler {
    private static final String TAG = "JsonResponseHandler";
    /**
     * When true, parseResponse sends any text starting with a brace or bracket to the tokener;
     * when false, it also needs the matching closing character and unquotes string literals.
     */
    private boolean useRFC5179CompatibilityMode = true;
    private static final int Restart_Login_Handle = 0x01;
    private static final int Getdata_Success_Handle = 0x101;
    private Activity activity;
    private LoadingDialog loadingDialog;
    private String progressText;

    /**
     * With no activity there is no dialog, and failure messages use the fixed fallback text.
     */
    public JsonResponseHandler() {
        super();
    }

    /**
     * An activity turns on the loading dialog and the localized failure messages.
     */
    public JsonResponseHandler(Activity activity) {
        super();
        this.activity = activity;
    }

    public JsonResponseHandler(BaseActivity activity, String progressText) {
        super();
        this.activity = activity;
        this.progressText = progressText;
    }

    /**
     * The encoding goes to the parent for decoding the body; no dialog is shown.
     */
    public JsonResponseHandler(String encoding) {
        super(encoding);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            // A new dialog is built on every start, and it is the one the handler later dismisses.
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setTitle(activity.getString(R.string.doing_now));
            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, final Header[] headers, final byte[] responseBytes) {
        switch (statusCode) {
            // A 204 reply carries no body, so it closes the dialog and is reported as a failure
            // without parsing; without an activity the message is the fixed text.
            case 204:
                handler.sendEmptyMessage(Getdata_Success_Handle);
                onFailure(activity != null ? activity.getString(R.string.no_info) : "没有数据");
                break;
            default:
                // Parsing can be slow, so it runs off the callback thread; callbacks are posted
                // back afterwards.
                Runnable parser = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // A malformed body throws JSONException here, which takes the failure
                            // branch below.
                            final Object parsed = parseResponse(responseBytes);
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is closed before any callback runs, whichever
                                    // status follows.
                                    handler.sendEmptyMessage(Getdata_Success_Handle);
                                    try {
                                        // A reply that parses to anything other than a JSONObject
                                        // only closes the dialog.
                                        if (parsed instanceof JSONObject) {
                                            JSONObject result = (JSONObject) parsed;
                                            Log.i(TAG, " result=" + result);
                                            // A missing or non-numeric status throws
                                            // JSONException, which is reported through onFailure.
                                            int status = result.getInt("status");
                                            switch (status) {
                                                case 1:
                                                    handler.sendEmptyMessage(Restart_Login_Handle);
                                                    onSuccess(result.getString("results"));
                                                    break;
                                                default:
                                                    // For example, status -1 clears the login flag and
                                                    // asks the user to log in, while status 0 or 2
                                                    // passes the reply's error text on.
                                                    if (status < 0) {
                                                        CameraApplication.isLoginSuccess = false;
                                                        onFailure(activity != null ? activity.getString(R.string.please_login) : "请先登录");
                                                    } else {
                                                        LogUtils.e("updateapk", "----------------------2");
                                                        onFailure(result.getString("error"));
                                                    }
                                                    break;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.e("updateapk", "----------------------3");
                                        onFailure(e.getMessage());
                                    }
                                }

                            });
                        } catch (final JSONException exception) {
                            // Sending a Handler message is allowed from the parse thread, so the
                            // dialog is closed before the failure is posted.
                            handler.sendEmptyMessage(Getdata_Success_Handle);
                            postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    LogUtils.e("updateapk", "----------------------1");
                                    onFailure(exception.getMessage());
                                }
                            });
                        }
                    }
                };
                // Without synchronous or pool-thread mode a fresh thread parses; otherwise parsing
                // stays on the current thread.
                if (!getUseSynchronousMode() && !getUsePoolThread())
                    new Thread(parser).start();
                else
                    // In synchronous mode everything should be run on one thread
                    parser.run();

                break;

        }
    }

    /**
     * Transport errors and non-2xx replies all end here; the status code and body are ignored and
     * a generic network-error message is reported.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        handler.sendEmptyMessage(Getdata_Success_Handle);
        postRunnable(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    LogUtils.e("updateapk", "----------------------网络异常1");
                    onFailure(activity.getString(R.string.network_error));
                } else {
                    LogUtils.e("updateapk", "----------------------网络异常2");
                    onFailure("网络异常");
                }
            }
        });
        System.out.println("falid=========" + statusCode);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
        postRunnable(new Runnable() {
            @Override
            public void run() {
                onFailure(error != null ? error.getMessage() : null);
            }

        });
        System.out.println("=========" + responseBody);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        System.out.println("========sss=" + responseBody);
    }

    /**
     * Returns when success is received
     *
     * @param json parsed response if request was successful
     */
    public abstract void onSuccess(String json);

    /**
     * Returns when request failed
     *
     * @param message message describing the way request failed
     */
    public abstract void onFailure(String message);

    /**
     * @param response byte array response to be parsed
     * @return object parsed from the given byte array
     */
    protected Object parseResponse(byte[] response) throws JSONException {
        // A null body yields null, which reaches no callback, because null is not a JSONObject.
        if (null == response)
            return null;
        Object result = null;
        // Decodes with the handler's charset; trimming then lets leading whitespace before a brace
        // still parse.
        String jsonString = getResponseString(response, getCharset());
        if (jsonString != null) {
            jsonString = jsonString.trim();
            if (useRFC5179CompatibilityMode) {
                if (jsonString.startsWith("{") || jsonString.startsWith("["))
                    result = new JSONTokener(jsonString).nextValue();
            } else {
                if ((jsonString.startsWith("{") && jsonString.endsWith("}")) || (jsonString.startsWith("[") && jsonString.endsWith("]"))) {
                    result = new JSONTokener(jsonString).nextValue();
                } else if (jsonString.startsWith("\"") && jsonString.endsWith("\"")) {
                    // For example, a body of "abc" in quotes becomes abc without the quotes.
                    result = jsonString.substring(1, jsonString.length() - 1);
                }
            }
        }
        // Text that is not JSON, such as OK, is returned unchanged as a String.
        if (result == null)
            result = jsonString;
        return result;
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only Getdata_Success_Handle has an effect; any other message code is ignored.
            switch (msg.what) {
                case Getdata_Success_Handle:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
