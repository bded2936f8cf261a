/*
 * Shows a settings list in which each SettingBean's AdapterType picks a row's extra widget: an
 * icon, an icon with a detail image, a detail text, a checkbox switch or a seek bar. Switch states
 * are mirrored in the isSelected map keyed by position. initData rebuilds that map from the beans
 * whenever a list arrives through the constructor or notifyAdapter. A checkbox tap flips its bean,
 * updates the map and posts SettingActivity.ev_checkbox_handle to the handler. Releasing the seek
 * bar posts SettingActivity.ev_seekbar_handle with its progress.
 */
package camera.local.com.cameraapplication.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.SettingBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.ui.SettingActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class MineAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<SettingBean> settingList;
    /**
     * This map is static, so every MineAdapter shares one map, and the most recent initData call
     * replaces it for all of them.
     */
    private static HashMap<Integer,Boolean> isSelected;
    private Handler handler;
    private Context context;


    public MineAdapter(Context context,ArrayList<SettingBean> settingList,Handler handler){
        mInflater= LayoutInflater.from(context);
        this.settingList=settingList;
        this.handler=handler;
        // initData reads settingList, so the list must be assigned first; a null list throws here.
        initData();
        this.context =context;
    };


    /**
     * Replaces the list, rebuilds the switch map to match its positions, then redraws the rows.
     */
    public void notifyAdapter(ArrayList<SettingBean> settingList){
        this.settingList=settingList;
        initData();
        notifyDataSetChanged();
    }

    /**
     * Stores each row's switch value by index. For example, beans with switch values false and
     * true give {0=false, 1=true}.
     */
    private void initData(){
        isSelected = new HashMap<>();
        for(int i=0;i<settingList.size();i++){
            isSelected.put(i,settingList.get(i).isSwitchValue());
        }
    }


    @Override
    public int getCount() {
        return settingList.size();
    }

    @Override
    public Object getItem(int position) {
        return settingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView==null){
            convertView=mInflater.inflate(R.layout.item_mine_listview,null);
            holder=new ViewHolder();
            holder.imageView=(ImageView)convertView.findViewById(R.id.item_imageview);
            holder.title=(TextView)convertView.findViewById(R.id.item_title_textview);
            holder.detail_checkbox=(CheckBox)convertView.findViewById(R.id.item_detail_checkbox);
            holder.detail_textview=(TextView)convertView.findViewById(R.id.item_detail_textview);
            holder.detail_imageview=(ImageView)convertView.findViewById(R.id.item_detail_imageview);
            holder.detail_seekbar=(SeekBar)convertView.findViewById(R.id.tem_detail_seekbar);

            convertView.setTag(holder);
        }else{
            holder=(ViewHolder)convertView.getTag();
        }
        SettingBean settingBean=settingList.get(position);
        // A recycled row may come from another row type: every optional view starts hidden and
        // each case shows its own.
        holder.imageView.setVisibility(View.GONE);
        holder.detail_textview.setVisibility(View.GONE);
        holder.detail_checkbox.setVisibility(View.GONE);
        holder.detail_seekbar.setVisibility(View.GONE);
        holder.detail_imageview.setVisibility(View.GONE);
        // Switching on a null AdapterType throws NullPointerException, so each bean needs a type.
        switch (settingBean.getAdapterType()){
            case NormalType:
                holder.imageView.setBackgroundDrawable(context.getResources().getDrawable(settingBean.getIcon()));
                holder.imageView.setVisibility(View.VISIBLE);
                holder.detail_imageview.setVisibility(View.GONE);
                break;
            case SelectType:
                holder.imageView.setVisibility(View.VISIBLE);
                holder.detail_imageview.setVisibility(View.VISIBLE);
                holder.imageView.setBackgroundDrawable(context.getResources().getDrawable(settingBean.getIcon()));
                break;
            case TextType:
                holder.detail_textview.setVisibility(View.VISIBLE);
                // A null detail is shown as the placeholder "--:--" instead of empty text.
                if(settingBean.getDetail()!=null){
                    holder.detail_textview.setText(settingBean.getDetail());
                }else{
                    holder.detail_textview.setText("--:--");
                }
                break;
            case SwitchType:
                if(isSelected.size()>0) {
                    // Taps update the map too, so a rebound switch row shows the latest tap.
                    holder.detail_checkbox.setChecked(isSelected.get(position));
                }
                // The listener is rebuilt per bind, so a recycled checkbox toggles the bean at its
                // current position.
                holder.detail_checkbox.setOnClickListener(new onCheckboxClickListener(position));
                holder.detail_checkbox.setVisibility(View.VISIBLE);
                holder.detail_seekbar.setVisibility(View.GONE);
                break;
            case OtherType:
                holder.detail_checkbox.setVisibility(View.GONE);
                holder.detail_seekbar.setVisibility(View.VISIBLE);
                // The bar starts at the bean's getLightValue. Drags are not written back to the
                // bean and are only reported to the handler.
                holder.detail_seekbar.setProgress(settingBean.getLightValue());
                holder.detail_seekbar.setOnSeekBarChangeListener(new seekBarChangeListener(position));
                break;
        }

        holder.title.setText(settingBean.getTitle());
        return convertView;
    }
    /**
     * Only onStopTrackingTouch sends anything, so a drag produces one message, not one per
     * progress step.
     */
    private class seekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private int positon;

        public seekBarChangeListener(int positon){
            this.positon=positon;
        }
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // obtainMessage(what, obj) boxes the progress into obj as an Integer.
            Message msg = handler.obtainMessage(SettingActivity.ev_seekbar_handle,seekBar.getProgress());
            handler.sendMessage(msg);
        }
    }

    private  class onCheckboxClickListener implements View.OnClickListener{
        private int positon;

        public onCheckboxClickListener(int positon){
            this.positon=positon;
        }
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox)v;
            // The bean holds the state. The checkbox and the map are set from it after the flip,
            // so all three agree.
            if(settingList.get(positon).isSwitchValue()){
                settingList.get(positon).setSwitchValue(false);
            }else{
                settingList.get(positon).setSwitchValue(true);
            }
            checkBox.setChecked(settingList.get(positon).isSwitchValue());
            isSelected.put(positon, settingList.get(positon).isSwitchValue());
            // obj carries the new Boolean value and arg1 the row position.
            Message msg=handler.obtainMessage(SettingActivity.ev_checkbox_handle,settingList.get(positon).isSwitchValue());
            msg.arg1=positon;
            handler.sendMessage(msg);
        }
    }
    /**
     * Caches a row's six views. getView hides the optional ones on each bind before showing those
     * its type needs.
     */
    public class ViewHolder{
        public ImageView imageView;
        public TextView detail_textview;
        public TextView title;
        public ImageView detail_imageview;
        public CheckBox detail_checkbox;
        public SeekBar detail_seekbar;
    }

}
