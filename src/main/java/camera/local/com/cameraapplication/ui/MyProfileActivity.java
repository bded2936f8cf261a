/*
 * Lets the signed-in user change the avatar, nickname and gender held in the application's
 * ProfileBean, then save them to the server or log out. An avatar goes from the gallery or camera
 * to onActivityResult, then beginCrop, the crop screen, handleCrop and saveHeadPic, which writes a
 * JPEG and sets filePath. When filePath is set, save uploads that file first, takes the
 * ProfileBean the server returns and then calls submitProfileData; with no new avatar it calls
 * submitProfileData directly. The nickname and gender dialogs update nickName, currentSexType and
 * profileBean together, and logout clears login state through the handler before closing.
 */
package camera.local.com.cameraapplication.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.local.com.cameraapplication.CameraApplication;
import camera.local.com.cameraapplication.InfoBean.ProfileBean;
import camera.local.com.cameraapplication.R;
import camera.local.com.cameraapplication.Utils.LogUtils;
import camera.local.com.cameraapplication.Utils.ToastUtils;
import camera.local.com.cameraapplication.Utils.Utils;
import camera.local.com.cameraapplication.otherview.CircleImageView;
import camera.local.com.cameraapplication.request.Configs;
import camera.local.com.cameraapplication.request.HttpRequest;
import camera.local.com.cameraapplication.request.JsonResponseHandler;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MyProfileActivity extends Activity implements View.OnClickListener {
    private Context context;
    private RelativeLayout my_profile_header_layout, my_profile_alias_layout, my_profile_sex_layout, my_profile_layout;
    private String nickName;
    private TextView my_profile_alias_textview, my_profile_sex_textview;
    /**
     * Filled in onCreate from string resources. Gender 0 shows index 0 and any other gender shows
     * index 1, so the tapped index doubles as the gender code sent to the server.
     */
    private String[] sexItems = new String[]{};
    /**
     * Gender code sent by submitProfileData. It starts as the stored gender and becomes 0 or 1
     * once the user picks in the dialog.
     */
    private int currentSexType;
    /**
     * Choices for the avatar source: index 0 opens the gallery picker and index 1 the camera.
     */
    private String[] items = new String[]{};
    private Intent mIntent;
    private Bitmap headerPhoto;
    private static final int PIC_CUT_PIC = 2;
    private static final int PIC_SELECT_PHOTO = 0;//更换手机图库图片
    private static final int PIC_OPEN_CAPTURE = 1;//修改相机图片
    private int mSelectPicIndex = PIC_SELECT_PHOTO;
    private CircleImageView my_profile_header_imageview;
    private ProfileBean profileBean;
    private CameraApplication mCameraApplication;
    /**
     * Message code the logout callback posts, so the cleanup in handleMessage runs on the
     * handler's thread.
     */
    private static final int logout_handler = 257;
    private ImageButton my_profile_reset_btn;
    /**
     * Path of the last cropped avatar written by saveHeadPic. It is null until a crop succeeds,
     * and while it is null, save only submits the nickname and gender.
     */
    private String filePath;

    /**
     * Created while the activity is built, so it handles messages on the main thread; only the
     * logout message is acted on.
     */
    private  Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case logout_handler:
                    // Cleanup runs in this order: mark the user logged out, clear the stored
                    // access token, drop the profile and empty the attention list, then close this
                    // screen.
                    CameraApplication cameraApplication = (CameraApplication)getApplication();
                    cameraApplication.isLoginSuccess = false;
                    Configs.INSTANCE.setString(Configs.KEY_ACCESS_TOKEN, null);
                    cameraApplication.setProfileBean(null);
                    cameraApplication.getSelfAttentionList().clear();
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        // Built here rather than in the field initializers because getString needs the activity's
        // resources, which are available from onCreate.
        sexItems = new String[] {getString(R.string.women),getString(R.string.man)};
        items = new String[] { getString(R.string.photos),getString(R.string.cameras_dev)};
        context = this;

        findViewById(R.id.head_back_button).setOnClickListener(this);
        Button head_save_button = (Button) findViewById(R.id.head_save_button);
        head_save_button.setVisibility(View.VISIBLE);
        head_save_button.setOnClickListener(this);

        my_profile_header_layout = (RelativeLayout) findViewById(R.id.my_profile_header_layout);
        my_profile_header_layout = (RelativeLayout) findViewById(R.id.my_profile_header_layout);
        my_profile_alias_layout = (RelativeLayout) findViewById(R.id.my_profile_alias_layout);
        my_profile_sex_layout = (RelativeLayout) findViewById(R.id.my_profile_sex_layout);
        my_profile_layout = (RelativeLayout) findViewById(R.id.my_profile_layout);

        my_profile_header_imageview = (CircleImageView) findViewById(R.id.my_profile_header_imageview);
        my_profile_alias_textview = (TextView) findViewById(R.id.my_profile_alias_textview);
        my_profile_sex_textview = (TextView) findViewById(R.id.my_profile_sex_textview);

        my_profile_reset_btn = (ImageButton) findViewById(R.id.my_profile_reset_btn);
        my_profile_header_layout.setOnClickListener(this);
        my_profile_alias_layout.setOnClickListener(this);
        my_profile_sex_layout.setOnClickListener(this);
        my_profile_layout.setOnClickListener(this);

        // Must run after the views are found, since it writes into the image view and the text
        // views.
        initData();
    }

    /**
     * Reads the profile from the application and shows it. It expects the application to hold a
     * non-null ProfileBean, because profileBean.gender is read without a check. With a null
     * avatar, the image view keeps the image from its layout.
     */
    private void initData() {

        mCameraApplication = (CameraApplication)getApplication();
        profileBean = mCameraApplication.getProfileBean();

        String sexText;
        // Example: a stored gender of 2 shows sexItems[1], while currentSexType keeps the raw 2
        // until the user picks again in the dialog.
        if(profileBean.gender == 0){
            sexText = sexItems[0];
        }else{
            sexText = sexItems[1];
        }
        currentSexType = profileBean.gender;
        nickName = profileBean.nickname;
        if(profileBean.avator != null) {
            ImageLoader.getInstance().displayImage(profileBean.avator, my_profile_header_imageview);
        }
        my_profile_alias_textview.setText(nickName);
        my_profile_sex_textview.setText(sexText);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.head_back_button:
                finish();
                break;
            case R.id.head_save_button:
                // With a cropped avatar the upload must finish first, because submitProfileData
                // only runs from its success callback. A failed upload shows the error and sends
                // neither the image nor the other fields.
                if(filePath != null){
                    File picFile;
                    try {
                        picFile = new File(filePath);
                        Log.d("test", "-------------picFile size: "+picFile.length());
                        HttpRequest.getInstance().uploadHeaderImage(picFile, new JsonResponseHandler(this) {
                            @Override
                            public void onSuccess(String results) {
                                Log.d("test","上传图像成功..........");
                                // The server's reply replaces the local profile. Nickname or
                                // gender edits made on the old bean still reach the server,
                                // because submitProfileData sends nickName and currentSexType and
                                // writes them back onto the new bean.
                                profileBean = new Gson().fromJson(results,ProfileBean.class);

                                mCameraApplication.setProfileBean(profileBean);

                                submitProfileData();

                            }
                            @Override
                            public void onFailure(String error) {
                                ToastUtils.showCustomToast(context,-1, error);
                                return;

                            }
                        });
                    } catch ( FileNotFoundException e) {
                        // If the file cannot be opened, the error is shown and the screen closes
                        // without sending the nickname or gender.
                        ToastUtils.showCustomToast(context,-1,getString(R.string.file_notexit));
                        finish();
                    }
                }else{
                    submitProfileData();
                }

                break;
            case R.id.my_profile_header_layout:

                new AlertDialog.Builder(this).setItems(items,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Both sources end at beginCrop through onActivityResult, which
                                // tells them apart by request code.
                                if (which == 0) {
                                    LogUtils.w("test", "不可以裁切的");
                                    mIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                    mIntent.addCategory(Intent.CATEGORY_OPENABLE);
                                    mIntent.setType("image/*");
                                    startActivityForResult(
                                            Intent.createChooser(mIntent,getString(R.string.select_pic)),
                                            PIC_SELECT_PHOTO);
                                    mSelectPicIndex = PIC_SELECT_PHOTO;
                                } else {
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(intent,PIC_OPEN_CAPTURE);
                                    mSelectPicIndex = PIC_OPEN_CAPTURE;
                                }
                            }
                        }).create().show();
                break;
            case R.id.my_profile_alias_layout:
                showNickDialog(nickName);
                break;
            case R.id.my_profile_sex_layout:
                new AlertDialog.Builder(this).setItems(sexItems,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The tapped index maps directly to the gender code, 0 for the
                                // first entry and 1 for the second, and the same index picks the
                                // label shown.
                                if (which == 0) {
                                    currentSexType = 0;
                                } else {
                                    currentSexType = 1;
                                }
                                // The new gender stays local until head_save_button sends it
                                // through submitProfileData.
                                profileBean.gender = currentSexType;
                                String sex = sexItems[currentSexType];
                                my_profile_sex_textview.setText(sex);
                            }
                        }).create().show();
                break;
            case R.id.my_profile_layout:

                // The success callback only posts to handler, which does the cleanup. On failure
                // the user stays signed in and the error is shown.
                HttpRequest.getInstance().logoutAccount(new JsonResponseHandler() {
                    @Override
                    public void onSuccess(String results) {
                        handler.sendEmptyMessage(logout_handler);
                    }

                    @Override
                    public void onFailure(String error) {
                        ToastUtils.showCustomToast(context,-1, error);
                        return;
                    }
                });


                break;
            default:
                break;
        }
    }

    /**
     * Output always goes to the same "cropped" file in the cache folder, so each crop overwrites
     * the last. The square result is capped at 600 by 600 pixels, and Crop.start reports back with
     * Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        Uri destination = Uri.fromFile(new File(getCacheDir(), "cropped"));
        com.soundcloud.android.crop.Crop.of(source, destination).asSquare().withAspect(4,4).withMaxSize(600,600).start(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null data intent is ignored for every request code.
        if (data != null) {
            if (requestCode == PIC_OPEN_CAPTURE) {
                // Some camera apps return only a small thumbnail in the "data" extra and no Uri,
                // so the thumbnail is first inserted into the media store to get a Uri the cropper
                // can read. With no thumbnail, or none the media store takes, there is nothing to
                // crop and the result is ignored.
                if (data.getData() == null) {
                    Bundle extra = data.getExtras();
                    String path = extra == null ? null : MediaStore.Images.Media.insertImage(getContentResolver(),
                            (Bitmap) extra.get("data"), null, null);
                    if (path != null) {
                        Uri uri = Uri.parse(path);
                        beginCrop(uri);
                    }
                } else {
                    Uri uri = data.getData();
                    beginCrop(uri);
                }
            } else if (requestCode == PIC_SELECT_PHOTO) {
                Uri uri = data.getData();
                beginCrop(uri);
            } else if (requestCode == Crop.REQUEST_CROP) {
                // Both a successful crop and a crop error arrive here and are handled by
                // handleCrop.
                handleCrop(resultCode, data);
            } else {
                // Any other request code asks the user to pick a picture again.
                ToastUtils.showMessage(context, getString(R.string.reselect_pic));
            }
        }
    }

    /**
     * Result codes other than RESULT_OK and Crop.RESULT_ERROR, such as a cancelled crop, change
     * nothing.
     */
    private void handleCrop(int resultCode, Intent result) {
        // On a failed bitmap load headerPhoto stays null; showHeaderPhoto then leaves the image
        // view unchanged and savePicToSdcard returns the path without writing.
        if (resultCode == RESULT_OK) {
            Uri uri = Crop.getOutput(result);
            try {
                headerPhoto = MediaStore.Images.Media
                        .getBitmap(this.getContentResolver(), uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            headerPhoto = showHeaderPhoto(headerPhoto);
            saveHeadPic(headerPhoto);
        } else if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, Crop.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the bitmap in the header view and returns it unchanged.
     */
    private Bitmap showHeaderPhoto(Bitmap headerPhoto) {
        if (headerPhoto != null) {
            my_profile_header_imageview.setImageBitmap(headerPhoto);
        }
        return headerPhoto;
    }


    /**
     * The file name is fixed, so each new avatar overwrites the previous one. Storing the returned
     * path in filePath is what makes the save button upload.
     */
    private void saveHeadPic(Bitmap header) {
        filePath = savePicToSdcard(header, Utils.getHeaderFilePath("/profile_header.jpg"));

    }
    /**
     * 保存方法
     */
    public static String savePicToSdcard(Bitmap bitmap, File f) {
        if (bitmap == null) {
            return f.getAbsolutePath();
        }
        try {

            OutputStream fos = new FileOutputStream(f);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            return f.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }


    /**
     * The text is copied to nickName, the label and profileBean only when the positive button is
     * pressed, even if it is an empty string; cancel leaves all three as they were. The server
     * gets the new name only on save.
     */
    public void showNickDialog(String nickText) {
        View longinDialogView = LayoutInflater.from(context).inflate(R.layout.layout_name_dialog, null);
        final EditText mUserName = (EditText) longinDialogView.findViewById(R.id.niscname_edittext);
        final Button  dialog_negativeButton = (Button) longinDialogView.findViewById(R.id.dialog_negativeButton);
        final Button  dialog_positiveButton = (Button) longinDialogView.findViewById(R.id.dialog_positiveButton);

        if(nickText != null){
            mUserName.setText(nickText);
        }
        // Built with the custom view only, so the layout's own buttons are wired below instead of
        // through the builder.
        final AlertDialog longinDialog = new AlertDialog.Builder(context).setView(longinDialogView).create();
        dialog_negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                longinDialog.dismiss();
            }
        });
        dialog_positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nickName = mUserName.getText().toString();
                longinDialog.dismiss();
                my_profile_alias_textview.setText(nickName);
                profileBean.nickname = nickName;

            }
        });

        longinDialog.show();
    }


    private void submitProfileData() {

        // Sends the nickname and currentSexType held by this screen.
        HttpRequest.getInstance().updateProfile(nickName, currentSexType, new JsonResponseHandler(this) {
                        @Override
                        public void onSuccess(String results) {
                            if(profileBean != null){
                                profileBean.gender = currentSexType;
                                profileBean.nickname = nickName;
                            }
                            // On success the screen closes. On failure the error is shown and the
                            // screen stays open, so save can be tried again.
                            ToastUtils.showMessage(context,getString(R.string.cam_save_success));
                            finish();
                        }
                        @Override
                        public void onFailure(String error) {
                            ToastUtils.showCustomToast(context,-1, error);
                            return;
                        }
                    });

    }
    @Override
    protected void onDestroy() {
        // Drops any logout message still queued, so its cleanup and finish do not run after the
        // activity is destroyed.
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }
}
