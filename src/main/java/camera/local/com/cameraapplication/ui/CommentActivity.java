/*
 * Shows one discovered blog post with its picture, author, date, title, like and comment counts
 * and its comment list, and lets the user like it, comment on it or reply to a chosen comment.
 * Likes and comments go to the server through HttpRequest. After a comment succeeds, the author's
 * blog list is fetched page by page until the same blog is found, and its fresh comment list
 * replaces the shown one. Fetched pages and counter refreshes pass through a Handler, so parsing
 * and view updates run on the main thread. The activity's result gives the caller the row position
 * it was opened with and, after a comment, the new comment list.
 */
package camera.local.com.cameraapplication.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import camera.local.com.cameraapplication.InfoBean.BlogBean;
import camera.local.com.cameraapplication.InfoBean.CommentBean;
import camera.local.com.cameraapplication.InfoBean.DiscoverBlogBean;
import camera.local.com.cameraapplication.InfoBean.LikesBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.JsonUtils;
import camera.local.com.cameraapplication.Utils.ListViewUtil;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.adapter.CommentAdspter;
import camera.local.com.cameraapplication.otherview.CircleImageView;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import com.bm.library.PhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * The activity listens both for clicks (send button, like area) and for taps on comment rows; the
 * two paths share reply state through replyForPerson and commentBean.
 */
