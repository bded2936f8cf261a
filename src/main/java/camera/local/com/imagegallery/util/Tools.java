/*
 * Formats a millisecond timestamp as year/month/day and 24-hour time in the default time zone.
 */
package camera.local.com.imagegallery.util;

import java.text.SimpleDateFormat;

public class Tools {
    public static String getImageDate(long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(timeMillis);
    }
}
