/*
 * Shows the photos from the shared SDCardTools list in a full-screen pager, with a control bar
 * giving the current photo's name, date, path and 1-based index. The intent supplies only the
 * start position; the list itself is copied from the shared list on create, after each delete and
 * on each refresh broadcast. The view-touching work goes through one Handler on the UI thread: it
 * auto-hides the control bar 5 seconds after it was last shown, refreshes the file info, and takes
 * save results from the background save thread. Save, delete and refresh all end by rebuilding the
 * pager from the fresh copy.
 */
package camera.local.com.imagegallery.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.PhotoBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.SDCardTools;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.ui.ShareActivity;
import camera.local.com.imagegallery.adapters.FullScreenImageGalleryAdapter;
import camera.local.com.imagegallery.enums.PaletteColorType;
import camera.local.com.imagegallery.util.ImageGalleryUtils;
import camera.local.com.imagegallery.util.Tools;

import java.util.ArrayList;

/**
 * Activity to display images in a ViewPager
 */
public class FullScreenImageGalleryActivity extends Activity implements
		View.OnClickListener {

	private ViewPager mViewPager;
	private int mPosition;
	private SDCardTools mSDCardTools;
	private ImageGalleryUtils mImageGalleryUtils;

	public ArrayList<PhotoBean> photoArrayList;
	public static final String FRESH_BRODCAST_STRING = "com.camera.refresh.photoview";
	private RefreshBroadcast refreshBroadcast;
	private FullScreenImageGalleryAdapter fullScreenImageGalleryAdapter;

	private int mIndex;
	public static final String START_ACTIVITY_STRING = "com.camera.activity";
	private PhotoBean currentFile;
	public static boolean isActivityShow = false;
	public static final int show_control_layout_handler = 1;
	public static final int diss_control_layout_handler = 2;
	public static final int change_file_info_handler = 3;
	public static final int DOSHOW_TOAST = 4;
	public static final int SAVE_FAIL_TOAST = 5;

	/**
	 * Starts the {@link FullScreenImageGalleryActivity} at the given position.
	 * 
	 * @param context
	 *            The context from which the control comes.
	 * @param images
	 *            The list of images, passed as the "images" extra.
	 * @param mPosition
	 *            The position to start with in the {@link ViewPager}
	 * */
	public static void actionFullScreenAcitivity(Context context,
			ArrayList<PhotoBean> images, int mPosition) {
		// FLAG_ACTIVITY_NEW_TASK lets callers pass a non-Activity context, such as an application
		// or service context.
		Intent intent = new Intent(context, FullScreenImageGalleryActivity.class);
		intent.putExtra("position", mPosition);
		Bundle bundle = new Bundle();
		bundle.putSerializable("images", images);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static void startFullScreenAcitivity(Context context,
			ArrayList<PhotoBean> images) {
		Intent intent = new Intent(context, FullScreenImageGalleryActivity.class);
		// Opens at the last photo. An empty list gives position -1, which onCreate rejects by
		// finishing at once.
		intent.putExtra("position", images.size() - 1);
		Bundle bundle = new Bundle();
		bundle.putSerializable("images", images);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The static flag is set first and cleared in unregisterBroadcast, so outside code can
		// tell whether the gallery is showing.
		FullScreenImageGalleryActivity.isActivityShow = true;
		mSDCardTools = SDCardTools.getInstance();
		mImageGalleryUtils = new ImageGalleryUtils(getBaseContext(), 0);
		// Window features must be requested before content is set, so these two calls come before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_screen_image_gallery);
		currentCountTextView = (TextView) findViewById(R.id.current_index_textview);
		countTextView = (TextView) findViewById(R.id.count_textview);
		control_layout = (RelativeLayout) findViewById(R.id.control_layout);

		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.save_button).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.delete_button).setOnClickListener(this);

		nameTextView = (TextView) findViewById(R.id.image_name);
		dateTextView = (TextView) findViewById(R.id.image_date);
		locationTextView = (TextView) findViewById(R.id.image_location);

		// The pager is bound before the position check, so even after an early finish() the
		// removeListeners call in onDestroy has a pager to work on.
		bindViews();

		photoArrayList = new ArrayList<PhotoBean>();
		// The pager gets its own copy of the shared list. Deletes change the shared list and then
		// copy it again, so the two stay in the same order and one index fits both.
		photoArrayList.addAll(mSDCardTools.photoArrayList);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mPosition = extras.getInt("position");
				// The position from the intent indexes the shared list copy. Outside it, as -1 for
				// an empty list or a photo gone since the tap, there is nothing to show.
				if (mPosition < 0 || mPosition >= photoArrayList.size()) {
					finish();
					return;
				}
				currentFile = (photoArrayList.get(mPosition));
				// The message is handled later on the main looper and fills the name, date and
				// path views from currentFile.
				handler.sendEmptyMessage(change_file_info_handler);
			}
		}

		setUpViewPager();

		refreshBroadcast = new RefreshBroadcast();
		IntentFilter filter = new IntentFilter();
		filter.addAction(FullScreenImageGalleryActivity.FRESH_BRODCAST_STRING);
		registerReceiver(refreshBroadcast, filter);
		// The first auto-hide of the control bar, 5000 ms after opening.
		handler.sendEmptyMessageDelayed(diss_control_layout_handler, 5000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterBroadcast nulls the receiver, so after the back button or back key has already
		// unregistered it, this call does nothing more.
		removeListeners();
		unregisterBroadcast();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

	private PaletteColorType mPaletteColorType;
	private TextView currentCountTextView;
	private TextView countTextView;
	private RelativeLayout control_layout;
	private TextView nameTextView;
	private TextView dateTextView;
	private TextView locationTextView;

	private void bindViews() {
		mViewPager = (ViewPager) findViewById(R.id.vp);
	}

	private void setUpViewPager() {
		fullScreenImageGalleryAdapter = new FullScreenImageGalleryAdapter(
				photoArrayList, mPaletteColorType, handler);
		mViewPager.setAdapter(fullScreenImageGalleryAdapter);
		mViewPager.addOnPageChangeListener(mViewPagerOnPageChangeListener);
		// mPosition must index photoArrayList here; every caller sets it inside the list before
		// calling.
		mViewPager.setCurrentItem(mPosition);
		setActionBarTitle(mPosition);
	}

	/**
	 * Shows the current item number and the total count
	 * 
	 * @param position
	 *            The current item number in the {@link ViewPager}
	 * */
	private void setActionBarTitle(int position) {
		// Shows a 1-based index: position 0 in a pager of 5 shows "1" and "5". Nothing is shown
		// while the list is empty.
		if (mViewPager != null && photoArrayList.size() > 0) {
			int totalPages = mViewPager.getAdapter().getCount();
			currentCountTextView.setText(position + 1 + "");
			countTextView.setText(totalPages + "");
		}
	}

	/**
	 * Interface implementation for callbacks for when the {@link ViewPager}
	 * item changes its selection
	 */
	private final ViewPager.OnPageChangeListener mViewPagerOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			if (mViewPager != null) {
				// Keeps currentFile on the shown page, since share, save and delete all read it.
				currentFile = (photoArrayList.get(position));
				handler.sendEmptyMessage(change_file_info_handler);
				mViewPager.setCurrentItem(position);
				setActionBarTitle(position);
				handler.sendEmptyMessage(show_control_layout_handler);
				// Removing pending hide messages and posting a new one restarts the timer, so the
				// bar stays 5 s after the last swipe, not after the first.
				handler.removeMessages(diss_control_layout_handler);
				handler.sendEmptyMessageDelayed(diss_control_layout_handler,
						5000);
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	private void removeListeners() {
		mViewPager.removeOnPageChangeListener(mViewPagerOnPageChangeListener);
	}

	/**
	 * True while a hide posted by the show case is still pending, so repeated show messages do not
	 * queue more timers. The hide case clears it.
	 */
	boolean isWaitDissmiss = false;

	/**
	 * Made while the activity is built on the main thread, so handleMessage runs on the UI thread.
	 * The save thread posts here instead of touching views itself.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case show_control_layout_handler:
				control_layout.setVisibility(View.VISIBLE);
				if (!isWaitDissmiss) {
					isWaitDissmiss = true;
					handler.sendEmptyMessageDelayed(diss_control_layout_handler,
							5000);
				}

				break;
			case diss_control_layout_handler:
				isWaitDissmiss = false;
				control_layout.setVisibility(View.GONE);
				break;
			case change_file_info_handler:
				if (currentFile != null) {
					nameTextView.setText(currentFile.getPhotoFile().getName());
					dateTextView.setText(Tools.getImageDate(currentFile
							.getPhotoFile().lastModified()));
					locationTextView.setText(currentFile.getPhotoFile()
							.getAbsolutePath());
				}
				break;
			case DOSHOW_TOAST:
				ToastUtils.showCustomToast(getBaseContext(), -1,
						getString(R.string.cam_save_success));
				// mPosition was set to the saved index by savePhoto. A photo that was saved is
				// therefore taken out of the folder and the pager, with no delete toast.
				deletePhoto(mPosition, false);
				break;
			case SAVE_FAIL_TOAST:
				ToastUtils.showCustomToast(getBaseContext(), -1,
						getString(R.string.cam_save_fail));
				break;
			}

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			unregisterBroadcast();
			finish();
			break;
		case R.id.save_button:
			// The index is read on the UI thread before the save thread starts.
			mIndex = mViewPager.getCurrentItem();
			new Thread(new Runnable() {
				@Override
				public void run() {
					savePhoto(mIndex);
				}
			}).start();
			break;
		case R.id.share_button:
			Intent intent = new Intent(FullScreenImageGalleryActivity.this,
					ShareActivity.class);
			String path = currentFile.getPhotoFile().getAbsolutePath();
			intent.putExtra("path", path);
			startActivity(intent);
			break;
		case R.id.delete_button:
			int position = mViewPager.getCurrentItem();
			deletePhoto(position, true);
			break;
		}
	}

	/**
	 * Runs on the background thread started by the save button. Results reach the UI only through
	 * the handler messages.
	 */
	private void savePhoto(int position) {
		mPosition = position;
		String path = currentFile.getPhotoFile().getAbsolutePath(); // 得到图片路径

		// A photo whose copy failed stays in the folder, and the failure is shown.
		if (!mImageGalleryUtils.saveImageToGallery(
				FullScreenImageGalleryActivity.this, path)) {
			handler.sendEmptyMessage(SAVE_FAIL_TOAST);
			return;
		}
		mImageGalleryUtils.Connect();
		handler.sendEmptyMessage(DOSHOW_TOAST);
		// This action differs from FRESH_BRODCAST_STRING, so it does not reach this activity's own
		// RefreshBroadcast.
		sendBroadcast(new Intent("com.camera.refresh.photo.view"));
	}

	/**
	 * 删除图片
	 */
	private void deletePhoto(int position, boolean isShowToast) {
		// position indexes the shared list. The entry there must be an existing regular file,
		// otherwise nothing is removed and a failure toast is shown.
		if (mSDCardTools.photoArrayList.get(position).getPhotoFile().isFile()
				&& mSDCardTools.photoArrayList.get(position).getPhotoFile()
						.exists()) {
			currentFile.getPhotoFile().delete();
			if (isShowToast) {
				ToastUtils.showMessage(getBaseContext(),
						getString(R.string.delete_success));
			}
			// The entry is removed from the shared list first and the local copy is then rebuilt,
			// so both lists lose the same photo.
			mSDCardTools.photoArrayList.remove(position);
			photoArrayList.clear();
			photoArrayList.addAll(mSDCardTools.photoArrayList);
			int count = photoArrayList.size();
			// Choosing what to show next: an empty list closes the gallery with RESULT_OK. A
			// single photo left is shown at index 0. Otherwise the previous photo is shown, for
			// example deleting index 3 of 6 shows index 2 of the remaining 5. Deleting index 0
			// stays at 0, which is now the next photo.
			if (count == 0) {
				setResult(RESULT_OK);
				finish();
			} else {
				if (count == 1) {
					mPosition = 0;
					currentFile = (mSDCardTools.photoArrayList.get(mPosition));
				} else {
					mPosition = position;
					if (mPosition > 0) {
						mPosition--;
					}
					currentFile = (photoArrayList.get(mPosition));
					handler.sendEmptyMessage(change_file_info_handler);
				}
				// A new adapter over the rebuilt list replaces the old one, and the pager moves to
				// mPosition.
				setUpViewPager();
			}
		} else {
			ToastUtils.showMessage(getBaseContext(),
					getString(R.string.delete_fail));
		}
	}

	// 刷新广播接收者
	public class RefreshBroadcast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The action is checked again because onReceive gets every intent delivered to this
			// receiver.
			if (intent.getAction().equals(
					FullScreenImageGalleryActivity.FRESH_BRODCAST_STRING)) {
				notifyAdapterRefresh();
			}
		}
	}

	protected void unregisterBroadcast() {
		// Clears the static flag even when the receiver was already removed.
		FullScreenImageGalleryActivity.isActivityShow = false;
		if (refreshBroadcast != null) {
			// The receiver is nulled after unregistering, since unregistering one that is no
			// longer registered throws.
			unregisterReceiver(refreshBroadcast);
			refreshBroadcast = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			// The receiver is removed before the default back handling finishes the activity.
			unregisterBroadcast();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void notifyAdapterRefresh() {
		photoArrayList.clear();
		photoArrayList.addAll(mSDCardTools.photoArrayList);
		LogUtils.d("test",
				"-------------notifyAdapterRefresh  size: "
						+ mSDCardTools.photoArrayList.size());
		int count = photoArrayList.size();
		// A refresh always jumps to the last photo: with 4 photos the pager moves to index 3. With
		// none, mPosition becomes -1 and the pager and file info are left as they were.
		mPosition = count - 1;
		if (mPosition > -1) {
			currentFile = (photoArrayList.get(mPosition));
			handler.sendEmptyMessage(change_file_info_handler);
			fullScreenImageGalleryAdapter.notifyDataSetChanged();
			// After notifying the old adapter, a new adapter is built over the same refilled list
			// and the pager moves to the last index.
			setUpViewPager();
		}

	}
}
