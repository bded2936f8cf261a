/*
 * List adapter for the bottom dialog, turning each string in items into one text row styled by its
 * position, with the last row set apart. Row views are recycled through a ViewHolder kept in the
 * view's tag.
 */
package camera.local.com.cameraapplication.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;

public class BottomDialogAdapter extends BaseAdapter{
	private Context mContext;
	private String []items;
	private LayoutInflater inflater;
	private ColorStateList cancel_color;
	private ColorStateList item_color;
	private int padding = 0;
	public BottomDialogAdapter(LayoutInflater inflater,Context context,String[] items) {
		this.mContext=context;
		this.items=items;
		this.inflater=inflater;
		// The colors and the base padding are resolved once here and reused for every row.
		cancel_color= context.getResources().getColorStateList(R.color.grey);
		item_color = context.getResources().getColorStateList(R.color.orange);
		padding=(int)context.getResources().getDimension(R.dimen.padding10);

	}
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		// There is no item object and the id is 0, so click handling relies on the position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.bottom_dialog_item, null);
			viewHolder.mBtn = (TextView) convertView.findViewById(R.id.bottom_Btn);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.icon.setVisibility(View.GONE);
		String talk_type = items[position];
		// The last row gets grey text and the full top padding, and with one item that single row
		// counts as last. Other rows are orange: the first has no padding and the middle ones a
		// tenth, e.g. 20 px gives 2 px.
		if(getCount()- 1 == position){
			convertView.setPadding(0, padding, 0, 0);
			viewHolder.mBtn.setTextColor(cancel_color);
		}else {
			viewHolder.mBtn.setTextColor(item_color);
			if(position != 0){
				convertView.setPadding(0, padding/10, 0, 0);
			}else {
				convertView.setPadding(0, 0, 0, 0);
			}
		}

		viewHolder.mBtn.setText(talk_type);
		return convertView;
	}
	static class ViewHolder {
		ImageView icon;
		TextView mBtn;
	}
}
