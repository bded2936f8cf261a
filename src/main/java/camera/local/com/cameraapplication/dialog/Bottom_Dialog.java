/*
 * Dialog that rises from the bottom of the screen, built through the nested Builder. The Builder
 * collects an optional title and a list of strings with a click listener. create() inflates
 * bottom_dialog, pins the window to the bottom at full width, fills the list through
 * BottomDialogAdapter and wires row clicks to the listener along with the dialog. Nothing is
 * dismissed on a click, so the listener receives the dialog to close it itself.
 */
package camera.local.com.cameraapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;

/**
 * 自定义Dialog类
 *
 */
public class Bottom_Dialog extends Dialog {

	Context context;
	public Bottom_Dialog(Context context) {
		super(context, R.style.bottom_dialog);
		this.context = context;
	}

	public Bottom_Dialog(Context context, int theme) {
		// Both constructors apply the bottom_dialog style whatever theme is passed.
		super(context, R.style.bottom_dialog);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 建造者类
	 *
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String[] items;
		private Custom_Dialog_ItemOnClickListener mOnItemClickListener;
		private int type = -1;

		public Builder(Context context) {
			this.context = context;
		}

		/**设置标题*/
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}
		/**设置退出类型*/
		public Builder setExit(int type) {
			this.type = type;
			return this;
		}

		/**设置标题*/
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**设置列表内容*/
		public Builder setItems(String[] items,Custom_Dialog_ItemOnClickListener listener) {
			this.items = items;
			this.mOnItemClickListener=listener;
			return this;
		}


		/** * 创建自定义Dialog * @return */
		public Bottom_Dialog create() {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The dialog is final so the click listener below can hand it to the callback.
			final Bottom_Dialog dialog = new Bottom_Dialog(context, R.style.bottom_dialog);

			// 加载布局文件
			View layout = inflater.inflate(R.layout.bottom_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //获取Dialog所在的窗体
            Window dialogWindow = dialog.getWindow();
			//获得窗体的属性
			WindowManager.LayoutParams lp=dialogWindow.getAttributes();
			//设置Dialog从窗体底部弹出
			dialogWindow.setGravity(Gravity.BOTTOM);
			lp.width = WindowManager.LayoutParams.FILL_PARENT;//设置窗口宽度
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;//设置窗口高度
			// Changes to lp only take effect once written back with setAttributes.
			dialogWindow.setAttributes(lp);

			TextView tvtitle = (TextView) layout.findViewById(R.id.bottom_title);
			// A null title hides the title view, while an empty string still shows it.
			if (title != null) {
				tvtitle.setText(title);
				tvtitle.setVisibility(View.VISIBLE);
			} else {
				tvtitle.setVisibility(View.GONE);
			}
			// Without items the list stays empty, and without a listener the rows show but clicks
			// do nothing.
			if (items != null) {
				ListView mListView = (ListView) layout.findViewById(R.id.bottom_list);
				BottomDialogAdapter mMyAdapter=new BottomDialogAdapter(inflater, context, items);
				mListView.setAdapter(mMyAdapter);
				if(mOnItemClickListener !=null){
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
							// The position indexes the items array given to setItems.
							mOnItemClickListener.ItemOnClickListener(dialog,  position);
						}
					});
				}

			}

			dialog.setContentView(layout);
			return dialog;
		}
	}

}
