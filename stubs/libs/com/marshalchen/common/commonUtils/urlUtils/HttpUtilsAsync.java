/*
 * Stand-in for the marshalchen common utils (not served): HttpUtilsAsync. Hands every request on
 * to android-async-http 1.4.9 through one shared AsyncHttpClient. A RequestParams holding a File or
 * stream part goes out as multipart, otherwise as a form; the header set is sent as request
 * headers. Replies go to the handler, on the looper it was made on.
 */
package com.marshalchen.common.commonUtils.urlUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

public class HttpUtilsAsync {
    private static final AsyncHttpClient mClient = new AsyncHttpClient();

    /** POST without extra headers. */
    public static void post(String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        mClient.post(url, params, responseHandler);
    }

    /** POST with the given header set (null = none). */
    public static void post(String url, RequestParams params, Set<Map.Entry<String, String>> headers,
            ResponseHandlerInterface responseHandler) {
        mClient.post(null, url, toHeaders(headers), params, null, responseHandler);
    }

    /** GET of the url as given (query included) with the given header set (null = none). */
    public static void getHttpURLRequest(String url, Set<Map.Entry<String, String>> headers,
            ResponseHandlerInterface responseHandler) {
        mClient.get(null, url, toHeaders(headers), null, responseHandler);
    }

    private static Header[] toHeaders(Set<Map.Entry<String, String>> headers) {
        if (headers == null) {
            return null;
        }
        ArrayList<Header> list = new ArrayList<Header>();
        for (Map.Entry<String, String> entry : headers) {
            list.add(new BasicHeader(entry.getKey(), entry.getValue()));
        }
        return list.toArray(new Header[list.size()]);
    }
}
