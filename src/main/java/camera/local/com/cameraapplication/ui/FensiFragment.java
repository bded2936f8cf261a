/*
 * Fills the fan list on a PersonActivity page once that page is both built and visible.
 * onCreateView builds the list and adapter, marks the fragment ready and tries lazyLoad. lazyLoad
 * goes on only when isPrepared and the inherited isVisible are both true, then asks the server for
 * the fans of the activity's uid. The JSON reply is parsed with Gson into the list the adapter
 * holds, and the activity's default handler is then sent get_fans_success_handler.
 */
package camera.local.com.cameraapplication.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import camera.local.com.cameraapplication.InfoBean.AttentionBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.adapter.AttentionAdspter;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FensiFragment extends LazyFragment {
    public ArrayList<AttentionBean> fansArrayList = new ArrayList<AttentionBean>();
    public AttentionAdspter fansAdspter;
    public ListView fansListView;
    public RelativeLayout fansNobodyLayout;
    private Handler select_Handler;
    private View mRootView;
    private boolean isPrepared;
    private Handler handler;
    private PersonActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The fragment must be attached to a PersonActivity, or this cast fails.
        mActivity = (PersonActivity) getActivity();
        /**
         * select_hanlder 用于相应item的点击事件
         */
        select_Handler = mActivity.getHandler();

        mRootView = inflater.inflate(R.layout.layout_person_fans, null);
        fansListView = (ListView) mRootView.findViewById(R.id.person_fans_listview);
        fansNobodyLayout = (RelativeLayout) mRootView.findViewById(R.id.fans_nobody_layout);
        fansListView.setTag(3);
        fansAdspter = new AttentionAdspter(mActivity, select_Handler);
        fansAdspter.setResultsList(fansArrayList);
        fansListView.setAdapter(fansAdspter);

        mActivity.setListViewListener(fansListView);
        // Set before lazyLoad so that the call can load now if the page is already visible.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }



    /**
     * 对粉丝列表数据进行填充
     *
     * @param fansBeanArrayList
     */
    public void fillList(List<AttentionBean> fansBeanArrayList) {
        // Refills the same list object in place and passes it back to the adapter, so the adapter
        // keeps pointing at the current data.
        if (fansArrayList == null)
            fansArrayList = new ArrayList<>();
        fansArrayList.clear();
        fansArrayList.addAll(fansBeanArrayList);
        fansAdspter.setResultsList(fansArrayList);
    }


    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // The handler is fetched before the request, so onSuccess has it.
        handler = mActivity.getDefaultHandler();
        onPageThree();

    }

    private void onPageThree() {
        HttpRequest.getInstance().geFansList(mActivity.getUid(), new JsonResponseHandler(mActivity) {

            @Override
            public void onSuccess(String results) {
                // The TypeToken keeps the element type, so Gson builds AttentionBean objects. A
                // null parse result skips filling, but the success code is still sent.
                Type collectionType = new TypeToken<List<AttentionBean>>() {
                }.getType();
                List<AttentionBean> fansBeanArrayList = new Gson().fromJson(results, collectionType);
                if (fansBeanArrayList != null)
                    fillList(fansBeanArrayList);

                handler.sendEmptyMessage(PersonActivity.get_fans_success_handler);
            }

            @Override
            public void onFailure(String error) {
                ToastUtils.showCustomToast(mActivity,-1,error);
            }
        });
    }
}