public class CommentActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Message codes: 1 carries a fetched page of blogs, with the page number in arg1 and the JSON
     * text in obj; 0x101 only redraws the like and comment counters.
     */
    private static final int get_data_success_handler = 1;
    private static final int refresh_list_data_handler = 0x101;
    /**
     * Extras key under which the caller puts the DiscoverBlogBean; onCreate reads the bean's
     * fields at once, so it has to be present.
     */
    public static final String Discover_Blog_Hanlder = "Discover_Blog_Hanlder";
    private Context context;

    private ListView commentListView;
    private CommentAdspter commentAdspter;
    /**
     * Rows the adapter shows; filled from the blog's comments in the same order, so a row position
     * also indexes discoverBlogBean.comments, which onItemClick relies on.
     */
    private ArrayList<CommentBean> commentBeanArrayList = new ArrayList<>();
    private DiscoverBlogBean discoverBlogBean;
    private BlogBean blogBean;
    private ImageButton sendButton;
    private EditText commentEdittext;

    // 顶部
    public CircleImageView headerView;
    public PhotoView discoverImageView;
    public TextView headerDateView, headerNameView;
    public TextView imageNameView;
    public TextView commentView;
    public TextView likeView;
    public LinearLayout discoverLikeLayout;
    public LinearLayout discoverCommentLayout;
    private TextView commentShowTextview;
    /**
     * Reply mode: set together with the chosen comment by onItemClick, and cleared only after a
     * reply is sent successfully, so a failed send keeps the target.
     */
    private boolean replyForPerson;
    private CommentBean commentBean;
    /**
     * Row position from the "select" extra, 9999 when absent; it is echoed back in the result so
     * the caller knows which item to update.
     */
    private int mSelect;
    /** What this visit returns to the row: the like and the refreshed comments, both if both happened. */
    private final Intent mResult = new Intent();

    @Override
    protected int getContentViewLayout() {
        return R.layout.activity_comment;
    }

    @Override
    protected boolean hideTitleBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = CommentActivity.this;
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (intent != null) {
            mSelect = intent.getIntExtra("select", 9999);
        }
        hideTitleBar();
        discoverBlogBean = (DiscoverBlogBean) bundle.getSerializable(Discover_Blog_Hanlder);
        LogUtils.w("test", "初始： discoverBlogBean：" + discoverBlogBean.uid);
        commentListView = (ListView) findViewById(R.id.comment_listview);
        commentShowTextview = (TextView) findViewById(R.id.comment_show_textview);
        ImageButton back_comm = (ImageButton) findViewById(R.id.back_comm);
        back_comm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commentBeanArrayList.addAll(discoverBlogBean.comments);
        // The adapter gets this activity's handler, so any message it posts is handled by
        // handleMessage below.
        commentAdspter = new CommentAdspter(context, handler);
        commentAdspter.setResultsList(commentBeanArrayList);
        commentListView.setAdapter(commentAdspter);
        commentListView.setOnItemClickListener(this);

        commentEdittext = (EditText) findViewById(R.id.buttom_bar_edit_text);
        sendButton = (ImageButton) findViewById(R.id.bottom_bar_send_button);
        sendButton.setOnClickListener(this);

        headerView = (CircleImageView) findViewById(R.id.discover_header_imageview);
        discoverImageView = (PhotoView) findViewById(R.id.discover_imageview);
        headerNameView = (TextView) findViewById(R.id.discover_name_textview);
        headerDateView = (TextView) findViewById(R.id.discover_date_textview);
        imageNameView = (TextView) findViewById(R.id.discover_image_name_textview);
        commentView = (TextView) findViewById(R.id.dicover_comment_textview);
        likeView = (TextView) findViewById(R.id.discover_like_textview);
        discoverLikeLayout = (LinearLayout) findViewById(R.id.discover_like_layout);
        discoverCommentLayout = (LinearLayout) findViewById(R.id.discover_comment_layout);
        discoverLikeLayout.setOnClickListener(this);


        ImageLoader.getInstance().displayImage(discoverBlogBean.avator, headerView);
        // The blog must carry at least one image; get(0) throws on an empty list.
        ImageLoader.getInstance().displayImage(discoverBlogBean.images.get(0), discoverImageView);
        headerDateView.setText(Utils.getStrTime(discoverBlogBean.create_at));
        headerNameView.setText(discoverBlogBean.nickname);
        imageNameView.setText(discoverBlogBean.title);

        // Counts are made into strings first, because TextView.setText(int) would take the number
        // as a string resource id.
        likeView.setText("" + discoverBlogBean.likes.size());
        commentView.setText("" + discoverBlogBean.comments.size());

        ViewGroup.LayoutParams para;
        para = discoverImageView.getLayoutParams();
        // The picture's height is set to the screen height reported by ListViewUtil, whatever the
        // image's own proportions.
        para.height =  ListViewUtil.getScreenHeight(context);
        discoverImageView.setLayoutParams(para);
        checkListNull();
    }

    /**
     * Shows the placeholder text when there are no comments, otherwise the list; the adapter is
     * notified only when the list is shown, and every path that fills the list ends here.
     */
    private void checkListNull() {
        if (commentBeanArrayList.size() == 0) {
            commentListView.setVisibility(View.GONE);
            commentShowTextview.setVisibility(View.VISIBLE);
        } else {
            commentShowTextview.setVisibility(View.GONE);
            commentListView.setVisibility(View.VISIBLE);
            commentAdspter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottom_bar_send_button:
                final String comment = commentEdittext.getText().toString();
                // A reply is sent only when a comment was picked, addressed to that comment's
                // author uid; otherwise the text is posted as a plain comment. The ids are parsed
                // with Integer.valueOf, so they must hold decimal integers.
                if (replyForPerson && commentBean != null) {
                    HttpRequest.getInstance().sendBlogComment(Integer.valueOf(discoverBlogBean.id), Integer.valueOf(commentBean.uid), comment, new JsonResponseHandler(CommentActivity.this) {
                        @Override
                        public void onSuccess(String results) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // toggleSoftInput flips the keyboard state, which here closes the
                            // keyboard that was open while typing.
                            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                            commentEdittext.setHint(getString(R.string.input_commend));
                            commentEdittext.getText().clear();
                            replyForPerson = false;
                            commentBean = null;
                            // The server reply is not used for the list; page 1 of the author's
                            // blogs is fetched again and parseData takes the updated comments from
                            // it.
                            getPersonData(1);
                            ToastUtils.showCustomToast(context, -1, getString(R.string.retend_success));
                        }

                        @Override
                        public void onFailure(String error) {
                            ToastUtils.showCustomToast(context, -1, error);
                        }
                    });
                    // This break keeps the plain-comment request below from also being sent.
                    break;
                }
                HttpRequest.getInstance().sendAccountComment(Integer.valueOf(discoverBlogBean.id), comment, new JsonResponseHandler(CommentActivity.this) {
                    @Override
                    public void onSuccess(String results) {
                        LogUtils.w("result", "评论 :" + results);
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        commentEdittext.setHint(getString(R.string.input_commend));
                        commentEdittext.getText().clear();
                        getPersonData(1);
                        ToastUtils.showCustomToast(context, -1, getString(R.string.retend_success));
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.showCustomToast(context, -1, error);
                    }
                });
                break;
            case R.id.discover_like_layout:
                HttpRequest.getInstance().sendAccountLike(Integer.valueOf(discoverBlogBean.id), new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String results) {
                        LogUtils.w("result", "点赞 :" + results);
                        ToastUtils.showCustomToast(context, -1, getString(R.string.click_like_success));
                        LikesBean likesBean = new LikesBean();
                        // An empty LikesBean is added only so likes.size() grows by one for the
                        // counter; nothing is fetched again after a like.
                        discoverBlogBean.likes.add(likesBean);
                        handler.sendEmptyMessage(refresh_list_data_handler);
                        mResult.putExtra("like_select", mSelect);
                        // Result code 10002 carries the row position given as "select" so the
                        // caller can update that item; 9999 is sent when no position was given.
                        // Comments refreshed in this visit stay in the result, for the caller to
                        // take as well.
                        setResult(DiscoverActivity.COMMENT_AC_LIKE, mResult);
                    }

                    @Override
                    public void onFailure(String error) {
                        // This particular server failure text is taken to mean the user already
                        // liked the blog; any other error is shown as given.
                        if (error.equals("操作失败")) {
                            ToastUtils.showCustomToast(context, -1, getString(R.string.you_has_liked));
                        } else {
                            ToastUtils.showCustomToast(context, -1, error);
                        }
                    }
                });
                break;
        }
    }

    /** Fetches a page of the author's newest blogs; parseData asks for the next until the blog is found. */
    private void getPersonData(final int page) {
        // The page number travels with the message in arg1, so parseData can decide whether to ask
        // for the next page.
        HttpRequest.getInstance().getAccountBlogList(page, "new", Integer.valueOf(discoverBlogBean.uid), new JsonResponseHandler(CommentActivity.this) {
            @Override
            public void onSuccess(String results) {
                Message msg = handler.obtainMessage(get_data_success_handler);
                msg.arg1 = page;
                LogUtils.w("test", "评论成功： results： " + results);
                msg.obj = results;
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(String error) {
                ToastUtils.showCustomToast(context, -1, error);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dropping all pending messages stops a late page or counter refresh from touching views,
        // or starting another request, after the activity is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Created in a field initializer on the main thread, so this Handler is bound to the main
     * looper and its view updates run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case get_data_success_handler:
                    String results = (String) msg.obj;
                    parseData(results, msg.arg1);
                    break;
                case refresh_list_data_handler:
                    likeView.setText("" + discoverBlogBean.likes.size());
                    commentView.setText("" + discoverBlogBean.comments.size());
                    break;
            }
        }
    };

    /**
     * Example: the blog sits on page 3 with total_page 4; pages 1 and 2 find no matching id and
     * each asks for the next page, then page 3 matches. If no page holds it, the search stops
     * after the last page and nothing on screen changes. A JSONException is only logged.
     */
    private void parseData(String result, int page) {
        try {
            blogBean = JsonUtils.parseData(result);
            if (blogBean != null) {
                int count = blogBean.resultsList.size();
                DiscoverBlogBean tempbean = null;
                for (int i = 0; i < count; i++) {
                    if (discoverBlogBean.id.equals(blogBean.resultsList.get(i).id)) {
                        tempbean = blogBean.resultsList.get(i);
                        break;
                    }
                }
                // Not on this page: the blog is looked for on the next one, if there is one.
                if (tempbean == null) {
                    if (page < blogBean.total_page) {
                        getPersonData(page + 1);
                    }
                    return;
                }
                // The server's bean replaces the one passed in, so the counters and onItemClick
                // read its comments and likes from now on, including the locally added like being
                // replaced by the server's list.
                discoverBlogBean = tempbean;
                ArrayList<CommentBean> tempList = discoverBlogBean.comments;
                this.commentBeanArrayList.clear();
                // A null or empty comment list from the server leaves the shown list empty, and
                // checkListNull then shows the placeholder.
                if (tempList != null && tempList.size() > 0) {
                    commentBeanArrayList.addAll(tempList);
                }
                checkListNull();
                mResult.putExtra("comm_select", mSelect);
                // Result code 10003 returns the refreshed comments with the row position; after a
                // like in this visit the result stays 10002 and carries the comments too.
                mResult.putParcelableArrayListExtra("DiscoverBlogBean", commentBeanArrayList);
                // mResult is one Intent shared by every result, so each setResult call sends all
                // extras gathered so far; a second comment overwrites comm_select and the list
                // with the newest values.
                setResult(mResult.hasExtra("like_select") ? DiscoverActivity.COMMENT_AC_LIKE : DiscoverActivity.COMMENT_AC_COMMENT, mResult);
                LogUtils.w("test", "评论成 mSelect: "+ mSelect +  " discoverBlogBean.uid: " + discoverBlogBean.uid);
                // The comment counter is redrawn from the replaced bean's comment list.
                handler.sendEmptyMessage(refresh_list_data_handler);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes discoverBlogBean.comments, which holds the same comments in the
        // same order as the shown rows.
        commentBean = discoverBlogBean.comments.get(position);
        replyForPerson = true;
        // The hint names the reply target; it goes back to the plain prompt after a successful
        // send.
        String hint = getString(R.string.retend_mh)  + commentBean.nickname;
        commentEdittext.setHint(hint);
    }
}
