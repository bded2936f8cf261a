/*
 * Exposes the plain URL parameters as key-value entries so callers can iterate them.
 */
package camera.local.com.cameraapplication.request;

import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.Set;

public class NRequestParams extends RequestParams {

    public Set<Map.Entry<String, String>> entrySet() {
        return urlParams.entrySet();
    }

}
