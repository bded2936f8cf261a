/*
 * Wraps each subclass layout in a shared frame: an optional title bar on top, then the content
 * view named by getContentViewLayout, with its views bound by ButterKnife. Subclasses fill the
 * title bar through the setBtn and setTitleText helpers. They override back,
 * onItemClickBottomDialog and onItemClickDialog to react to the back key and to dialog picks. The
 * progress, bottom and select dialogs are each built once and reused on later calls.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.dialog.Bottom_Dialog;
import camera.local.com.cameraapplication.dialog.CustomSelectDialog;
import camera.local.com.cameraapplication.dialog.Custom_Dialog_ItemOnClickListener;

public abstract class BaseActivity extends ActionBarActivity {



	/**
	 * The base context is used for toasts; the inflater builds the frame, the title bar and the
	 * content.
	 */
	protected Context context; 	protected LayoutInflater mInflater;
	protected View headViewRoot;
	protected View base_layout;
	private Bottom_Dialog.Builder bottomDialog;
	private View main_layout;
	private CustomSelectDialog.Builder customBuilder;
	private ProgressDialog mpDialog;
	/**
	 * Title bar views stay null when hideTitleBar returns true, so the setters below then change
	 * nothing and return null.
	 */
	private TextView title = null;
	private TextView title_btn_left = null;
	private TextView title_btn_right = null;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        context = getBaseContext();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The frame's root_view container receives the title bar first and then the content, so
        // the bar always sits above it.
        base_layout = mInflater.inflate(R.layout.activyty_base_layout, null);
        rootView = (LinearLayout) base_layout.findViewById(R.id.root_view);
        if (hideTitleBar() == false) {
            headViewRoot = mInflater.inflate(R.layout.activity_titlebar_layout, null);
            // The bar's height comes from the navigationbar_height dimension rather than from its
            // own layout.
            rootView.addView(headViewRoot, LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.navigationbar_height));
            setTitleBar(headViewRoot);
        }

		int layoutRes = getContentViewLayout();
		// Only a positive layout id is inflated; otherwise setContentView is never called and this
		// class puts nothing on screen.
		if (layoutRes > 0) {
			main_layout = mInflater.inflate(layoutRes, null);
			// Binding runs against the content view only, so ButterKnife fields must be in the
			// subclass layout, not in the title bar.
			ButterKnife.inject(this, main_layout);
			rootView.addView(main_layout);
			setContentView(base_layout);

		}
	}
    private LinearLayout rootView;


    private void setTitleBar(View view) {
        title_btn_left = (TextView) view.findViewById(R.id.btn_left);
        title_btn_right = (TextView) view.findViewById(R.id.btn_right);
        title = (TextView) view.findViewById(R.id.title_text);
    }

	/**
	 * Shows a left button labelled 返回 that calls back(), so a subclass override of back also
	 * covers this button.
	 */
	public final TextView setBtnBack() {
		return setBtnLeft("返回", new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
	}

	/**
	 * Shows the message as a toast through the base context.
	 */
	public void showDialog(String error){
        ToastUtils.showMessage(context,error);
	}

    /**
     * The back key and the back button both end here; subclasses override this to intercept
     * leaving the screen.
     */
    protected void back() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the default handling never runs; other keys go to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	public final TextView setBtnLeft(int resId,OnClickListener listener){
		return setBtnLeft(getString(resId),listener);
	}

	/**
	 * A name that is not a String leaves the text unchanged but still shows the button and sets
	 * its listener; the int overload resolves the string resource first.
	 */
	public final TextView setBtnLeft(Object btnName,OnClickListener listener) {
		if (title_btn_left != null) {
			title_btn_left.setVisibility(View.VISIBLE);
			if (btnName instanceof String) {
				title_btn_left.setText((String)btnName);
			}
			title_btn_left.setOnClickListener(listener);
		}
		return title_btn_left;
	}

	//right_button
	public final TextView setBtnRight(int resId,OnClickListener listener){
		return setBtnRight(getString(resId),listener);
	}
	public final TextView setBtnRight(Object btnName,OnClickListener listener) {
		if (title_btn_right != null) {
			title_btn_right.setVisibility(View.VISIBLE);
			if (btnName instanceof String) {
				title_btn_right.setText((String)btnName);
			}

			title_btn_right.setOnClickListener(listener);
		}
		return title_btn_right;
	}

	public final TextView setTitleText(int resId){
		return setTitleText(getString(resId));
	}

	public final TextView setTitleText(Object name) {
		return setTitleText(name,null);
	}

    public final TextView setTitleText(int resId,OnClickListener listener) {
    	return setTitleText(getString(resId),listener);
	}

	/**
	 * A null listener leaves any earlier click listener on the title in place.
	 */
	public final TextView setTitleText(Object name, OnClickListener listener){
		   if (title != null) {
	            title.setVisibility(View.VISIBLE);
	            if(name instanceof String){
	            	title.setText((String) name);
	            }
	            if(listener != null)
	            	title.setOnClickListener(listener);
	        }
	       return title;
	}

	//加载进度
	public void showProgress(String message){
		if(mpDialog == null){
			mpDialog = new ProgressDialog(this);
			mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mpDialog.setIndeterminate(false);
		}
		mpDialog.setMessage(message);
		mpDialog.show();

	}
	public void disProgress(){
		if(mpDialog != null){
			mpDialog.dismiss();
		}
	}
	public void showBottomDialog(String title,String[] items){
		showBottomDialog(title, items, null);
	}
	/**
	 * Without a listener, the last item acts as cancel: for items {"Camera","Album","Cancel"}, a
	 * tap on index 2 only dismisses, while indices 0 and 1 also call onItemClickBottomDialog. The
	 * builder is reused across calls.
	 */
	public void showBottomDialog(String title,final String [] items, Custom_Dialog_ItemOnClickListener mItemOnClickListener){
		if(bottomDialog == null){
			bottomDialog = new Bottom_Dialog.Builder(this);
		}
		bottomDialog.setTitle(title);
		if(mItemOnClickListener == null){

			bottomDialog.setItems(items, new Custom_Dialog_ItemOnClickListener() {
				@Override
				public void ItemOnClickListener(Dialog dialog, int which) {
					if(which != items.length-1){
						onItemClickBottomDialog(which);
					}
					dialog.dismiss();
				}
			});
		}else{
			bottomDialog.setItems(items, mItemOnClickListener);
		}
		bottomDialog.create().show();
	}
	public void showBottomDialog(String[] items){
		showBottomDialog(null, items, null);
	}

	/**
	 * Empty hook that subclasses override to handle bottom-dialog picks other than the last item.
	 */
	public void onItemClickBottomDialog(int position) {

	}

	public void showSelectDialog(CharSequence title,String[] items,int checkItem){
		showSelectDialog(title,null,items,checkItem,false,false);
	}


    /**
     * The builder is reused, so each call replaces the earlier title and message; every pick goes
     * to onItemClickDialog, then the dialog closes.
     */
    public void showSelectDialog(CharSequence title, CharSequence msg, String[] items, int checkItem,boolean isCopy, boolean isCenter) {
        if (customBuilder == null) {
            customBuilder = new CustomSelectDialog.Builder(this);
        }
        customBuilder.setTitle(title);
        customBuilder.setMessage(msg);
        customBuilder.setItems(items, checkItem, new Custom_Dialog_ItemOnClickListener() {
            @Override
            public void ItemOnClickListener(Dialog dialog, int which) {
                onItemClickDialog(which);
                dialog.dismiss();
            }
        });
        customBuilder.create(isCenter).show();

    }

	public void onItemClickDialog(int which) {

	}


	/**
	 * Layout id of the screen's content; it must be positive for onCreate to set any content view.
	 */
	protected abstract int getContentViewLayout();
	/**
	 * Return true to build the screen without the title bar.
	 */
	protected abstract boolean hideTitleBar();	
}
