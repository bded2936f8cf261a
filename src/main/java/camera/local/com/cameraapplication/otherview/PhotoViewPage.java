/*
 * Gallery page that shows photos in a RecyclerView grid. The constructor inflates the layout and
 * binds an ImageGalleryAdapter to a list the page owns. setManagerInfo then sets the column count,
 * and inAdapter or refreshDatas copy SDCardTools.photoArrayList into that list and notify the
 * adapter. Taps are forwarded to the host activity, which must be a PhotoActivity.
 */
package camera.local.com.cameraapplication.otherview;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.SDCardTools;
import camera.local.com.cameraapplication.ui.PhotoActivity;
import camera.local.com.imagegallery.adapters.ImageGalleryAdapter;
import camera.local.com.imagegallery.util.ImageGalleryUtils;
import camera.local.com.imagegallery.view.GridSpacesItemDecoration;

import java.util.ArrayList;

public class PhotoViewPage extends BaseViewPage implements ImageGalleryAdapter.OnImageClickListener {
    private View mView;
    private RecyclerView mRecyclerView;
    private int mManagerInfo;
    private ArrayList<PhotoBean> lists;
    private ImageGalleryAdapter imageGalleryAdapter;

    public PhotoViewPage(Activity context) {
        super(context);
        if (mView == null) {
            mView = View.inflate(context, R.layout.photo_viewpager_item, null);
        }
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        // The adapter receives this list, which is later cleared and refilled in place rather than
        // replaced.
        lists=new ArrayList<>();
        imageGalleryAdapter = new ImageGalleryAdapter(lists);
        imageGalleryAdapter.setOnImageClickListener(this);
        mRecyclerView.setAdapter(imageGalleryAdapter);
    }

    /**
     * 界面被创建
     */
    @Override
    public void onCreate() {
        LogUtils.d("test","PhotoViewPage---------onCreate");
    }

    @Override
    public void onShow() {

    }

    @Override
    public void onHidden() {

    }

    /**
     * 获取界面
     *
     * @return
     */
    @Override
    public View getView() {
        LogUtils.d("test","PhotoViewPage---------getView mView: "+mView);
        return mView;
    }

    public void scrollToPosition(int currentPosition) {
        mRecyclerView.scrollToPosition(currentPosition);
    }

    public void setManagerInfo(int managerInfo) {
        mManagerInfo = managerInfo;
        // The column count becomes the GridLayoutManager span, and each call adds another 2 dp
        // spacing decoration sized for that count.
        mRecyclerView.setLayoutManager(new GridLayoutManager(context, mManagerInfo));
        // recyclerview添加分隔线
        mRecyclerView.addItemDecoration(new GridSpacesItemDecoration(ImageGalleryUtils.dp2px(context, 2), mManagerInfo));
    }

    public void inAdapter(SDCardTools mSDCardTools) {
        LogUtils.d("test","PhotoViewPage---------inAdapter mRecyclerView: "+mRecyclerView);
        // Clearing first makes a reload replace the photos instead of appending to them; setDatas
        // is then handed the same list object.
        lists.clear();
        lists.addAll(mSDCardTools.photoArrayList);
        imageGalleryAdapter.setDatas(lists);
        imageGalleryAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageClick(int position) {
        ((PhotoActivity)context).doImageClick(position);
    }

    public void refreshDatas(SDCardTools mSDCardTools) {
        // Same refresh as inAdapter, guarded on the adapter; the constructor always creates it, so
        // the body runs whenever this is called.
        if(imageGalleryAdapter!=null){
            lists.clear();
            lists.addAll(mSDCardTools.photoArrayList);
            imageGalleryAdapter.setDatas(lists);
            imageGalleryAdapter.notifyDataSetChanged();
        }
    }
}
