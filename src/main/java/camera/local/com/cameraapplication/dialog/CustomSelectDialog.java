/*
 * Pick-list dialog built through the nested Builder, with an optional title, an optional message
 * and a list of choices, one of which can be marked as selected. create(view_center) inflates
 * custom_dialog and fills only the parts that were set. It gives the list a DialogAdapter whose
 * rows take the same alignment as the title and message. Row clicks go to the listener with the
 * dialog and the clicked position, and a touch outside cancels the dialog.
 */
package camera.local.com.cameraapplication.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;

/**
 * 自定义Dialog类
 *
 */
public class CustomSelectDialog extends Dialog {

	Context context;
	public CustomSelectDialog(Context context) {
		super(context, R.style.custom_dialog);
		this.context = context;
	}

	public CustomSelectDialog(Context context, int theme) {
		super(context, R.style.custom_dialog);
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
		private CharSequence title;
		private CharSequence msg;
		private CharSequence[] items;
		private Custom_Dialog_ItemOnClickListener mOnItemClickListener;
		/**
		 * Index handed to DialogAdapter to mark one row as selected; a value outside the items
		 * range marks none.
		 */
		int position;

		public Builder(Context context) {
			this.context = context;
		}

		/**设置标题*/
		public Builder setTitle(int title) {
			this.title = (String) context.getText(title);
			return this;
		}

		/**设置标题*/
		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		/**设置提醒正文*/
		public Builder setMessage(CharSequence msg) {
			this.msg = msg;
			return this;
		}


		/**设置列表内容*/
		public Builder setItems(CharSequence[] items,int position,Custom_Dialog_ItemOnClickListener listener) {
			this.items = items;
			this.position=position;
			this.mOnItemClickListener=listener;
			return this;
		}


		/**
		 * True centers the text both ways; false keeps it vertically centered but left-aligned.
		 */
		private void setViewCenter(TextView view,boolean view_center){
			if(view_center) {
				view.setGravity(Gravity.CENTER);
			}
			else{
				view.setGravity(Gravity.CENTER_VERTICAL| Gravity.LEFT);
			}
		}
		/**
		 * 创建自定义Dialog
		 * @return
		 */
		public CustomSelectDialog create(final boolean view_center) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final CustomSelectDialog dialog = new CustomSelectDialog(context,
					R.style.custom_dialog);
			dialog.setCanceledOnTouchOutside(true);
			// 加载布局文件
			View layout = inflater.inflate(R.layout.custom_dialog, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			// TextUtils.isEmpty treats null and "" alike, and an unset title leaves the title view
			// as the layout defines it.
			if(!TextUtils.isEmpty(title)){
				TextView title_tv= (TextView) layout.findViewById(R.id.text_title);
				title_tv.setText(title);
				setViewCenter(title_tv,view_center);
			}


			//设置正文

			if (!TextUtils.isEmpty(msg)) {
				// The message view is switched to VISIBLE only when a message is set.
				TextView msgTV= (TextView) layout.findViewById(R.id.text_tips);
				msgTV.setText(msg);
				msgTV.setVisibility(View.VISIBLE);
				setViewCenter(msgTV,view_center);

			}

			if (items != null) {
				ListView mListView = (ListView) layout.findViewById(R.id.listView_item);
				// An anonymous subclass overrides setView so each newly inflated row title gets
				// the same alignment as the title and message.
				DialogAdapter mMyAdapter=new DialogAdapter(inflater, items,position){
					@Override
					public void setView(TextView view) {
						setViewCenter(view,view_center);
					}};
				mListView.setAdapter(mMyAdapter);

				if(mOnItemClickListener !=null){
					mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {

							// This position is the ListView's row parameter, which shadows the
							// Builder's selected-position field.
							mOnItemClickListener.ItemOnClickListener(dialog,  position);

						}
					});
				}

			}
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentView(layout);
			return dialog;
		}
	}

}
