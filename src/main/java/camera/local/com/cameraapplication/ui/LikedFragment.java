/*
 * Loads a list of AttentionBean entries from the server for the user id that the hosting
 * PersonActivity reports, and shows it in a ListView. The fetch is gated by lazyLoad: it runs only
 * once the view has been built (isPrepared) and the inherited isVisible flag is set. The JSON
 * reply is parsed with Gson and copied into the list the adapter already holds. The activity's
 * default handler is then sent get_attention_success_handler. The adapter, the list listener and
 * both handlers all come from PersonActivity, so the fragment only works inside that activity.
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

/**
 * The views and adapter exist only after onCreateView, and lazyLoad refuses to fetch before then.
 */
public class LikedFragment extends LazyFragment {

    private PersonActivity mActivity;


    /**
     * Backing list shared with the adapter; fillList refills this same instance rather than
     * replacing it.
     */
    public ArrayList<AttentionBean> attentionArrayList = new ArrayList<AttentionBean>();
    public ListView interestedListView;
    public AttentionAdspter attentionAdspter;
    public RelativeLayout attentionNobodyLayout;
    private View mRootView;
    private Handler select_Handler;
    private Handler handler;
    private boolean isPrepared;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Precondition: the host must be a PersonActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (PersonActivity) getActivity();
        select_Handler = mActivity.getHandler();
        mRootView = inflater.inflate(R.layout.layout_person_attention, null);
        interestedListView = (ListView) mRootView.findViewById(R.id.person_attention_listview);
        attentionNobodyLayout = (RelativeLayout) mRootView.findViewById(R.id.nobody_layout);
        interestedListView.setTag(Integer.valueOf(2));
        attentionAdspter = new AttentionAdspter(mActivity, select_Handler);
        // The adapter gets the same list object that fillList later clears and refills, so both
        // see identical contents.
        attentionAdspter.setResultsList(attentionArrayList);
        interestedListView.setAdapter(attentionAdspter);
        mActivity.setListViewListener(interestedListView);
        // Must be set before the lazyLoad call below, or its guard returns early and the first
        // fetch never happens.
        isPrepared = true;
        lazyLoad();
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    public void fillList(final List<AttentionBean> attentionBeanArrayList) {
        // Recreates the list only if it was nulled; a new instance here would not be the one the
        // adapter already holds, which is why it is passed again below.
        if (attentionArrayList == null) {
            attentionArrayList = new ArrayList<AttentionBean>();
        }
        // Clear then addAll replaces the old contents completely, so an empty server list leaves
        // the screen empty.
        attentionArrayList.clear();
        attentionArrayList.addAll(attentionBeanArrayList);

        attentionAdspter.setResultsList(attentionArrayList);
    }


    @Override
    protected void lazyLoad() {
        // Both conditions are required: views must exist for fillList, and the fragment must be
        // visible.
        if (!isPrepared || !isVisible) {
            return;
        }
        // Refetched on each load; the success callback below reads this field when it signals the
        // activity.
        handler = mActivity.getDefaultHandler();
        onPageTwo();
    }

    private void onPageTwo() {
        HttpRequest.getInstance().getAttentionList(mActivity.getUid(), new JsonResponseHandler(mActivity) {
            @Override
            public void onSuccess(String results) {
                Type collectionType = new TypeToken<List<AttentionBean>>() {
                }.getType();
                List<AttentionBean> attentionBeanArrayList = new Gson().fromJson(results, collectionType);
                // Gson returns null for an empty body, so the old list is kept, but the success
                // message below is still sent.
                if (attentionBeanArrayList != null) {
                    fillList(attentionBeanArrayList);
                }
                handler.sendEmptyMessage(PersonActivity.get_attention_success_handler);
            }

            @Override
            public void onFailure(String error) {
                // On failure only a toast is shown and the activity handler gets no message.
                ToastUtils.showCustomToast(mActivity, -1, error);
            }
        });
    }
}
