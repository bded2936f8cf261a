/*
 * Pages through the images found in one fixed folder, showing the 1-based position and the total.
 * The user can delete the current image, or save it to the system media store, after which it is
 * removed from the folder. notifyAdapterRefresh rebuilds imageArrayList from the folder, and
 * SamplePagerAdapter builds each page from that list. While the screen is open, a
 * FRESH_BRODCAST_STRING broadcast triggers a rescan. unregisterBroadcast drops the receiver and
 * clears isActivityShow; the exit paths and onDestroy all call it, so it has to tolerate repeat
 * calls.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.otherview.FixedSpeedScroller;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.scrollerproxy.HackyViewPager;

public class PhotoViewActivity extends Activity implements  View.OnClickListener, ViewPager.OnPageChangeListener {
    private static final String ISLOCKED_ARG = "isLocked";
    private SamplePagerAdapter samplePagerAdapter;
    private View pagerView;
    private ViewPager mViewPager;
    LayoutInflater inflater;
    private List<View> viewList;
    private PhotoView mPhotoView;
    private ArrayList<String> imageArrayList;
    private ImageButton back_button;
    private TextView current_index_textview, count_textview;
    private Button delete_button, save_button;
    private int currentSelect;
    public static final String FRESH_BRODCAST_STRING = "com.camera.refresh.photoview";
    private RefreshBroadcast refreshBroadcast;
    /**
     * Public static flag shared by every instance of this screen; it is true from onCreate until
     * unregisterBroadcast runs.
     */
    public static boolean isActivityShow = false;

    /**
     * Registered in onCreate for FRESH_BRODCAST_STRING only. Each matching broadcast rescans the
     * folder and moves the pager to the last image.
     */
    public class RefreshBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FRESH_BRODCAST_STRING)) {
                notifyAdapterRefresh();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        inflater = LayoutInflater.from(this);
        pagerView = inflater.inflate(R.layout.layout_imageview_viewpager, null);
        mPhotoView = (PhotoView) pagerView.findViewById(R.id.viewpager_imageview);
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        setViewPagerScrollSpeed();

        back_button = (ImageButton) findViewById(R.id.back_button);
        save_button = (Button) findViewById(R.id.save_button);
        delete_button = (Button) findViewById(R.id.delete_button);
        current_index_textview = (TextView) findViewById(R.id.current_index_textview);
        count_textview = (TextView) findViewById(R.id.count_textview);

        back_button.setOnClickListener(this);
        save_button.setOnClickListener(this);
        delete_button.setOnClickListener(this);
        imageArrayList = new ArrayList<String>();


        // Runs before the adapter exists, so only the list and the labels are filled here. The
        // null check inside skips the notify, and the last image is selected again below once the
        // adapter is set.
        notifyAdapterRefresh();
        samplePagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(samplePagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Restores the lock state saved by onSaveInstanceState; it defaults to unlocked.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG,
                    false);
            ((HackyViewPager) mViewPager).setLocked(isLocked);
        }
        if (imageArrayList.size() > 0) {
            mViewPager.setCurrentItem(imageArrayList.size() - 1);
        }
        isActivityShow = true;
        //动态注册刷新拍照图片
        refreshBroadcast = new RefreshBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FRESH_BRODCAST_STRING);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the empty catch absorbs it before the receiver is registered.
        try {
            unregisterReceiver(refreshBroadcast);
        } catch (IllegalArgumentException e) {

        }
        registerReceiver(refreshBroadcast, filter);
    }

    /**
     * 通过反射改变Viewpager切换速度
     */
    private void setViewPagerScrollSpeed() {
        // If the field is missing or cannot be set, the pager silently keeps its default scroller.
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            final FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
            mScroller.set(mViewPager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }
    }

    /**
     * Does a full rescan: the list is cleared and refilled in the order Utils.getImageFiles
     * returns, then the pager jumps without animation to the last entry. With zero files the count
     * reads 0 and the index label is left unchanged.
     */
    private void notifyAdapterRefresh() {
        imageArrayList.clear();
        ArrayList<PhotoBean> fileArrayList = Utils.getImageFiles("/sdcard/3dbInternal/image/");
        int count = fileArrayList.size();
        for (int i = 0; i < count; i++) {
            File file = fileArrayList.get(i).getPhotoFile();
            String path = file.getAbsolutePath();
            imageArrayList.add(path);
        }
        if (count > 0){
            current_index_textview.setText("1");
        }
        count_textview.setText(count+"");
        if (samplePagerAdapter != null) {
            samplePagerAdapter.notifyDataSetChanged();
        }
        if (count > 0) {
            mViewPager.setCurrentItem(count - 1, false);
        }
        System.out.println("更新相册");
    }

    /**
     * Decodes the whole file and turns it 90 degrees counterclockwise with filtering, so a 640 by
     * 480 image comes back as 480 by 640. A file that cannot be decoded gives null.
     */
    public static Bitmap rotateBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        return bitmap == null ? null : Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    /**
     * Saves the pager's lock state so onCreate can restore it after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG,
                    ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * position is 0-based and the label is 1-based, so position 2 shows "3". currentSelect is also
     * used by deletePhoto to fix the label.
     */
    @Override
    public void onPageSelected(int position) {
        currentSelect = position;
        current_index_textview.setText((currentSelect + 1) + "");
    }

    @Override
    public void onClick(View v) {
        int currentItem;
        switch (v.getId()) {
            case R.id.back_button:
                unregisterBroadcast();
                finish();
                break;
            case R.id.save_button:
                currentItem = mViewPager.getCurrentItem();
                savePhoto(currentItem);
                break;
            case R.id.delete_button:
                currentItem = mViewPager.getCurrentItem();
                deletePhoto(currentItem);
                break;
            default:
                break;
        }
    }

    /**
     * An index past the end of the list, as when there are no images, closes the screen. Otherwise
     * the file is removed and the list is updated.
     */
    private void deletePhoto(int currentItem) {
        if (currentItem >= imageArrayList.size()) {
            unregisterBroadcast();
            finish();
        } else {
            String deleteString = imageArrayList.get(currentItem);
            File delDeleteFile = new File(deleteString);

            if (delDeleteFile.isFile() && delDeleteFile.exists()) {
                delDeleteFile.delete();
                ToastUtils.showMessage(getBaseContext(), getString(R.string.delete_success));

                // The list is edited in place rather than rescanned. The adapter notify at the end
                // makes every live page rebuild through getItemPosition.
                imageArrayList.remove(currentItem);
                int size = imageArrayList.size();
                count_textview.setText(size+"");
                // After removal there are three cases. If a later photo slides into the slot, the
                // label stays currentSelect + 1; if no photos remain, the screen closes; if the
                // last photo was removed, the label shows size. Example: with three photos on page
                // index 2 the label shows "3"; after the delete, size is 2, currentSelect becomes
                // 2 and the label reads "2".
                if (size > 0 && currentSelect < size) {
                    current_index_textview.setText((currentSelect + 1) + "");
                } else if (size == 0) {
                    unregisterBroadcast();
                    finish();
                } else {
                    currentSelect = size;
                    current_index_textview.setText(currentSelect + "");
                }
                //更新下
                samplePagerAdapter.notifyDataSetChanged();
            } else {
                // Reached when the path is missing or is not a plain file: the failure is reported
                // and the list is left unchanged.
                ToastUtils.showMessage(getBaseContext(), getString(R.string.delete_fail));
            }
        }
    }

    private void savePhoto(int currentItem) {
        // Nothing to save, as when the folder is empty: the screen closes, as delete does.
        if (currentItem >= imageArrayList.size()) {
            unregisterBroadcast();
            finish();
            return;
        }
        String savePath = imageArrayList.get(currentItem);
        File saveDeleteFile = new File(savePath);
        String url = null;
        try {
            // insertImage copies the file into the media store with its file name as the title,
            // and returns the new entry's URI string or null.
            url = MediaStore.Images.Media.insertImage(getBaseContext().getContentResolver(),
                    saveDeleteFile.getAbsolutePath(), saveDeleteFile.getName(), null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // A photo the media store did not take is kept, and the failure shown.
        if (url == null) {
            ToastUtils.showMessage(getBaseContext(), getString(R.string.cam_save_fail));
            return;
        }
        // Asks the media scanner to look at the original path, then deletePhoto removes that
        // original, so saving moves the image out of the folder.
        getBaseContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + savePath)));
        ToastUtils.showMessage(getBaseContext(), getString(R.string.cam_save_success));
        deletePhoto(currentItem);
    }

    @Override
    protected void onDestroy() {
        // Closed without back or deleting the last photo, as on rotation or by the system.
        unregisterBroadcast();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unregisters before the default back handling finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            unregisterBroadcast();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears refreshBroadcast after unregistering so later calls from back, delete, finish or
     * onDestroy do not unregister twice.
     */
    protected void unregisterBroadcast() {
        isActivityShow = false;
        if (refreshBroadcast != null) {
            unregisterReceiver(refreshBroadcast);
            refreshBroadcast = null;
        }
    }

    /**
     * Rebuilds pages after each data change instead of reusing them.
     */
    class SamplePagerAdapter extends PagerAdapter {
        /**
         * Number of getItemPosition calls still to be answered with POSITION_NONE since the last
         * notifyDataSetChanged.
         */
        private int mChildCount = 0;

        @Override
        public void notifyDataSetChanged() {
            // Set before calling super, because the parent's refresh calls getItemPosition for
            // each live page.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return imageArrayList.size();
        }

        @Override
        public int getItemPosition(Object object) {

            // Each call uses up one count and reports POSITION_NONE, so ViewPager destroys that
            // page and rebuilds it from the current list. Example: with 3 images, the first 3
            // calls after a notify return POSITION_NONE, and later calls fall back to the default.
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Creates a new PhotoView for each page with FIT_XY, so the image is stretched to fill
            // the page. If decoding fails, the page stays blank.
            PhotoView view = new PhotoView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            Bitmap bm = rotateBitmap(imageArrayList.get(position));
            if (bm != null) {
                view.setImageBitmap(bm);
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by the view itself, because instantiateItem returns the view it
            // added.
            return view == object;
        }
    }
}
