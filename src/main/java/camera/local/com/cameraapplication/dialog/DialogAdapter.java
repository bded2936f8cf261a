/*
 * List adapter that shows each CharSequence as a row title and marks the row at the given position
 * by showing its tvValue view. Subclasses can style row titles by overriding setView.
 */
package camera.local.com.cameraapplication.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import camera.local.com.cameraapplication.R;

public class DialogAdapter extends BaseAdapter {

	private CharSequence[] items;
	private LayoutInflater inflater;
	private int position=-1;
	public DialogAdapter(LayoutInflater inflater,CharSequence[] items,int position) {
		this.items=items;
		this.inflater=inflater;
		this.position=position;
	}

	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	public void setView(TextView view){}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.custom_dialog_item, null);
			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.title);

			viewHolder.tvValue=(TextView) convertView
					.findViewById(R.id.tvValue);
			convertView.setTag(viewHolder);
			// setView runs only when a row is inflated, so recycled rows keep the styling they got
			// then.
			setView(viewHolder.tvTitle);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvTitle.setText(items[position]);
		// Visibility is set on every call because a recycled row may carry the mark from another
		// position; e.g. with position 2, only row 2 shows tvValue.
		if(this.position==position){
			viewHolder.tvValue.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tvValue.setVisibility(View.GONE);
		}

		return convertView;
	}

	static class ViewHolder {
		TextView tvTitle;
		TextView tvValue;
	}
}
