/*
 * Shows the "mine" page and switches it between a logged-out and a logged-in look, based only on
 * whether the application object currently holds a profile. onResume calls refreshView each time
 * the page comes to the front. refreshView caches that profile in mProfileBean and shows or hides
 * the login button and the profile and person entries to match. onClick then reads the same cached
 * field to choose which screen to open. So the click handling only sees a profile change after the
 * next resume.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.otherview.CircleImageView;
import camera.local.com.cameraapplication.request.Configs;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 功能：我的。未登录时只能去登录；登录后显示头像、昵称，可进个人资料和自己的主页。设置总能进。
 * 是否登录看 CameraApplication 里有没有用户资料（和发现页一样）。
 */
public class MineActivity extends Activity implements View.OnClickListener {

    private CircleImageView mHeaderImageView;
    private TextView mNameTextView;
    private Button mLoginButton;
    private TextView mProfileTextView;
    private TextView mPersonTextView;
    private CameraApplication mCameraApplication;
    private ProfileBean mProfileBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine);
        // The application object is the single source of the login state, and every refresh reads
        // from it.
        mCameraApplication = (CameraApplication) getApplication();

        mHeaderImageView = (CircleImageView) findViewById(R.id.mine_header_imageview);
        mNameTextView = (TextView) findViewById(R.id.mine_name_textview);
        mLoginButton = (Button) findViewById(R.id.mine_login_button);
        mProfileTextView = (TextView) findViewById(R.id.mine_profile_textview);
        mPersonTextView = (TextView) findViewById(R.id.mine_person_textview);

        // The back, header and setting rows are wired once here and never stored, because nothing
        // else in this class touches them.
        findViewById(R.id.mine_back_button).setOnClickListener(this);
        findViewById(R.id.mine_header_layout).setOnClickListener(this);
        findViewById(R.id.mine_setting_textview).setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mProfileTextView.setOnClickListener(this);
        mPersonTextView.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume, not only in onCreate, lets a return from login or profile
        // editing show the new state at once.
        refreshView();
    }

    /**
     * 登录、改资料回来后都会走这里，按当前资料刷新
     */
    private void refreshView() {
        // This cached copy is what onClick checks. It can be out of date until the next
        // refreshView.
        mProfileBean = mCameraApplication.getProfileBean();
        if (mProfileBean == null) {
            // 有令牌但资料还没取到（启动时连着相机Wi-Fi），和发现页一样先去取，下次回到本页时显示
            if (!TextUtils.isEmpty(Configs.INSTANCE.getString(Configs.KEY_ACCESS_TOKEN, null))) {
                // This only starts the fetch and the page still shows the logged-out state now. A
                // missing or empty token skips the fetch, which covers a user who has never logged
                // in.
                mCameraApplication.getPersonProfile();
            }
            // Setting the placeholder explicitly clears any avatar left from an earlier logged-in
            // refresh, such as after a logout.
            mHeaderImageView.setImageResource(R.drawable.tab_person);
            mNameTextView.setText(getString(R.string.please_login));
            mLoginButton.setVisibility(View.VISIBLE);
            mProfileTextView.setVisibility(View.GONE);
            mPersonTextView.setVisibility(View.GONE);
        } else {
            // With a null avatar URL the image view keeps whatever it showed before, so
            // ImageLoader is never handed a null address.
            if (mProfileBean.avator != null) {
                ImageLoader.getInstance().displayImage(mProfileBean.avator, mHeaderImageView);
            }
            mNameTextView.setText(mProfileBean.nickname);
            mLoginButton.setVisibility(View.GONE);
            mProfileTextView.setVisibility(View.VISIBLE);
            mPersonTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_back_button:
                finish();
                break;
            // The header row and the login button share one branch, so tapping the header logs in
            // when there is no profile and opens the profile page when there is one.
            case R.id.mine_header_layout:
            case R.id.mine_login_button:
                if (mProfileBean == null) {
                    startActivity(new Intent(MineActivity.this, LoginActivity.class));
                } else {
                    startActivity(new Intent(MineActivity.this, MyProfileActivity.class));
                }
                break;
            case R.id.mine_profile_textview:
                startActivity(new Intent(MineActivity.this, MyProfileActivity.class));
                break;
            // This entry is only visible when refreshView found a profile, which is why
            // mProfileBean is dereferenced here without a null check.
            case R.id.mine_person_textview:
                // PersonActivity 走 uid 分支：uid 和头像地址都用字符串传
                Intent intent = new Intent(MineActivity.this, PersonActivity.class);
                Bundle bundle = new Bundle();
                // The numeric uid is turned into a string here, so a uid of 42 is sent as "42".
                bundle.putString(PersonActivity.Discover_Uid_Hanlder, String.valueOf(mProfileBean.uid));
                bundle.putString(PersonActivity.Discover_Header_Hanlder, mProfileBean.avator);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.mine_setting_textview:
                startActivity(new Intent(MineActivity.this, SettingActivity.class));
                break;
        }
    }
}
