/*
 * Serializable page of blog results: paging counters plus resultsList, which starts as an empty
 * list rather than null.
 */
package camera.local.com.cameraapplication.InfoBean;

import java.io.Serializable;
import java.util.ArrayList;

public class BlogBean implements Serializable {



    public int status;
    public String error;
    public int total_page;
    public int page;
    public int page_size;
    public String total_count;
    public ArrayList<DiscoverBlogBean> resultsList = new ArrayList<DiscoverBlogBean>();





}
